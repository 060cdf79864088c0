/*
 * Describes one published release: its version, size, checksum and download URL.
 */
package br.com.calvizo.app

data class AppReleaseManifest(
    val version: String,
    val versionCode: Int,
    val minSdk: Int,
    val bytes: Long,
    val sha256: String,
    val downloadUrl: String,
)
