/*
 * Checks and builds the requests that bring a former student's retained record back, either by
 * recharging refunded packages ("restore") or by buying a new package ("purchase"). lookup and
 * lookupItems handle the phone search. restore and purchase build a POST body through common,
 * which first runs requireAvailable. validateReserved and validatePending re-check a stored
 * pending write before it is sent again. confirmedReceipt, requireRetainedStudent and
 * confirmedWithdrawal check the server's reply against that stored request, and every failed check
 * throws with a message for the user.
 */
package com.selvero.manfen.teacher

import org.json.JSONObject

object StudentReturnUi {
    /**
     * A positive decimal with no leading zero.
     */
    private val studentId = Regex("^[1-9][0-9]*$")
    private val returnPath =
        Regex("^teacher/students/([1-9][0-9]*)/return/(purchase|restore)$")
    private val archivePath = Regex("^teacher/students/([1-9][0-9]*)/archive$")
    private val requestKey = Regex("^[A-Za-z0-9_-]{16,100}$")

    /**
     * The regex alone still accepts digit strings too long for a Long, such as twenty nines, and
     * toLongOrNull rejects those. A valid value is returned unchanged.
     */
    fun id(value: String): String {
        require(
            studentId.matches(value) &&
                value.toLongOrNull() != null &&
                value.toLong() > 0
        ) {
            "原学生身份无效，请重新查找。"
        }
        return value
    }

    /**
     * The id is validated first, so the built path always matches returnPath and action and
     * returningId can read it back.
     */
    fun path(value: String, action: String) =
        if (action in listOf("purchase", "restore")) {
            "teacher/students/${id(value)}/return/$action"
        } else throw IllegalArgumentException("恢复操作无效，请重新查找。")

    /**
     * Returns null unless the whole path matches, so a trailing slash or an unknown action gives
     * null.
     */
    fun action(path: String) =
        returnPath.matchEntire(path)?.groupValues?.get(2)

    fun returningId(path: String) =
        returnPath.matchEntire(path)?.groupValues?.get(1)

    fun withdrawingId(path: String) =
        archivePath.matchEntire(path)?.groupValues?.get(1)

    fun lookup(phone: String): JSONObject {
        require(TeacherAccountUi.validPhone(phone)) { "请输入原学生的11位手机号。" }
        return json("phone" to phone.trim())
    }

    /**
     * An empty expectedId skips the identity comparison. retains_history must be exactly true, and
     * the two availability flags must be real Booleans, not strings.
     */
    fun requireDetails(details: JSONObject, expectedId: String = "") {
        val studentId = id(details.str("id"))
        require(expectedId.isEmpty() || studentId == id(expectedId)) {
            "返回的原学生身份不一致，请重新查找。"
        }
        require(
            details.opt("retains_history") == true &&
                TeacherAccountUi.validPhone(details.str("phone")) &&
                details.has("student_no") &&
                details.optJSONArray("grade_accounts") != null &&
                details.opt("phone_available") is Boolean &&
                details.opt("has_refunded_packages") is Boolean
        ) { "原档案恢复信息不完整，请刷新核对。" }
    }

    fun requireAvailable(details: JSONObject) {
        requireDetails(details)
        require(details.opt("phone_available") == true) {
            "原手机号已被占用或不可用，不能恢复；本次不扣款，原学习记录保留。"
        }
    }

    /**
     * The phone is trimmed by lookup before it is compared with each item. Duplicate ids are
     * rejected, and an empty items array is returned as an empty list.
     */
    fun lookupItems(data: JSONObject, phone: String): List<JSONObject> {
        val requestedPhone = lookup(phone).str("phone")
        require(data.optJSONArray("items") != null) { "查找结果不完整，请重新查询。" }
        val items = data.rows("items")
        require(items.map { it.str("id") }.distinct().size == items.size) {
            "原档案身份重复，请联系技术人员核对。"
        }
        items.forEach {
            requireDetails(it)
            require(it.str("phone") == requestedPhone) { "查找返回了不同手机号，请重新查询。" }
        }
        return items
    }

    fun identity(details: JSONObject): JSONObject {
        requireDetails(details)
        return json(
            "student_id" to details.str("id"),
            "student_no" to details.str("student_no"),
            "phone" to details.str("phone")
        )
    }

    /**
     * A grade with no account entry gives a minimum of 1. An entry whose package_days is missing
     * or outside 1..360 throws; for example, 400 fails takeIf, the grade is found, and the call
     * throws. Only the first matching entry is read.
     */
    fun minimumDays(details: JSONObject, grade: String) =
        details.rows("grade_accounts")
            .firstOrNull { it.str("grade") == grade }
            ?.let { it.optInt("package_days", 0) }
            ?.takeIf { it in 1..360 }
            ?: if (details.rows("grade_accounts").any { it.str("grade") == grade }) {
                throw IllegalArgumentException("原年级套餐天数不完整，请刷新核对。")
            } else 1

    /**
     * Only integral JSON values pass, so 100.0 is rejected even though it is whole. The range is 1
     * to 10^12.
     */
    private fun cents(data: JSONObject, field: String): Long {
        val value = data.opt(field)
        require(value is Int || value is Long) { "实际金额信息不完整，请刷新核对。" }
        val amount = (value as Number).toLong()
        require(amount in 1..1_000_000_000_000L) { "实际金额信息不完整，请刷新核对。" }
        return amount
    }

    fun refundCents(details: JSONObject): Long {
        requireAvailable(details)
        require(details.opt("has_refunded_packages") == true) {
            "没有待扣回的退款套餐，请重新核对。"
        }
        return cents(details, "refund_recharge_cents")
    }

    /**
     * The trimmed reason is used for both the length check and the body. The key must be 16 to 100
     * characters from letters, digits, '_' and '-'.
     */
    private fun common(details: JSONObject, reason: String, key: String): JSONObject {
        requireAvailable(details)
        require(reason.trim().length in 2..500) { "操作原因需2至500个字符。" }
        require(requestKey.matches(key)) { "原请求身份无效，不能提交。" }
        return json(
            "phone" to details.str("phone"),
            "billing_confirmed" to true,
            "request_key" to key,
            "reason" to reason.trim()
        )
    }

    /**
     * The expected price is the refund recharge amount, not a quote.
     */
    fun restore(details: JSONObject, reason: String, key: String) =
        common(details, reason, key).apply {
            put("expected_price_cents", refundCents(details))
        }

    fun purchase(
        policy: JSONObject,
        details: JSONObject,
        grade: String,
        days: String,
        reason: String,
        key: String
    ): JSONObject {
        // This runs before common so a record with refunded packages gets this message instead of
        // being priced as a new purchase. The previous grade's package days go to the quote as the
        // minimum.
        require(details.opt("has_refunded_packages") == false) {
            "该档案有已退款套餐，须先按原退款金额扣回；不能新开退款期限。"
        }
        val result = common(details, reason, key)
        val quote = BillingUi.quote(policy, grade, days, minimumDays(details, grade))
        return result.put("student_grade", quote.grade)
            .put("valid_days", quote.days)
            .put("expected_price_cents", quote.priceCents)
    }

    /**
     * Wraps the new write in the same shape as a stored pending record so validatePending checks
     * it. If an older record exists, its retained identity must serialize to the same string.
     */
    fun validateReserved(
        old: JSONObject?,
        owner: String,
        path: String,
        method: String,
        payload: JSONObject,
        key: String,
        identity: JSONObject
    ) {
        TeacherWriteIntent.validate(old, owner, path, method, payload, key)
        validatePending(
            json(
                "owner" to owner,
                "path" to path,
                "method" to method,
                "payload" to payload,
                "key" to key,
                "retained_identity" to identity
            ),
            owner
        )
        require(old == null || old.obj("retained_identity").toString() == identity.toString()) {
            "待确认操作的原学生身份不能更改，请先核对原请求。"
        }
    }

    /**
     * A path that is not a return path throws IllegalStateException. The other mismatches throw
     * IllegalArgumentException.
     */
    fun validatePending(pending: JSONObject, owner: String) {
        val studentId = checkNotNull(returningId(pending.str("path"))) {
            "原恢复请求路径无效，保留原请求。"
        }
        val key = pending.str("key")
        val body = pending.obj("payload")
        val retained = pending.obj("retained_identity")
        require(
            owner.isNotBlank() &&
                pending.str("owner") == owner &&
                pending.str("method") == "POST" &&
                requestKey.matches(key) &&
                body.str("request_key") == key &&
                retained.str("student_id") == id(studentId) &&
                retained.has("student_no") &&
                TeacherAccountUi.validPhone(retained.str("phone")) &&
                body.str("phone") == retained.str("phone") &&
                body.opt("billing_confirmed") == true &&
                body.str("reason").trim().length in 2..500
        ) { "原恢复请求身份或金额确认不一致，保留原请求，请使用原老师账号核对。" }
        // Called only for its check; the amount is not used here.
        cents(body, "expected_price_cents")
        // The body must not set ownership, class or expiry fields.
        require(
            listOf(
                "teacher_id",
                "campus_id",
                "created_by_id",
                "student_id",
                "expires_at",
                "study_class_id"
            ).none(body::has)
        ) { "不能更改原学生负责关系或到期日期。" }
        // A restore must not carry a grade or days, while a purchase must carry both, with days in
        // 1..360.
        if (action(pending.str("path")) == "restore") {
            require(!body.has("student_grade") && !body.has("valid_days")) {
                "原退款恢复不能替换年级套餐。"
            }
            return
        }
        val days = body.opt("valid_days")
        require(
            body.str("student_grade").isNotBlank() &&
                (days is Int || days is Long) &&
                (days as Number).toLong() in 1..360L
        ) { "原购买套餐不完整，保留原请求。" }
    }

    /**
     * Re-validates using the pending record's own owner. After that check the path is known to
     * match, so the '!!' below cannot fail.
     */
    fun confirmedReceipt(pending: JSONObject, result: JSONObject): String {
        validatePending(pending, pending.str("owner"))
        val receipt = result.obj("data").obj("receipt")
        val studentId = returningId(pending.str("path"))!!
        // The charge must equal the expected price exactly; for example, an expected 5000 and a
        // charged 4999 fails.
        require(
            receipt.str("student_id") == studentId &&
                receipt.opt("retained_student_identity") == true &&
                cents(receipt, "charge_cents") ==
                cents(pending.obj("payload"), "expected_price_cents")
        ) { "服务器尚未确认原学生及实际扣款，保留原请求，请重试核对。" }
        // For a restore, the receipt must say explicitly that the refund deadline was not
        // reopened.
        require(
            action(pending.str("path")) != "restore" ||
                receipt.opt("refund_deadline_reopened") == false
        ) { "原退款期限确认缺失，保留原请求，请重试核对。" }
        return studentId
    }

    fun requireRetainedStudent(pending: JSONObject, student: JSONObject) {
        val retained = pending.obj("retained_identity")
        require(
            student.str("id") == retained.str("student_id") &&
                student.has("student_no") &&
                student.str("student_no") == retained.str("student_no") &&
                student.str("status") in listOf(
                    "active",
                    "frozen",
                    "disabled",
                    "expired",
                    "archived"
                )
        ) { "原学号核对未通过，保留原请求，不要重新创建学生。" }
        // The phone is compared only while the student is active; other listed statuses pass on id
        // and student_no alone.
        require(
            student.str("status") != "active" ||
                student.str("phone") == retained.str("phone")
        ) { "原手机号核对未通过，保留原请求，请刷新核对。" }
    }

    /**
     * Returns the id only after the server reports that same student as archived.
     */
    fun confirmedWithdrawal(path: String, result: JSONObject): String {
        val studentId = checkNotNull(withdrawingId(path)) { "退课请求身份无效。" }
        val data = result.obj("data")
        require(
            data.str("id") == studentId && data.str("status") == "archived"
        ) { "服务器尚未确认该学生退课，保留原请求，请重试核对。" }
        return studentId
    }
}
