// Test-facing handle of the stand-in for the teacher API and the app vendor's release server, used when running the
// app under Robolectric here: start once per JVM, reset to stubs/seed.json before each test, hooks, recorded requests.
// The release server announces the held APK on channel teacher_android and serves its bytes on both mirrors.
package com.selvero.manfen.stubs

import java.io.File
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject

object StandIn {
    const val TEACHER_PHONE = "13800000001"
    const val API_HOST = "www.teacher-portal.example"
    const val VENDOR_HOST = "api.app-vendor.example"
    const val MIRROR_ONE = "download.mirror-one.example"
    const val MIRROR_TWO = "download.mirror-two.example"

    /** A request as the app sent it: [path] with its query; [apiPath] is the part after /api/v1/ without the query. */
    class Recorded(val method: String, val host: String, val path: String, val headers: Headers, val body: ByteArray) {
        val apiPath get() = path.substringBefore('?').removePrefix("/api/v1/")
        val text get() = String(body, Charsets.UTF_8)
        fun header(name: String): String? = headers[name]
    }

    private class Release(val bytes: ByteArray, val name: String, val code: Long?, val signer: String?) {
        val sha = sha256(bytes)
        val path = "/teacher-android/releases/$name/$sha.apk"
    }

    private var network: StandInNetwork? = null
    private lateinit var state: TeacherState
    private val recorded = mutableListOf<Recorded>()
    private var lose: Triple<String, Regex, Boolean>? = null
    private var release: Release? = null
    private val apks = HashMap<String, ByteArray>()
    private var mirror = MIRROR_ONE
    private var corrupt: ByteArray? = null
    private var afterFetch: (() -> Unit)? = null

    /** Starts server, tunnel and the JVM proxy and trust-store properties once per JVM; later calls do nothing. */
    @Synchronized fun start(): StandIn {
        if (network == null) {
            reset()
            network = StandInNetwork(listOf(API_HOST, VENDOR_HOST, MIRROR_ONE, MIRROR_TWO), ::answer).apply { start(File(System.getProperty("standin.dir") ?: "target/stand-in")) }
        }
        return this
    }

    /** Fresh state from seed.json; forgets recorded requests, hooks and held releases (holds the seed's release if its APK exists). */
    @Synchronized fun reset() {
        val seed = listOfNotNull(System.getProperty("standin.seed"), "stubs/seed.json").map(::File).firstOrNull(File::isFile)?.readText()
            ?: StandIn::class.java.getResource("/seed.json")?.readText() ?: error("stubs/seed.json not found")
        state = TeacherState(JSONObject(seed))
        recorded.clear()
        apks.clear()
        lose = null; release = null; mirror = MIRROR_ONE; corrupt = null; afterFetch = null
        state.release?.takeIf { File(it.s("apk")).isFile }?.let { holdRelease(File(it.s("apk")), it.getString("version_name"), long(it.opt("version_code")), it.opt("signer_sha256") as? String) }
    }

    /** Every request since the last reset, oldest first. */
    @Synchronized fun requests(): List<Recorded> = recorded.toList()

    /** Every access token issued so far expires now; refresh tokens stay valid. */
    @Synchronized fun expireAccessTokens() = state.sessions.forEach { it.expires = 0 }

    @Synchronized fun balance(phone: String = TEACHER_PHONE) = account(phone).balance

    @Synchronized fun setBalance(cents: Long, phone: String = TEACHER_PHONE) {
        account(phone).balance = cents
    }

    /** Changes a price of the billing policy: [days] is "180", "360" or "custom_per_day" (null: no custom lengths). */
    @Synchronized fun setGradePrice(grade: String, days: String, cents: Long?) {
        state.grade(grade)!!.put(days, cents ?: JSONObject.NULL)
    }

    /**
     * The next teacher API request with [method] and a path (after /api/v1/, no query) matching the regex [path] is done
     * and stored as usual, but its answer is lost: a 503 is sent instead, or with [drop] the connection is closed.
     */
    @Synchronized fun loseNextAnswer(method: String, path: String, drop: Boolean = false) {
        lose = Triple(method, Regex(path), drop)
    }

    /** Charges booked since the last reset. */
    val charges: Int @Synchronized get() = state.charges

    /** The avatar the teacher uploaded last, with its JPEG width and height. */
    @Synchronized fun avatar(phone: String = TEACHER_PHONE): StandInAvatar? = state.avatars[account(phone).id]

    /** Announces [apk] as the current teacher release and serves its bytes; every APK held since the reset stays downloadable. */
    @Synchronized fun holdRelease(apk: File, versionName: String, versionCode: Long?, signerSha256: String? = null) {
        release = Release(apk.readBytes(), versionName, versionCode, signerSha256).also { apks[it.path] = it.bytes }
        corrupt = null
    }

    /** From now on the metadata says release:null. */
    @Synchronized fun clearRelease() {
        release = null
    }

    /** Downloads serve other bytes than announced: [bytes], or the held APK with one byte changed. */
    @Synchronized fun corruptDownload(bytes: ByteArray? = null) {
        corrupt = bytes ?: release!!.bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
    }

    /** Announces the download on [host]: [MIRROR_ONE] or [MIRROR_TWO]. */
    @Synchronized fun moveRelease(host: String) {
        require(host == MIRROR_ONE || host == MIRROR_TWO)
        mirror = host
    }

    /** Runs [change] right after the next metadata answer is made, so the fetch after that sees other metadata. */
    @Synchronized fun afterNextReleaseFetch(change: StandIn.() -> Unit) {
        afterFetch = { change() }
    }

    private fun account(phone: String) = state.accounts.first { it.phone == phone }
    private fun json(status: Int, body: Any) = MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    @Synchronized private fun answer(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host").orEmpty().substringBefore(':')
        val r = Recorded(request.method.orEmpty(), host, request.path.orEmpty(), request.headers, request.body.readByteArray()).also { recorded += it }
        val url = "https://$host${r.path}".toHttpUrlOrNull() ?: return json(400, j("message" to "bad request"))
        val apk = apks[url.encodedPath]
        return when {
            host == API_HOST && r.path.startsWith("/api/v1/") -> {
                val apiPath = url.pathSegments.drop(2).joinToString("/")
                val out = TeacherPortal(state).handle(ApiCall(r.method, apiPath, url, request.headers, r.body))
                val lost = lose?.takeIf { it.first == r.method && it.second.matches(apiPath) }?.also { lose = null }
                if (lost == null) json(out.status, out.text)
                else if (lost.third) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                else json(503, j("message" to "服务暂时不可用（503），请稍后重试。", "code" to "service_unavailable"))
            }
            host == VENDOR_HOST && url.encodedPath == "/api/v1/app/android-release" && url.queryParameter("channel") == "teacher_android" ->
                json(200, j("data" to j("metadata_version" to 1, "channel" to "teacher_android", "release" to release?.let {
                    j("channel" to "teacher_android", "package_name" to "com.selvero.manfen.teacher", "version_name" to it.name, "version_code" to it.code,
                        "sha256" to it.sha, "size_bytes" to it.bytes.size.toLong(), "signer_sha256" to it.signer, "download_url" to "https://$mirror${it.path}")
                }))).also { afterFetch?.let { change -> afterFetch = null; change() } }
            (host == MIRROR_ONE || host == MIRROR_TWO) && apk != null ->
                MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(corrupt ?: apk))
            else -> json(404, j("message" to "not found", "code" to "not_found"))
        }
    }
}
