// Stand-in for the teacher API (https://www.teacher-portal.example/api/v1/), used when running the app under
// Robolectric here: parsing, routing, sign-in and tokens, idempotency, profile, students, paid writes and the
// return of withdrawn students. Records, reports and teaching are in TeacherInsight.kt.
package com.selvero.manfen.stubs

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import org.json.JSONObject

internal class Answer(val status: Int, val text: String)
internal class Refusal(val status: Int, val code: String, message: String, val errors: JSONObject? = null) : RuntimeException(message)

internal fun fail(status: Int, code: String, message: String): Nothing = throw Refusal(status, code, message)
internal fun invalid(field: String, message: String): Nothing = throw Refusal(422, "validation_failed", message, j(field to arr(listOf(message))))
internal fun ok(data: Any?, message: String? = null, status: Int = 200) = Answer(status, j("data" to data).apply { message?.let { put("message", it) } }.toString())

/** Collects field errors; done() answers 422 with all of them. */
internal class Errors {
    private val found = JSONObject()
    fun check(ok: Boolean, field: String, message: String) {
        if (!ok && !found.has(field)) found.put(field, arr(listOf(message)))
    }
    fun done() {
        if (found.length() > 0) throw Refusal(422, "validation_failed", found.getJSONArray(found.keys().next()).getString(0), found)
    }
}

internal class ApiCall(val method: String, val path: String, private val url: HttpUrl, private val headers: Headers, private val raw: ByteArray) {
    val key: String? get() = headers["Idempotency-Key"]
    val token: String? get() = headers["Authorization"]?.removePrefix("Bearer ")
    var avatar: ByteArray? = null
        private set

    /** The JSON body, or the text parts of a multipart body (the file part "avatar" goes to [avatar]). */
    val body: JSONObject by lazy {
        val type = headers["Content-Type"]?.toMediaTypeOrNull()
        if (type?.type == "multipart") JSONObject().also { out ->
            MultipartReader(Buffer().write(raw), type.parameter("boundary").orEmpty()).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("""[;\s]name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                    if ("filename=" !in disposition) out.put(name, part.body.readUtf8()) else if (name == "avatar") avatar = part.body.readByteArray()
                }
            }
        } else if (raw.isEmpty()) JSONObject()
        else runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrElse { fail(400, "invalid_json", "请求内容不是有效的 JSON。") }
    }

    fun q(name: String): String? = url.queryParameter(name)
    fun num(name: String) = (q(name)?.toIntOrNull() ?: 1).coerceIn(1, 100_000)

    /** The values of the "*" segments when method and path match the pattern, otherwise null. */
    fun at(method: String, pattern: String): List<String>? {
        val want = pattern.split('/')
        val have = path.split('/')
        if (method != this.method || want.size != have.size) return null
        return want.indices.mapNotNull { i -> if (want[i] == "*") have[i] else if (want[i] == have[i]) null else return null }
    }
}

internal class TeacherPortal(private val st: TeacherState) {
    fun handle(c: ApiCall): Answer = try {
        route(c)
    } catch (r: Refusal) {
        Answer(r.status, j("message" to r.message, "code" to r.code).apply { r.errors?.let { put("errors", it) } }.toString())
    } catch (e: Exception) {
        Answer(500, j("message" to "stand-in error: $e", "code" to "server_error").toString())
    }

    private fun route(c: ApiCall): Answer {
        c.at("GET", "auth/login-policy")?.let { return ok(j("documents" to j("teacher_responsibility" to st.policy))) }
        c.at("POST", "auth/login")?.let { return login(c.body) }
        c.at("POST", "auth/refresh")?.let { return refresh(c.body) }
        val session = st.sessions.firstOrNull { it.access == c.token && it.expires > System.currentTimeMillis() }
            ?: fail(401, "unauthenticated", "登录已失效，请重新登录。")
        val me = session.account
        // A write repeated with the same Idempotency-Key gets the stored answer and is not done again.
        val key = c.key?.takeIf { c.method != "GET" }?.let { "${me.id} $it" }
        val target = "${c.method} ${c.path}"
        key?.let(st.done::get)?.let { (was, answer) -> return if (was == target) answer else fail(422, "idempotency_key_reused", "该请求编号已用于其他操作。") }
        val answer = when {
            c.at("POST", "auth/logout") != null -> st.sessions.remove(session).let { Answer(200, j("message" to "已退出登录。").toString()) }
            c.at("PUT", "auth/password") != null -> password(c.body, session)
            !c.path.startsWith("teacher/") -> fail(404, "not_found", "内容不存在。")
            me.role != "teacher" -> fail(403, "role_forbidden", "当前账号不是老师。")
            me.mustChange -> fail(403, "password_change_required", "请先修改初始密码。")
            else -> Desk(st, me, c).route()
        }
        if (key != null && answer.status in 200..299) st.done[key] = target to answer
        return answer
    }

    private fun login(b: JSONObject): Answer {
        val e = Errors()
        e.check(b.s("account").isNotBlank(), "account", "请填写登录手机号。")
        e.check(b.s("password").isNotEmpty(), "password", "请填写密码。")
        e.check(b.s("device_id").isNotBlank(), "device_id", "缺少设备编号。")
        e.check(yes(b.opt("responsibility_confirmed")), "responsibility_confirmed", "请确认老师责任承诺。")
        e.done()
        val doc = b.optJSONObject("responsibility_documents")?.optJSONObject("teacher_responsibility") ?: JSONObject()
        if (doc.s("id") != st.policy.s("id") || doc.s("sha256") != st.policy.s("content_sha256")) fail(422, "policy_outdated", "老师责任承诺已更新，请重新确认。")
        val a = st.accounts.firstOrNull { it.phone == b.s("account").trim() && it.password == b.s("password") } ?: fail(422, "invalid_credentials", "手机号或密码错误。")
        return ok(issue(a, b.s("device_id")), "登录成功。")
    }

    private fun issue(a: Account, device: String): JSONObject {
        val s = Session(a, token(), token(), device, System.currentTimeMillis() + st.ttlMillis).also { st.sessions += it }
        return j("access_token" to s.access, "refresh_token" to s.refresh, "token_type" to "Bearer", "expires_in" to st.ttlMillis / 1000,
            "user" to j("id" to a.id, "name" to a.name, "phone" to a.phone, "role" to a.role, "must_change_password" to a.mustChange))
    }

    /** Rotates: the old refresh token and its access token stop working. */
    private fun refresh(b: JSONObject): Answer {
        val old = st.sessions.firstOrNull { it.refresh == b.s("refresh_token") && it.device == b.s("device_id") } ?: fail(401, "invalid_refresh_token", "登录已失效，请重新登录。")
        st.sessions.remove(old)
        return ok(issue(old.account, old.device))
    }

    /** Ends every session of the account and answers a new token bag. */
    private fun password(b: JSONObject, s: Session): Answer {
        val e = Errors()
        e.check(b.s("current_password") == s.account.password, "current_password", "当前密码不正确。")
        e.check(b.s("password").length >= 6, "password", "新密码最低 6 位。")
        e.check(b.s("password") == b.s("password_confirmation"), "password_confirmation", "两次输入的新密码不一致。")
        e.done()
        s.account.password = b.s("password")
        s.account.mustChange = false
        st.sessions.removeAll { it.account === s.account }
        return ok(issue(s.account, s.device), "密码已修改，请重新登录。")
    }
}

/** One request of a signed-in teacher. */
internal class Desk(val st: TeacherState, val me: Account, val c: ApiCall) {
    fun route(): Answer {
        c.at("GET", "teacher/profile")?.let { return ok(profile()) }
        c.at("PUT", "teacher/profile")?.let { return saveProfile() }
        c.at("GET", "teacher/students")?.let { return students() }
        c.at("POST", "teacher/students")?.let { return create() }
        c.at("POST", "teacher/students/return/lookup")?.let { return lookup() }
        c.at("GET", "teacher/students/*")?.let { (id) -> return ok(st.studentJson(student(id))) }
        c.at("POST", "teacher/students/*/grade-purchases")?.let { (id) -> return buy(id, false) }
        c.at("POST", "teacher/students/*/renew")?.let { (id) -> return buy(id, true) }
        c.at("POST", "teacher/students/*/archive")?.let { (id) -> return archive(id) }
        c.at("GET", "teacher/students/*/return")?.let { (id) -> return ok(j("student" to st.studentJson(withdrawn(id)), "policy" to policy())) }
        c.at("POST", "teacher/students/*/return/*")?.let { (id, action) -> return giveBack(id, action) }
        c.at("GET", "teacher/students/*/records")?.let { (id) -> return records(student(id)) }
        c.at("GET", "teacher/students/*/records/*/*")?.let { (id, section, record) -> return record(student(id), section, record) }
        c.at("GET", "teacher/students/*/report")?.let { (id) -> return studentReport(student(id)) }
        c.at("GET", "teacher/students/*/course-choices")?.let { (id) -> return courseChoices(student(id)) }
        c.at("GET", "teacher/classes")?.let { return ok(paged(st.classes.filter { it.teacher == me.id }.map { j("id" to it.id, "name" to it.name, "student_count" to it.members.size) })) }
        c.at("GET", "teacher/classes/*/report")?.let { (id) -> return classReport(id) }
        c.at("GET", "teacher/wallet")?.let { return ok(paged(me.ledger.reversed(), 20).put("balance_cents", me.balance)) }
        c.at("GET", "teacher/billing-commands/*/create-receipt")?.let { (key) ->
            val receipt = st.receipts["${me.id} $key"] ?: fail(404, "not_found", "没有这个创建请求的扣款记录。")
            return ok(j("request_key" to key, "operation" to "student_create", "billing_receipt" to receipt))
        }
        c.at("GET", "teacher/*")?.let { (f) -> return taskList(family(f)) }
        c.at("POST", "teacher/*")?.let { (f) -> return saveTask(family(f), null) }
        c.at("GET", "teacher/*/*")?.let { (f, id) -> return ok(taskJson(task(family(f), id), true)) }
        c.at("POST", "teacher/*/*")?.let { (f, id) -> return saveTask(family(f), id) }
        c.at("POST", "teacher/*/*/*")?.let { (f, id, action) -> return taskAction(family(f), id, action) }
        fail(404, "not_found", "内容不存在或已无权访问。")
    }

    fun paged(all: List<JSONObject>, per: Int = (c.q("per_page")?.toIntOrNull() ?: 20).coerceIn(1, 100), page: Int = c.num("page")) = j(
        "page" to page, "per_page" to per, "total" to all.size, "last_page" to maxOf(1, (all.size + per - 1) / per),
        "items" to arr(all.drop(minOf(all.size.toLong(), (page - 1L) * per).toInt()).take(per)),
    )

    fun student(id: String) = st.students.firstOrNull { it.id == id && it.teacher == me.id } ?: fail(404, "not_found", "学生不存在或已无权访问。")
    private fun withdrawn(id: String) = student(id).takeIf { it.status == "archived" } ?: fail(422, "not_withdrawn", "该学生不是已退课档案。")
    private fun policy() = JSONObject(st.billing.toString()).put("balance_cents", me.balance)
    private fun profile() = JSONObject(me.profile.toString()).put("id", me.id).put("name", me.name).put("phone", me.phone)
        .put("balance_cents", me.balance).put("student_creation_policy", st.billing)

    private fun saveProfile(): Answer {
        val b = c.body
        fun text(key: String) = b.s(key).trim()
        fun fits(v: String) = v.codePointCount(0, v.length) <= 100 && v.none(Char::isISOControl)
        val size = c.avatar?.let(::jpegSize)
        val e = Errors()
        e.check(text("student_name").isNotEmpty() && fits(text("student_name")), "student_name", "请填写供学生展示的姓名，最多100字。")
        e.check(text("student_phone").isEmpty() || PHONE.matches(text("student_phone")), "student_phone", "学生展示电话请填11位手机号或留空。")
        e.check(fits(text("student_alias")), "student_alias", "学生展示别名最多100字。")
        e.check(text("wechat").length <= 64 && text("biography").length <= 2000, "biography", "微信号最多64字，简介最多2000字。")
        e.check(c.avatar == null || size != null, "avatar", "头像须为 JPEG 图片。")
        e.done()
        val p = me.profile.put("student_name", text("student_name"))
        listOf("student_phone", "student_alias").filter(b::has).forEach { p.put(it, text(it).ifEmpty { null } ?: JSONObject.NULL) }
        listOf("wechat", "biography").filter(b::has).forEach { p.put(it, text(it)) }
        if (yes(b.opt("remove_avatar"))) p.put("avatar_url", JSONObject.NULL).also { st.avatars.remove(me.id) }
        if (size != null) {
            val url = "https://www.teacher-portal.example/media/avatars/${sha256(c.avatar!!)}.jpg"
            st.avatars[me.id] = StandInAvatar(c.avatar!!, size.first, size.second, url)
            p.put("avatar_url", url)
        }
        return ok(profile(), "资料已保存")
    }

    private fun students(): Answer {
        val search = c.q("search").orEmpty().trim().lowercase()
        val status = c.q("status").orEmpty()
        return ok(paged(st.students.filter {
            it.teacher == me.id && (if (status.isEmpty()) it.status != "archived" else it.status == status) &&
                listOf(it.name, it.phone, it.no).any { field -> field.lowercase().contains(search) }
        }.sortedBy { it.id.toLong() }.map(st::studentJson)))
    }

    /** billing_confirmed, and request_key equal to the Idempotency-Key: needed on every paid write. */
    private fun confirmed(b: JSONObject, e: Errors) {
        e.check(yes(b.opt("billing_confirmed")), "billing_confirmed", "请确认本次扣款。")
        e.check(c.key != null && b.s("request_key") == c.key, "request_key", "请求编号与幂等键不一致。")
    }

    /** Checks the billing fields of a paid write and answers (grade, days, price); 422 on fields first, then price_changed. */
    private fun priced(b: JSONObject, e: Errors, minimum: Int = 1): Triple<String, Int, Long> {
        val grade = b.s("student_grade")
        val days = long(b.opt("valid_days"))?.takeIf { it in 1..360 }?.toInt() ?: 0
        val quote = st.quote(grade, days)
        e.check(st.grade(grade) != null, "student_grade", "请选择学生年级。")
        e.check(days >= maxOf(1, minimum), "valid_days", "有效天数为 $minimum 至 360 的整数。")
        e.check(quote != null || days == 0 || st.grade(grade) == null, "valid_days", "该年级仅支持 180 天或 360 天。")
        confirmed(b, e)
        e.done()
        val expected = long(b.opt("expected_price_cents")) ?: invalid("expected_price_cents", "请确认本次实际扣款。")
        if (quote == null || expected != quote) fail(422, "price_changed", "收费标准已变化，请刷新后重新确认。")
        return Triple(grade, days, quote)
    }

    /** Renews a held grade from max(now, expiry) or opens a new one. */
    private fun extend(s: Student, held: GradeAccount?, grade: String, days: Int) =
        held?.apply { expires = maxOf(expires ?: nowChina(), nowChina()).plusDays(days.toLong()); this.days = days }
            ?: GradeAccount(uid(), grade, days, endOf(days)).also { s.grades += it }

    private fun create(): Answer {
        val b = c.body
        val name = b.s("name").trim()
        val phone = b.s("phone").trim()
        val e = Errors()
        e.check(name.length in 1..50, "name", "请填写学生姓名，最多50字。")
        e.check(PHONE.matches(phone), "phone", "请填写学生的11位手机号。")
        e.check(st.students.none { it.status != "archived" && it.phone == phone }, "phone", "该手机号已被在读学生使用。")
        val (grade, days, price) = priced(b, e)
        st.charge(me, price, "student_create", "创建学生 $name · ${st.label(grade)} ${days}天")
        val s = Student((st.nextStudent++).toString(), me.id, name, phone, "active", null).also { st.students += it }
        val receipt = j("student_id" to s.id, "billing_account_id" to extend(s, null, grade, days).id, "student_grade" to grade, "charge_cents" to price, "balance_cents" to me.balance)
        st.receipts["${me.id} ${c.key}"] = receipt
        return ok(st.studentJson(s).put("billing_receipt", receipt), "学生已创建", 201)
    }

    private fun buy(id: String, renew: Boolean): Answer {
        val s = student(id)
        if (s.status != "active") fail(422, "student_not_active", "只能为在读学生购买或续费。")
        val b = c.body
        val held = s.grades.firstOrNull { it.grade == b.s("student_grade") }
        val e = Errors()
        e.check((held != null) == renew, "student_grade", if (renew) "该学生没有这个年级的套餐。" else "该学生已有这个年级的套餐，请续费。")
        val (grade, days, price) = priced(b, e)
        val what = if (renew) "续费" else "购买"
        st.charge(me, price, if (renew) "renew" else "grade_purchase", "$what ${s.name} · ${st.label(grade)} ${days}天")
        val receipt = j("student_id" to s.id, "student_grade" to grade, "billing_account_id" to extend(s, held, grade, days).id, "charge_cents" to price, "balance_cents" to me.balance)
        return ok(st.studentJson(s).put("receipt", receipt), "已$what")
    }

    private fun archive(id: String): Answer {
        val s = student(id)
        if (!yes(c.body.opt("confirmed"))) invalid("confirmed", "请确认为该学生办理退课。")
        if (s.status == "archived") fail(422, "already_archived", "该学生已退课。")
        s.status = "archived"
        return ok(st.studentJson(s), "学生已退课")
    }

    private fun lookup(): Answer {
        val phone = c.body.s("phone").trim()
        if (!PHONE.matches(phone)) invalid("phone", "请输入原学生的11位手机号。")
        return ok(j("items" to arr(st.students.filter { it.teacher == me.id && it.status == "archived" && it.phone == phone }.map(st::studentJson))))
    }

    /** restore charges the refunded amount back, purchase buys a new package; both make the student active again. */
    private fun giveBack(id: String, action: String): Answer {
        if (action != "restore" && action != "purchase") fail(404, "not_found", "恢复操作不存在。")
        val s = withdrawn(id)
        val b = c.body
        val e = Errors()
        listOf("teacher_id", "campus_id", "created_by_id", "student_id", "expires_at", "study_class_id").forEach { e.check(!b.has(it), it, "不能更改原学生负责关系或到期日期。") }
        e.check(b.s("phone") == s.phone, "phone", "原手机号不一致，请重新查找。")
        e.check(b.s("reason").trim().length in 2..500, "reason", "操作原因需2至500个字符。")
        val receipt = j("student_id" to s.id, "retained_student_identity" to true)
        val phoneFree = { if (!st.phoneFree(s)) fail(422, "phone_unavailable", "原手机号已被占用，不能恢复；本次不扣款。") }
        if (action == "restore") {
            e.check(!b.has("student_grade") && !b.has("valid_days"), "student_grade", "扣回退款不能更换套餐。")
            confirmed(b, e)
            e.done()
            phoneFree()
            val refund = s.refund ?: fail(422, "nothing_to_restore", "该档案没有待扣回的退款。")
            if (long(b.opt("expected_price_cents")) != refund) fail(422, "price_changed", "待扣回金额已变化，请刷新后重新确认。")
            st.charge(me, refund, "return_restore", "恢复学生 ${s.name} · 扣回退款")
            s.grades.filter { it.expires == null }.forEach { it.expires = endOf(it.days) }
            s.refund = null
            receipt.put("charge_cents", refund).put("refund_deadline_reopened", false)
        } else {
            if (s.refund != null) fail(422, "refund_recharge_required", "该档案有已退款套餐，须先扣回。")
            val held = s.grades.firstOrNull { it.grade == b.s("student_grade") }
            val (grade, days, price) = priced(b, e, held?.days ?: 1)
            phoneFree()
            st.charge(me, price, "return_purchase", "恢复学生 ${s.name} · ${st.label(grade)} ${days}天")
            receipt.put("student_grade", grade).put("billing_account_id", extend(s, held, grade, days).id).put("charge_cents", price)
        }
        s.status = "active"
        return ok(st.studentJson(s).put("receipt", receipt.put("balance_cents", me.balance)), "原学生档案已恢复")
    }
}

/** (width, height) from the first SOF marker of a JPEG, or null when the bytes are not a JPEG. */
internal fun jpegSize(b: ByteArray): Pair<Int, Int>? {
    fun u(i: Int) = b[i].toInt() and 0xFF
    if (b.size < 4 || u(0) != 0xFF || u(1) != 0xD8) return null
    var i = 2
    while (i + 8 < b.size && u(i) == 0xFF) {
        val marker = u(i + 1)
        if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) return (u(i + 7) shl 8 or u(i + 8)) to (u(i + 5) shl 8 or u(i + 6))
        i += if (marker == 0xFF) 1 else 2 + (u(i + 2) shl 8 or u(i + 3))
    }
    return null
}
