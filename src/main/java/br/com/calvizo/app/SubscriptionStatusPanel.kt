/*
 * Renders the subscription panel, the invitation entry card and a one-time referral-reward notice
 * in Compose. A shared helper holds a SubscriptionViewState with coverage, owner, error, busy and
 * a refresh counter. It loads the identity and then the coverage on the IO dispatcher, and it
 * raises the refresh counter when the coverage window ends, which runs the load again.
 * SubscriptionStatusSection reads that state to show premium days left, the expiry date and
 * errors, and passes the same state to the invite card. After a redeem, the invite card writes the
 * reloaded coverage straight back into that state. ReferralRewardPost builds its own repository
 * and state, and records per user in SharedPreferences which reward the user has acknowledged.
 */
package br.com.calvizo.app

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun subscriptionState(
    repository: SubscriptionStatusRepository,
    access: AccessPolicy
): SubscriptionViewState {
    // A new state object is made whenever the repository or the user id changes, so one user's
    // coverage never carries over to another.
    val state = remember(repository, access.userId) { SubscriptionViewState() }
    // A new checkedAt value or a refresh increment restarts the load, and restarting cancels any
    // load still in progress.
    LaunchedEffect(repository, access.userId, access.checkedAt, state.refresh) {
        // Fields are cleared before the guard, so a signed-out or blocked user is left with no
        // stale coverage and no spinner.
        state.coverage = null
        state.error = ""
        state.owner = ""
        state.busy = false
        if (access.userId == null || access.blocked) return@LaunchedEffect
        state.busy = true
        try {
            // The identity is fetched first because load needs the owner it returns.
            val owner = withContext(Dispatchers.IO) { repository.identity() }
            val coverage = withContext(Dispatchers.IO) { repository.load(owner, SystemClock.elapsedRealtime()) }
            state.coverage = coverage
            state.owner = owner
        } catch (e: CancellationException) {
            // Cancellation from an effect restart is rethrown so it does not show up as a
            // user-facing error.
            throw e
        } catch (e: Exception) {
            // The stored message is Portuguese, and the section shows its own English text in its
            // place when the language is English.
            state.error = "Não foi possível atualizar o prazo da assinatura. Tente novamente."
        } finally {
            // Runs on success, failure and cancellation alike, so busy is never left true.
            state.busy = false
        }
    }
    // Re-fetch once the current coverage window has elapsed.
    LaunchedEffect(state.coverage?.validUntil) {
        val coverage = state.coverage ?: return@LaunchedEffect
        // validUntil is compared with elapsedRealtime, so it belongs to that clock. For validUntil
        // 10_000 and now 7_500, the wait is 2_500 ms. A window that has already passed is coerced
        // to 1 ms, so the refresh fires almost at once.
        delay((coverage.validUntil - SystemClock.elapsedRealtime()).coerceAtLeast(1L))
        // Raising the counter changes a key of the load effect above, which starts a fresh load.
        state.refresh++
    }
    return state
}

@Composable
fun SubscriptionStatusSection(
    auth: AuthRepository,
    access: AccessPolicy,
    onRenewPlan: () -> Unit
) {
    // One repository per auth instance, which also keeps the state keyed on it stable across
    // recompositions.
    val repository = remember(auth) { SubscriptionStatusRepository(auth) }
    val state = subscriptionState(repository, access)
    val english = LocalAppLanguage.current == "en"
    val nowState = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val coverage = state.coverage
    // Tick once per second so the remaining-time labels stay current.
    LaunchedEffect(coverage) {
        while (true) {
            nowState.longValue = SystemClock.elapsedRealtime()
            // The loop runs until the composable leaves composition or coverage changes and the
            // effect restarts.
            delay(1_000L)
        }
    }
    // The effects above still start for a signed-out user, but nothing is drawn.
    if (access.userId == null) return
    AluminiumCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            val now = nowState.longValue
            val activeCoverage = state.coverage
            // Comparing with true treats missing coverage as not lifetime.
            val lifetime = activeCoverage?.lifetimeAt(now) == true
            // The premium block shows only when the policy allows "premium" at this instant and
            // the coverage yields either lifetime or a day count.
            val descriptionVisible = access.allows("premium", now) &&
                (lifetime || activeCoverage?.daysLeft(now) != null)
            Text(
                text = if (english) "Your subscription" else "Sua assinatura",
                style = MaterialTheme.typography.titleMedium
            )
            if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            if (descriptionVisible) {
                PremiumLabel {
                    Text(if (english) "Premium active" else "Premium ativo")
                }
                if (lifetime) {
                    Text(
                        text = if (english) "Lifetime" else "Vitalício",
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleLarge
                    )
                } else {
                    state.coverage?.daysLeft(now)?.let { days ->
                        Text(
                            text = if (english) {
                                // Only exactly 1 takes the singular, so 0 reads "0 days
                                // remaining".
                                val unit = if (days == 1L) "day" else "days"
                                "$days $unit remaining"
                            } else {
                                "$days ${if (days == 1L) "dia restante" else "dias restantes"}"
                            },
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                }
                // expiresAt is read as epoch milliseconds, a different clock from validUntil. It
                // is formatted in the device zone, for example as 03/15/2025 in English or
                // 15/03/2025 in Portuguese.
                state.coverage?.expiresAt?.let { validUntil ->
                    val validThrough = Instant.ofEpochMilli(validUntil)
                        .atZone(ZoneId.systemDefault())
                        .format(
                            DateTimeFormatter.ofPattern(
                                if (english) "MM/dd/yyyy" else "dd/MM/yyyy"
                            )
                        )
                    Text(
                        text = if (english) {
                            "Available through $validThrough"
                        } else {
                            "Disponível até $validThrough"
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else if (!state.busy && state.error.isBlank()) {
                // "Basic" appears only when the coverage says active is false. Missing coverage,
                // without a load in progress or an error, shows the refreshing text instead.
                Text(
                    if (state.coverage?.active == false) {
                        if (english) "Basic · free" else "Básico · gratuito"
                    } else {
                        if (english) "Refreshing your access…" else "Atualizando seu acesso…"
                    }
                )
            }
            if (state.error.isNotBlank()) {
                // Portuguese shows the stored message itself, while English substitutes a fixed
                // translation.
                Text(
                    text = if (english) {
                        "Could not refresh subscription validity. Try again."
                    } else {
                        state.error
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Disabled while a load runs.
            TextButton(
                onClick = onRenewPlan,
                enabled = !state.busy
            ) {
                Text(if (english) "Renew plan" else "Renovar plano")
            }
        }
    }
    SubscriptionDisclosure(title = if (english) "Invitation" else "Convite") {
        // Keying on the user id discards the card's remembered code, busy flag and message when
        // the user changes.
        key(access.userId) { InviteEntryCard(repository, state) }
    }
}

@Composable
private fun InviteEntryCard(
    repository: SubscriptionStatusRepository,
    state: SubscriptionViewState
) {
    val scope = rememberCoroutineScope()
    val english = LocalAppLanguage.current == "en"
    // Code and message reset when the repository changes, but busy is remembered without a key.
    val code = remember(repository) { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember(repository) { mutableStateOf("") }
    // Once the coverage reports a registered invite, the field is disabled and the apply button is
    // hidden.
    val registered = state.coverage?.inviteRegistered == true
    AluminiumCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = if (english) "Do you have an invitation?" else "Você tem um convite?",
                style = MaterialTheme.typography.titleMedium
            )
            OutlinedTextField(
                value = code.value,
                onValueChange = {
                    code.value = it.uppercase(Locale.ROOT).take(64)
                },
                enabled = !busy.value && !registered,
                singleLine = true,
                textStyle = DriveMaxFieldText,
                label = { Text(if (english) "Invitation code" else "Código do convite") },
                modifier = Modifier.fillMaxWidth()
            )
            if (registered) {
                Text(
                    text = if (english) {
                        "Your invitation is already registered."
                    } else {
                        "Seu convite já está registrado."
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            } else LearnMoreBox(
                topic = "regras do convite",
                englishTopic = "invitation rules",
                content = {
                    Text(
                        if (english) {
                            "Enter the code shared by the person who invited you."
                        } else {
                            "Digite o código compartilhado por quem convidou você."
                        }
                    )
                }
            )
            if (!registered) {
                // The button needs loaded coverage and a non-blank code, so state.owner has
                // already been set by a completed load when the click reads it.
                DriveMaxOutlinedButton(
                    onClick = {
                        val referrer = state.owner
                        busy.value = true
                        message.value = ""
                        scope.launch {
                            // If redeem throws, load is never reached and onFailure runs. The
                            // trailing also clears busy after either outcome.
                            runCatching {
                                withContext(Dispatchers.IO) {
                                    repository.redeem(referrer, code.value)
                                    repository.load(referrer, SystemClock.elapsedRealtime())
                                }
                            }.onSuccess {
                                // The coverage reloaded after the redeem, which replaces the state
                                // without a re-fetch. A changed validUntil also reschedules the
                                // expiry refresh.
                                state.coverage = it
                                state.owner = referrer
                                // The code is cleared only on success, so after a failure the user
                                // can correct it.
                                code.value = ""
                                message.value = if (english) {
                                    "Invitation registered. If eligible, the reward will appear automatically after the 14-day period."
                                } else {
                                    "Convite registrado. Se for elegível, a recompensa aparecerá automaticamente após o período de 14 dias."
                                }
                            }.onFailure {
                                message.value = if (english) {
                                    "Could not validate this invitation. Check the code and try again."
                                } else {
                                    "Não foi possível validar este convite. Confira o código e tente novamente."
                                }
                            }.also { busy.value = false }
                        }
                    },
                    enabled = !busy.value && !state.busy && state.coverage != null &&
                        code.value.isNotBlank()
                ) { Text(if (english) "Apply invitation" else "Aplicar convite") }
            }
            if (message.value.isNotBlank()) {
                Text(
                    text = message.value,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
fun ReferralRewardPost(auth: AuthRepository, access: AccessPolicy) {
    val repository = remember(auth) { SubscriptionStatusRepository(auth) }
    val state = subscriptionState(repository, access)
    val context = LocalContext.current
    val preferences = remember(context) {
        // The "referral_notices" file is private to the app and keeps one acknowledged reward id
        // per user.
        context.getSharedPreferences("referral_notices", Context.MODE_PRIVATE)
    }
    // The key is null while signed out, and that suppresses the notice.
    val userKey = access.userId?.let { "reward_seen_$it" }
    val seen = remember(userKey) {
        // Starts from the stored id, or an empty string when nothing has been stored.
        mutableStateOf(userKey?.let { preferences.getString(it, "") }.orEmpty())
    }
    // Remembers which reward id has already triggered a refresh, so a rerun for the same unseen id
    // does not call refresh again.
    val refreshed = remember(userKey) { mutableStateOf("") }
    val reward = state.coverage?.reward
    LaunchedEffect(reward?.id) {
        if (reward != null && reward.id != seen.value && reward.id != refreshed.value) {
            refreshed.value = reward.id
            EffectiveAccessRuntime.refresh(true)
        }
    }
    // The card shows only for a signed-in user with a reward that has not been acknowledged.
    if (userKey == null || reward == null || reward.id == seen.value) return
    val english = LocalAppLanguage.current == "en"
    AluminiumCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            PremiumLabel {
                Text(if (english) "Referral bonus" else "Bônus de indicação")
            }
            Text(
                text = if (english) {
                    "Your referral was validated. The bonus was added after your existing access period."
                } else {
                    "Sua indicação foi validada. O bônus foi acrescentado após o período de acesso que você já possui."
                },
                style = MaterialTheme.typography.bodyMedium
            )
            // Setting seen hides the card at once, and apply writes the id to preferences
            // asynchronously so the notice stays hidden on later launches.
            TextButton(
                onClick = {
                    seen.value = reward.id
                    preferences.edit().putString(userKey, reward.id).apply()
                }
            ) { Text(if (english) "Got it" else "Entendi") }
        }
    }
}
