package br.com.calvizo.app

import android.content.Context
import android.os.Build
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Only an approved request on Android 10 runs the extra deletion step before the rows are marked deleted.
internal suspend fun confirmConsentDeletion(busy: MutableState<Boolean>, result: ActivityResult, batch: CaptureExport, context: Context, message: MutableState<String?>, revision: MutableLongState) { busy.value = true; message.value = runCatching { if (result.resultCode == android.app.Activity.RESULT_OK && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) withContext(Dispatchers.IO) { deleteCapturedImages(batch, context) }; markDeleted(context, batch).toString() + " imagem(ns) excluída(s). Financeiro preservado." }.getOrDefault("Não foi possível confirmar a exclusão."); revision.value++; busy.value = false }
