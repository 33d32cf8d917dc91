/*
 * Models one APK release received from the update API, checking every field and the exact download
 * URL before the value is used. fromApi unwraps the response envelope. fromJson builds the value
 * and ends with requireValid. json writes the same keys back, emitting JSON null for absent values
 * so that fromJson's presence checks pass when the output is read again.
 */
package com.selvero.manfen.updates

import java.net.URI
import org.json.JSONObject

data class ApkReleaseMetadata(
    val channel: ApkUpdateChannel,
    val packageName: String,
    val versionName: String,
    val sha256: String,
    val sizeBytes: Long,
    val downloadUrl: String,
    val signerSha256: String?,
    val versionCode: Long?,
) {
    fun requireValid(): ApkReleaseMetadata {
        require(packageName == channel.packageName)
        require(VERSION.matches(versionName) && versionName.length <= 32)
        require(HASH.matches(sha256))
        // A missing signer hash is accepted only on the TEACHER channel; on any other channel, or
        // whenever it is present, it must be 64 lowercase hex characters.
        require((signerSha256 == null && channel == ApkUpdateChannel.TEACHER) || HASH.matches(signerSha256.orEmpty()))
        require(sizeBytes in 1..MAX_BYTES)
        require(versionCode?.let { it > 0 } ?: true)
        // For versionName 1.2.3 the path is the channel prefix, then 1.2.3, then the sha256
        // followed by .apk, so the URL pins both version and content hash.
        val path = "${channel.pathPrefix}/$versionName/$sha256.apk"
        val build = "https://download.mirror-one.example/$path"
        val legacy = "https://download.mirror-two.example/$path"
        // The URL must equal one of the two built strings exactly; the URI checks below repeat
        // these constraints on the parsed form.
        require(downloadUrl == build || downloadUrl == legacy)
        val uri = URI(downloadUrl)
        require(uri.scheme == "https" && (uri.host == "download.mirror-one.example" || uri.host == "download.mirror-two.example"))
        // A port of -1 means the URL names no explicit port.
        require(uri.userInfo == null && uri.port == -1 && uri.rawQuery == null && uri.rawFragment == null)
        return this
    }

    fun json(): JSONObject = JSONObject()
        .put("channel", channel.wire)
        .put("package_name", packageName)
        .put("version_name", versionName)
        .put("sha256", sha256)
        .put("size_bytes", sizeBytes)
        .put("download_url", downloadUrl)
        .put("signer_sha256", signerSha256 ?: JSONObject.NULL)
        .put("version_code", versionCode ?: JSONObject.NULL)

    companion object {
        // 512 MiB, that is 536,870,912 bytes.
        const val MAX_BYTES = 512L * 1024L * 1024L
        private val HASH = Regex("[0-9a-f]{64}")
        private val VERSION = Regex("[0-9]+\\.[0-9]+\\.[0-9]+")

        fun fromApi(json: JSONObject, expected: ApkUpdateChannel): ApkReleaseMetadata? {
            val data = json.getJSONObject("data")
            require(data.exactLong("metadata_version") == 1L)
            require(data.getString("channel") == expected.wire)
            require(data.has("release"))
            // A present release key holding JSON null means there is no release and yields null; a
            // missing key already failed the has check.
            if (data.isNull("release")) return null
            return fromJson(data.getJSONObject("release"), expected)
        }

        fun fromJson(release: JSONObject, expected: ApkUpdateChannel): ApkReleaseMetadata {
            require(release.getString("channel") == expected.wire)
            require(release.has("version_code"))
            // version_code must exist but may be null; a present value must be an integer type.
            val versionCode = if (release.isNull("version_code")) null else release.exactLong("version_code")
            require(release.has("signer_sha256"))
            // A non-string signer throws the same "Failed requirement." message that require
            // produces.
            val signer = if (release.isNull("signer_sha256")) null else release.get("signer_sha256") as? String ?: throw IllegalArgumentException("Failed requirement.")
            return ApkReleaseMetadata(
                expected,
                release.getString("package_name"),
                release.getString("version_name"),
                release.getString("sha256"),
                release.exactLong("size_bytes"),
                release.getString("download_url"),
                signer,
                versionCode,
            ).requireValid()
        }

        private fun JSONObject.exactLong(key: String): Long {
            val raw = get(key)
            // Rejects doubles and strings, so 1.0 or "1" fail even though they look numeric.
            require(raw is Int || raw is Long)
            return raw.toLong()
        }
    }
}
