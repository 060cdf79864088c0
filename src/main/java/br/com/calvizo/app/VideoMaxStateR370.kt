/*
 * Immutable snapshot of video capture state: permission and busy flags, camera and sound settings,
 * recording timing, status text, saved files and an interrupted count.
 */
package br.com.calvizo.app

import java.io.File

/**
 * All fields are vals, so a changed state needs a new instance, which the generated copy can build
 * while keeping the other fields.
 */
data class VideoMaxStateR370(
    val owner:String?,
    val allowed:Boolean,
    val permissionBusy:Boolean,
    val active:Boolean,
    val recording:Boolean,
    val front:Boolean,
    val cameraLocked:Boolean,
    val sound:Boolean,
    val looping:Boolean,
    val retention:Int,
    val startedAt:Long,
    val runtimeStatus:String,
    val files:List<File>,
    val filesBusy:Boolean,
    val message:String,
    val interrupted:Int
)
