package br.com.calvizo.app

import androidx.compose.runtime.Composable

/** The VideoMAX screen of CameraActivity. */
@Composable
internal fun CameraContent(activity: CameraActivity) = CameraActivityBody(activity).Content()

/** Runs when recording starts or stops or a recording completes: the hub's front request follows it. */
internal fun cameraActivityEffect(activity: CameraActivity) = PreviewObserverAction(activity).run()
