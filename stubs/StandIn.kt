// Test-facing handle of the stand-in for the teacher API and the release server, used when running the app
// under Robolectric here: start once per JVM, reset to stubs/seed.json before each test, hooks to bend the
// state, and the requests the app sent.
package com.selvero.manfen.stubs

import java.io.File
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject

object StandIn {
    const val TEACHER_PHONE = "13800000001"
    const val API_HOST = "www.teacher-portal.example"

    /** One request as the app sent it; [path] is the request target with its query, [apiPath] the part after /api/v1/ without it. */
    class Recorded(val method: String, val host: String, val path: String, val headers: Headers, val body: ByteArray) {
        val apiPath: String get() = path.substringBefore('?').removePrefix("/api/v1/")
        val text: String get() = String(body, Charsets.UTF_8)
        fun header(name: String): String? = headers[name]
    }

    private var network: StandInNetwork? = null
    private lateinit var state: TeacherState
    private val release = ReleaseServer()
    private val recorded = mutableListOf<Recorded>()
    private var lose: Triple<String, Regex, Boolean>? = null

    /** Starts the server, the tunnel and the JVM proxy and trust-store properties once; later calls do nothing. */
    @Synchronized fun start(): StandIn {
        if (network == null) {
            reset()
            network = StandInNetwork(::answer).apply { start(File(System.getProperty("standin.dir") ?: "target/stand-in")) }
        }
        return this
    }

    /** Fresh state from seed.json; forgets recorded requests, hooks and held releases. */
    @Synchronized fun reset() {
        state = TeacherState(JSONObject(seedText()))
        recorded.clear()
        lose = null
        release.reset(state.release)
    }

    private fun seedText(): String =
        listOfNotNull(System.getProperty("standin.seed"), "stubs/seed.json").map(::File).firstOrNull(File::isFile)?.readText()
            ?: StandIn::class.java.getResource("/seed.json")?.readText() ?: error("stubs/seed.json not found")

    /** Every request since the last reset, oldest first. */
    @Synchronized fun requests(): List<Recorded> = recorded.toList()

    /** Makes every access token issued so far expire now (refresh tokens stay valid). */
    @Synchronized fun expireAccessTokens() = state.sessions.forEach { it.expires = 0 }

    @Synchronized fun balance(phone: String = TEACHER_PHONE): Long = account(phone).balance

    @Synchronized fun setBalance(cents: Long, phone: String = TEACHER_PHONE) {
        account(phone).balance = cents
    }

    /** Changes one price of the billing policy: [days] is "180", "360" or "custom_per_day" (null: no custom length). */
    @Synchronized fun setGradePrice(grade: String, days: String, cents: Long?) {
        state.billing.getJSONObject("grades").getJSONObject(grade).put(days, cents ?: JSONObject.NULL)
    }

    /**
     * The next teacher API request with this method and a path (after /api/v1/, no query) matching [path] is
     * processed and its result stored as usual, but its answer is lost: a 503 is sent instead, or with [drop]
     * the connection is closed without an answer.
     */
    @Synchronized fun loseNextAnswer(method: String, path: String, drop: Boolean = false) {
        lose = Triple(method, Regex(path), drop)
    }

    /** How many charges were booked since the last reset. */
    val charges: Int @Synchronized get() = state.charges

    /** The avatar the teacher uploaded last, with its JPEG width and height; null when none. */
    @Synchronized fun avatar(phone: String = TEACHER_PHONE): StandInAvatar? = state.avatars[account(phone).id]

    /** Announces [apk] as the current teacher release and serves its bytes. */
    @Synchronized fun holdRelease(apk: File, versionName: String, versionCode: Long?, signerSha256: String? = null) =
        release.hold(apk, versionName, versionCode, signerSha256)

    /** From now on the metadata answers release:null. */
    @Synchronized fun clearRelease() = release.clear()

    /** Downloads serve other bytes than announced: [bytes], or the held APK with one byte changed. */
    @Synchronized fun corruptDownload(bytes: ByteArray? = null) = release.corrupt(bytes)

    /** Announces the download URL on another mirror host (download.mirror-one.example or download.mirror-two.example). */
    @Synchronized fun moveRelease(host: String) {
        require(host == ReleaseServer.MIRROR_ONE || host == ReleaseServer.MIRROR_TWO)
        release.host = host
    }

    /** Runs [change] right after the next metadata answer is made, so the fetch after it sees other metadata. */
    @Synchronized fun afterNextReleaseFetch(change: StandIn.() -> Unit) {
        release.afterFetch = { change() }
    }

    private fun account(phone: String) = state.accounts.first { it.phone == phone }

    @Synchronized private fun answer(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host").orEmpty().substringBefore(':')
        val body = request.body.readByteArray()
        val r = Recorded(request.method.orEmpty(), host, request.path.orEmpty(), request.headers, body).also { recorded += it }
        val url = "https://$host${r.path}".toHttpUrlOrNull() ?: return ReleaseServer.json(400, j("message" to "bad request"))
        if (host == API_HOST && r.path.startsWith("/api/v1/")) {
            val apiPath = url.pathSegments.drop(2).joinToString("/")
            val out = TeacherPortal(state).handle(ApiCall(r.method, apiPath, url, request.headers, body))
            lose?.takeIf { it.first == r.method && it.second.matches(apiPath) }?.let {
                lose = null
                return if (it.third) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                else ReleaseServer.json(503, j("message" to "服务暂时不可用（503），请稍后重试。", "code" to "service_unavailable"))
            }
            return MockResponse().setResponseCode(out.status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(out.text)
        }
        return release.answer(host, url) ?: ReleaseServer.json(404, j("message" to "not found", "code" to "not_found"))
    }
}
