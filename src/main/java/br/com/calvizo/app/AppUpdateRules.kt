/*
 * Validates release metadata and decides whether a parsed release should be offered. parse turns a
 * size-capped JSON body into an AppReleaseManifest only when every field passes its check. It
 * hands the download link to safeDownloadUrl, which resolves the link against the metadata URL and
 * pins the scheme, host, port and exact path. newerCompatible then compares the manifest with the
 * installed build and the device SDK, and mayPresent gates presentation on channel, resume state
 * and home state. Failed checks yield null or false, not exceptions.
 */
package br.com.calvizo.app

import java.net.URI
import org.json.JSONObject

internal object AppUpdateRules {
    const val METADATA_URL = "https://updates.example/drivemax/downloads/versao-atual.txt"

    const val MAX_METADATA_BYTES = 16 * 1024

    /**
     * Six hours, which is 21,600,000 ms; the failure interval below is 15 minutes, which is
     * 900,000 ms.
     */
    const val SUCCESS_INTERVAL_MS = 6L * 60L * 60L * 1_000L
    const val FAILURE_INTERVAL_MS = 15L * 60L * 1_000L

    private const val MAX_APK_BYTES = 512L * 1024L * 1024L
    /**
     * Each of the three components is 0 or 1 to 9999 with no leading zero, so "1.02.3" is rejected
     * and toInt never overflows.
     */
    private val versionPattern = Regex("""(?:0|[1-9][0-9]{0,3})\.(?:0|[1-9][0-9]{0,3})\.(?:0|[1-9][0-9]{0,3})""")

    fun directChannel(channel: String): Boolean = channel == "direct"

    fun mayPresent(channel: String, resumed: Boolean, homeSafe: Boolean): Boolean {
        return directChannel(channel) && resumed && homeSafe
    }

    /**
     * Compares numerically part by part, so ("1.10.0", "1.9.0") is positive; returns null if
     * either string fails the pattern.
     */
    fun compareVersions(first: String, second: String): Int? {
        if (!versionPattern.matches(first) || !versionPattern.matches(second)) return null

        val firstParts = first.split('.').map(String::toInt)
        val secondParts = second.split('.').map(String::toInt)
        // Both lists have exactly three parts after the pattern check, so indexing secondParts is
        // in range.
        firstParts.indices.forEach { index ->
            val comparison = firstParts[index].compareTo(secondParts[index])
            if (comparison != 0) return comparison
        }
        return 0
    }

    // Only accepts the exact APK path for the given version on the metadata host.
    fun safeDownloadUrl(raw: String, version: String): String? = try {
        require(versionPattern.matches(version) && raw.isNotBlank() && raw == raw.trim())
        // Whitespace, percent escapes and backslashes are refused, so the path is checked only in
        // literal form.
        require(raw.none { character -> character.isWhitespace() || character == '%' || character == '\\' })

        val base = URI(METADATA_URL)
        // A bare file name resolves into the metadata URL's directory, giving the same absolute
        // path an absolute link would need.
        val candidate = base.resolve(URI(raw))
        require(candidate.scheme == "https")
        require(candidate.host == "updates.example")
        // -1 means no explicit port, so even an explicit default port is rejected.
        require(candidate.port == -1)
        require(candidate.rawUserInfo == null)
        require(candidate.rawQuery == null)
        require(candidate.rawFragment == null)
        require(candidate.rawPath == "/drivemax/downloads/DriveMax_${version}_Android.apk")
        candidate.toASCIIString()
    } catch (_: Throwable) {
        null
    }

    fun parse(body: String): AppReleaseManifest? = try {
        // Measures UTF-8 bytes, not characters, matching the byte cap used when downloading.
        require(body.toByteArray(Charsets.UTF_8).size <= MAX_METADATA_BYTES)
        val json = JSONObject(body)

        fun JSONObject.text(key: String): String {
            // A missing key makes get throw, and a number or other non-string value fails rather
            // than being converted.
            return get(key) as? String ?: error("Invalid field")
        }

        fun JSONObject.integer(key: String): Long {
            val value = get(key)
            // Floating values such as 1.0 are refused, as are numeric strings.
            require(value is Int || value is Long)
            return (value as Number).toLong()
        }

        require(json.text("product") == "DriveMax")
        require(json.text("package") == "br.com.calvizo.app")
        require(json.text("channel") in setOf("direct", "Distribuição direta Android"))

        val version = json.text("version")
        require(versionPattern.matches(version))

        val versionCode = json.integer("version_code")
        // This bound keeps the later toInt conversion exact.
        require(versionCode in 1..Int.MAX_VALUE.toLong())

        val minimumSdk = json.integer("min_sdk")
        require(minimumSdk in 26..100)

        val bytes = json.integer("bytes")
        require(bytes in 1..MAX_APK_BYTES)

        val sha256 = json.text("sha256")
        require(Regex("[0-9a-f]{64}").matches(sha256))

        val downloadUrl = safeDownloadUrl(json.text("url"), version) ?: error("Invalid download origin")
        require(json.text("file") == "DriveMax_${version}_Android.apk")

        AppReleaseManifest(
            version = version,
            versionCode = versionCode.toInt(),
            minSdk = minimumSdk.toInt(),
            bytes = bytes,
            sha256 = sha256,
            downloadUrl = downloadUrl,
        )
    } catch (_: Throwable) {
        null
    }

    fun newerCompatible(
        manifest: AppReleaseManifest,
        installedCode: Int,
        installedVersion: String,
        sdk: Int,
        channel: String,
    ): Boolean {
        if (!directChannel(channel)) return false
        // For example, a manifest code of 42 against installed 42 returns false, as does minSdk 28
        // on SDK 26.
        if (manifest.versionCode <= installedCode || sdk < manifest.minSdk) return false
        // versionCode must strictly increase, an equal version name is accepted, the installed
        // name's build suffix after '-' is ignored, and an otherwise unparsable installed name
        // means no update.
        return (compareVersions(manifest.version, installedVersion.substringBefore('-')) ?: return false) >= 0
    }
}
