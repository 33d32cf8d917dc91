// Stand-in for the app vendor's release server, used when running the app under Robolectric here: announces
// the held APK on channel teacher_android (size and SHA-256 taken from its bytes) and serves those bytes on
// the two download mirrors.
package com.selvero.manfen.stubs

import java.io.File
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

internal class ReleaseServer {
    private class Held(val bytes: ByteArray, val name: String, val code: Long?, val signer: String?) {
        val sha = sha256(bytes)
        val path = "/teacher-android/releases/$name/$sha.apk"
    }

    private var held: Held? = null
    /** Every release held since the last reset stays downloadable at its own URL. */
    private val files = HashMap<String, ByteArray>()
    var host = MIRROR_ONE
    var corrupt: ByteArray? = null
    var afterFetch: (() -> Unit)? = null

    fun hold(apk: File, name: String, code: Long?, signer: String?) {
        held = Held(apk.readBytes(), name, code, signer).also { files[it.path] = it.bytes }
        corrupt = null
    }

    fun clear() {
        held = null
    }

    /** Bytes that differ from the announced ones: the given ones, or the held APK with one byte changed. */
    fun corrupt(bytes: ByteArray?) {
        corrupt = bytes ?: checkNotNull(held) { "no release held" }.bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
    }

    fun reset(seed: org.json.JSONObject?) {
        held = null
        files.clear()
        host = MIRROR_ONE
        corrupt = null
        afterFetch = null
        val apk = seed?.let { File(it.s("apk")) }
        if (apk != null && apk.isFile) hold(apk, seed.getString("version_name"), long(seed.opt("version_code")), seed.opt("signer_sha256") as? String)
    }

    fun answer(host: String, url: HttpUrl): MockResponse? = when {
        host == VENDOR && url.encodedPath == "/api/v1/app/android-release" -> {
            if (url.queryParameter("channel") != CHANNEL) json(404, j("message" to "没有这个发布渠道。", "code" to "unknown_channel"))
            else json(200, j("data" to j("metadata_version" to 1, "channel" to CHANNEL, "release" to held?.let {
                j(
                    "channel" to CHANNEL, "package_name" to "com.selvero.manfen.teacher", "version_name" to it.name, "version_code" to it.code,
                    "sha256" to it.sha, "size_bytes" to it.bytes.size.toLong(), "signer_sha256" to it.signer,
                    "download_url" to "https://${this.host}${it.path}",
                )
            }))).also { afterFetch?.let { action -> afterFetch = null; action() } }
        }
        host == MIRROR_ONE || host == MIRROR_TWO -> files[url.encodedPath]?.let { bytes ->
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(corrupt ?: bytes))
        }
        else -> null
    }

    companion object {
        const val VENDOR = "api.app-vendor.example"
        const val MIRROR_ONE = "download.mirror-one.example"
        const val MIRROR_TWO = "download.mirror-two.example"
        const val CHANNEL = "teacher_android"

        fun json(status: Int, body: Any): MockResponse =
            MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
    }
}
