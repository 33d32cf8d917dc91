// Stand-in for the teacher API, used when running the app under Robolectric here: the in-memory state every
// answer is computed from, rebuilt from stubs/seed.json on each StandIn.reset(), and shared helpers.
package com.selvero.manfen.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal val CHINA: ZoneId = ZoneId.of("Asia/Shanghai")
internal val PHONE = Regex("^1[3-9][0-9]{9}$")
internal fun nowChina(): OffsetDateTime = OffsetDateTime.now(CHINA).withNano(0)
internal fun todayChina(): LocalDate = LocalDate.now(CHINA)
internal fun iso(t: OffsetDateTime): String = t.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
internal fun LocalDate.at(time: String): OffsetDateTime = atTime(LocalTime.parse(time)).atZone(CHINA).toOffsetDateTime()
internal fun endOf(days: Int) = todayChina().plusDays(days.toLong()).at("23:59:59")
internal fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
internal fun token() = sha256(ByteArray(32).also(SecureRandom()::nextBytes))

/** A 26-character [A-Za-z0-9] id: the same for the same name, random without one. */
internal fun uid(name: String = UUID.randomUUID().toString()) =
    MessageDigest.getInstance("SHA-256").digest(name.toByteArray()).take(26).map { "0123456789ABCDEFGHJKMNPQRSTVWXYZ"[it.toInt() and 31] }.joinToString("")

internal fun j(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
internal fun arr(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }
internal fun JSONObject.s(key: String): String = if (isNull(key)) "" else opt(key).toString()
internal fun JSONArray.items(): List<Any?> = (0 until length()).map { i -> opt(i).takeUnless { it == JSONObject.NULL } }
internal fun JSONObject.array(key: String): List<Any?> = optJSONArray(key)?.items().orEmpty()

/** Integral JSON numbers or digit strings; fractions and anything else read as null. */
internal fun long(v: Any?): Long? = when (v) {
    is Int -> v.toLong()
    is Long -> v
    is String -> v.trim().toLongOrNull()
    else -> null
}
internal fun yes(v: Any?) = v == true || v == "true" || v == "1"
internal fun within(v: Long?, range: LongRange) = v != null && v in range

/** Sorted keys, no spaces: the text whose SHA-256 is a teaching draft's preview hash. */
internal fun canonical(v: Any?): String = when (v) {
    null, JSONObject.NULL -> "null"
    is JSONObject -> v.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(v.opt(it)) }
    is JSONArray -> v.items().joinToString(",", "[", "]", transform = ::canonical)
    is String -> JSONObject.quote(v)
    else -> v.toString()
}

internal class Account(val id: String, val phone: String, var password: String, val name: String, val role: String, var mustChange: Boolean, var balance: Long, val profile: JSONObject) {
    val ledger = mutableListOf<JSONObject>()
}
internal class GradeAccount(val id: String, val grade: String, var days: Int, var expires: OffsetDateTime?)
internal class Student(val id: String, val teacher: String, val name: String, val phone: String, var status: String, var refund: Long?) {
    val grades = mutableListOf<GradeAccount>()
    val no get() = "MF" + id.padStart(5, '0')
}
internal class Klass(val id: String, val teacher: String, val name: String, val members: List<String>)
internal class Course(val id: String, val grade: String, val title: String, val lessons: Int)
internal class Session(val account: Account, val access: String, val refresh: String, val device: String, var expires: Long)
internal class Task(val id: String, val family: String, val teacher: String, var draft: JSONObject, val created: String) {
    var status = "draft"
    var published: String? = null
    var recipients = listOf<String>()
    var attempts = listOf<JSONObject>()
}

/** The last avatar a teacher uploaded, with the size read from its JPEG frame header. */
class StandInAvatar(val bytes: ByteArray, val width: Int, val height: Int, val url: String)

internal class TeacherState(seed: JSONObject) {
    val today: LocalDate = todayChina()
    val ttlMillis = seed.getLong("access_ttl_seconds") * 1000
    val policy: JSONObject = seed.getJSONObject("responsibility").let { it.put("content_sha256", sha256(it.getString("content").toByteArray())) }
    val billing: JSONObject = seed.getJSONObject("billing_policy")
    val teachingGrades = seed.getJSONArray("teaching_grades").items().map { it.toString() }
    val courses = seed.getJSONArray("courses").items().map { (it as JSONArray).run { Course(getString(0), getString(1), getString(2), getInt(3)) } }
    val learning: JSONObject = seed.getJSONObject("learning")
    val release: JSONObject? = seed.optJSONObject("release")
    val accounts = mutableListOf<Account>()
    val students = mutableListOf<Student>()
    val classes = mutableListOf<Klass>()
    val sessions = mutableListOf<Session>()
    val tasks = mutableListOf<Task>()
    /** Idempotency: "accountId key" to ("METHOD path", the stored answer). */
    val done = HashMap<String, Pair<String, Answer>>()
    /** "accountId request_key" to the billing_receipt of a student create. */
    val receipts = HashMap<String, JSONObject>()
    val avatars = HashMap<String, StandInAvatar>()
    var charges = 0
    private var ledgerIds = 0

    init {
        // Rows: courses [id, grade, title, lessons], ledger [day, time, type, amount_cents, description] oldest first,
        // students [id, name, phone, status, "grade:package_days:expiry day or null (refunded),...", refund_recharge_cents?].
        seed.getJSONArray("accounts").items().map { it as JSONObject }.forEach { a ->
            val profile = j("student_name" to a.s("student_name").ifEmpty { a.getString("name") }, "student_alias" to a.opt("student_alias"),
                "student_phone" to a.opt("student_phone"), "wechat" to a.s("wechat"), "biography" to a.s("biography"), "avatar_url" to null)
            val account = Account(a.getString("id"), a.getString("phone"), a.getString("password"), a.getString("name"), a.getString("role"),
                a.optBoolean("must_change_password"), a.optLong("balance_cents"), profile).also { accounts += it }
            // The balance after each ledger row is worked out so that the last one ends at balance_cents.
            val rows = a.array("ledger").map { it as JSONArray }
            account.balance -= rows.sumOf { it.getLong(3) }
            rows.forEach { r ->
                account.balance += r.getLong(3)
                book(account, r.getString(2), r.getLong(3), r.getString(4), today.plusDays(r.getLong(0)).at(r.getString(1)))
            }
            a.array("students").map { it as JSONArray }.forEach { r ->
                val s = Student(r.getString(0), account.id, r.getString(1), r.getString(2), r.getString(3), long(r.opt(5))).also { students += it }
                r.getString(4).split(',').map { it.split(':') }.forEach { (grade, days, ends) ->
                    s.grades += GradeAccount(uid("${s.id}/$grade"), grade, days.toInt(), ends.toLongOrNull()?.let { today.plusDays(it).at("23:59:59") })
                }
            }
            a.array("classes").map { it as JSONObject }.forEach { classes += Klass(it.getString("id"), account.id, it.getString("name"), it.array("students").map(Any?::toString)) }
            // Published grade exams: times [day, time], attempts [student id, status, grading_status|null, score|null, day, time].
            a.array("tasks").map { it as JSONObject }.forEach { x ->
                fun time(key: String) = x.getJSONArray(key).let { iso(today.plusDays(it.getLong(0)).at(it.getString(1))) }
                val draft = x.getJSONObject("draft").put("starts_at", time("starts_at")).put("due_at", time("due_at"))
                tasks += Task(uid("${account.id}/task/${tasks.size}"), x.getString("family"), account.id, draft, time("created")).apply {
                    status = "published"
                    published = time("published")
                    recipients = students.filter { s -> s.teacher == account.id && s.status == "active" && s.grades.any { it.grade == draft.s("teaching_grade") } }.map { it.id }
                    attempts = x.array("attempts").map { it as JSONArray }.map { r ->
                        j("student_id" to r.getString(0), "student_name" to students.first { it.id == r.getString(0) }.name, "status" to r.getString(1),
                            "grading_status" to r.opt(2), "score" to r.opt(3), "updated_at" to iso(today.plusDays(r.getLong(4)).at(r.getString(5))))
                    }
                }
            }
        }
    }

    var nextStudent = students.maxOf { it.id.toInt() } + 1

    fun book(a: Account, type: String, amount: Long, text: String, at: OffsetDateTime = nowChina()) {
        a.ledger += j("id" to (++ledgerIds).toString(), "type" to type, "amount_cents" to amount, "balance_cents" to a.balance, "description" to text, "created_at" to iso(at))
    }

    fun charge(a: Account, cents: Long, type: String, text: String) {
        if (a.balance < cents) fail(422, "insufficient_balance", "老师余额不足，请先充值。")
        a.balance -= cents
        charges++
        book(a, type, -cents, text)
    }

    fun grade(code: String): JSONObject? = billing.getJSONObject("grades").optJSONObject(code)
    fun label(code: String) = grade(code)?.s("label") ?: code
    fun course(id: String) = courses.first { it.id == id }
    fun phoneFree(s: Student) = students.none { it !== s && it.status != "archived" && it.phone == s.phone }

    /** 180 and 360 days use the preset price, other lengths custom_per_day × days; null when the grade has no such length. */
    fun quote(code: String, days: Int): Long? = grade(code)?.let { g ->
        if (days == 180 || days == 360) long(g.opt("$days")) else long(g.opt("custom_per_day"))?.times(days)
    }

    fun studentJson(s: Student) = j(
        "id" to s.id, "name" to s.name, "student_no" to s.no, "phone" to s.phone, "status" to s.status,
        "grade_accounts" to arr(s.grades.map { j("id" to it.id, "grade" to it.grade, "label" to label(it.grade), "package_days" to it.days, "expires_at" to it.expires?.let(::iso)) }),
        "retains_history" to true, "phone_available" to phoneFree(s), "has_refunded_packages" to (s.refund != null), "refund_recharge_cents" to s.refund,
    )
}
