/*
 * Checks teacher billing policy, prices a grade package, and verifies a stored pending paid
 * request against the server's result before that result counts as confirmed. quote turns a day
 * count into cents using the policy's grades table. paidAction maps a request path to create,
 * renew or purchase, and validatePaidPending rechecks the stored request's owner, key, grade, days
 * and expected price. confirmedPaidStudent then matches the server receipt against that request,
 * while legacyCreateReceiptPath and withLegacyCreateReceipt locate and merge a receipt for a
 * create result that lacks one. Each failure throws with a message telling the user to keep the
 * original request.
 */
package com.selvero.manfen.teacher

import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

object BillingUi {
    /**
     * Group 1 is the student id and group 2 picks the action; for example
     * "teacher/students/42/renew" gives id 42 and "renew".
     */
    private val paidStudentPath = Regex("^teacher/students/([1-9][0-9]*)/(grade-purchases|renew)$")
    private val commandKey = Regex("^[A-Za-z0-9_-]{16,100}$")
    private val accountId = Regex("^[A-Za-z0-9]{26}$")
    private val studentNumber = Regex("^MF[0-9]{3,}$")

    fun requirePolicy(policy: JSONObject) {
        // Rejects the policy unless version is 2, classes_enabled is explicitly false, and both
        // grade flags are true; a missing classes_enabled defaults to true and fails.
        if (policy.optInt("version") != 2 || policy.optBoolean("classes_enabled", true) ||
            !policy.optBoolean("multiple_grade_purchases") || !policy.optBoolean("separate_grade_expiry")) {
            throw IllegalArgumentException("收费规则尚未准备好，请刷新；不要使用旧规则创建学生。")
        }
    }

    fun quote(policy: JSONObject, grade: String, input: String, minimumDays: Int = 1): BillingQuote {
        requirePolicy(policy)
        val grades = obj(policy, "grades").optJSONObject(grade) ?: throw IllegalArgumentException("请先选择学生年级。")
        // The pattern admits 1 to 999 and forbids leading zeros, so the range check below still
        // narrows it to 360.
        if (!Regex("^[1-9][0-9]{0,2}$").matches(input)) throw IllegalArgumentException("有效天数必须是 1 至 360 的整数。")
        val days = input.toInt()
        if (days !in 1..360) throw IllegalArgumentException("有效天数必须是 1 至 360 的整数。")
        if (days < minimumDays) throw IllegalArgumentException("续费不能缩短原套餐，请选择至少 $minimumDays 天。")
        // Only 180 and 360 read a fixed price keyed by the day string; any other count multiplies
        // custom_per_day, so 30 days at 500 per day gives 15000 cents, and a null custom_per_day
        // means custom packages are not offered.
        val preset = days == 180 || days == 360
        val total = if (preset) grades.optLong(days.toString(), -1)
        else if (!grades.isNull("custom_per_day")) grades.optLong("custom_per_day", -1) * days
        else throw IllegalArgumentException("雅思仅支持 180 天或 360 天，不支持自定义。")
        // A missing price reads as -1, and a missing per-day rate gives a negative product, so
        // either falls outside this range and is reported as an incomplete policy.
        if (total !in 1_000..1_000_000_000_000) throw IllegalArgumentException("收费规则不完整，请刷新后重试。")
        return BillingQuote(grade, days, total, preset)
    }

    /**
     * For example -12345 gives "-¥123.45" and 5 gives "¥0.05".
     */
    fun money(cents: Long): String = "${if (cents < 0) "-" else ""}¥${abs(cents) / 100}.${(abs(cents) % 100).toString().padStart(2, '0')}"
    /**
     * Takes basis points, so 1250 gives "12.50%".
     */
    fun percentage(bps: Int): String = String.format(Locale.CHINA, "%.2f%%", bps / 100.0)
    fun gradeLabel(policy: JSONObject, grade: String): String = str(obj(obj(policy, "grades"), grade), "label", grade)
    /**
     * A blank owner never matches, so a request with no recorded owner cannot be resumed.
     */
    fun pendingMatches(pending: JSONObject?, owner: String): Boolean = pending?.let { owner.isNotBlank() && str(it, "owner") == owner } == true

    fun paidAction(path: String): String? {
        if (path == "teacher/students") return "create"
        val match = paidStudentPath.matchEntire(path) ?: return null
        // The pattern already forbids zero; this also rejects ids too large for a Long.
        if (match.groupValues[1].toLongOrNull()?.takeIf { it > 0 } == null) return null
        return if (match.groupValues[2] == "renew") "renew" else "purchase"
    }

    private fun integer(data: JSONObject, field: String, minimum: Long): Long {
        val value = data.opt(field)
        // Only integer JSON values pass; a double or a string amount, even a whole one, is treated
        // as not yet confirmed by the server.
        if (value !is Int && value !is Long) throw IllegalArgumentException("服务器尚未确认实际整数金额，保留原请求，请重试核对。")
        return (value as Number).toLong().takeIf { it >= minimum }
            ?: throw IllegalArgumentException("服务器返回金额无效，保留原请求，请重试核对。")
    }

    fun validatePaidPending(pending: JSONObject, owner: String): String {
        val action = paidAction(str(pending, "path")) ?: throw IllegalStateException("原扣款请求路径无效，保留原请求。")
        val payload = obj(pending, "payload")
        val key = str(pending, "key")
        val grade = str(payload, "student_grade")
        val days = str(payload, "valid_days")
        // The payload must repeat the pending entry's key as request_key, and billing_confirmed
        // must be the boolean true.
        if (!pendingMatches(pending, owner) || str(pending, "method") != "POST" || !commandKey.matches(key) ||
            str(payload, "request_key") != key || payload.opt("billing_confirmed") != true ||
            grade !in listOf("3", "4", "5", "6", "7", "8", "9", "high", "ielts") ||
            !Regex("^[1-9][0-9]{0,2}$").matches(days) || days.toInt() !in 1..360
        ) throw IllegalArgumentException("原扣款身份或套餐确认不一致，保留原请求，请使用原老师账号核对。")
        if (integer(payload, "expected_price_cents", 1) > 1_000_000_000_000)
            throw IllegalArgumentException("原扣款金额无效，保留原请求。")
        if (action == "create" && !TeacherAccountUi.validPhone(str(payload, "phone")))
            throw IllegalArgumentException("原创建手机号无效，保留原请求，请核对。")
        return action
    }

    fun legacyCreateReceiptPath(pending: JSONObject, result: JSONObject): String? {
        if (validatePaidPending(pending, str(pending, "owner")) != "create") return null
        val data = result.optJSONObject("data") ?: throw IllegalStateException("原创建结果不完整，保留原请求，请核对。")
        // A result that already has billing_receipt needs no lookup, so null means there is
        // nothing to fetch.
        if (data.has("billing_receipt")) return null
        val id = str(data, "id")
        if (id.matches(Regex("^[1-9][0-9]*$")) && id.toLongOrNull()?.let { it > 0 } == true)
            return "teacher/billing-commands/${str(pending, "key")}/create-receipt"
        throw IllegalArgumentException("原创建结果缺少有效学生身份，保留原请求，不要重新创建。")
    }

    fun withLegacyCreateReceipt(pending: JSONObject, result: JSONObject, acknowledgment: JSONObject): JSONObject {
        // Reruns the full pending check and the missing-receipt check before the acknowledgment is
        // trusted.
        require(legacyCreateReceiptPath(pending, result) != null) { "原创建结果不能替换回执，保留原请求。" }
        val data = acknowledgment.optJSONObject("data") ?: throw IllegalStateException("原扣款回执查询未确认，保留原请求。")
        val receipt = data.optJSONObject("billing_receipt") ?: throw IllegalStateException("原扣款回执缺失，保留原请求。")
        require(str(data, "request_key") == str(pending, "key") && str(data, "operation") == "student_create" &&
            str(receipt, "student_id") == str(obj(result, "data"), "id")) { "原请求或创建学生的扣款回执不一致，保留原请求。" }
        // Works on a copy made by a string round trip, so the caller's result is left unchanged;
        // confirmedPaidStudent then checks the merged copy and throws if it fails.
        return JSONObject(result.toString()).apply {
            obj(this, "data").put("billing_receipt", JSONObject(receipt.toString()))
            confirmedPaidStudent(pending, this)
        }
    }

    fun confirmedPaidStudent(pending: JSONObject, result: JSONObject): String {
        val action = validatePaidPending(pending, str(pending, "owner"))
        val payload = obj(pending, "payload")
        val data = obj(result, "data")
        // Create results keep the receipt under billing_receipt, while renew and purchase results
        // keep it under receipt.
        val receipt = obj(data, if (action == "create") "billing_receipt" else "receipt")
        val studentId = str(receipt, "student_id")
        // The charged amount must equal the price the teacher confirmed, exactly.
        if (!studentId.matches(Regex("^[1-9][0-9]*$")) || studentId.toLongOrNull()?.let { it > 0 } != true ||
            !accountId.matches(str(receipt, "billing_account_id")) ||
            integer(receipt, "charge_cents", 1) != integer(payload, "expected_price_cents", 1)
        ) throw IllegalArgumentException("服务器尚未确认原学生及实际扣款，保留原请求，请重试核对。")
        // Throws unless the balance is a non-negative integer.
        integer(receipt, "balance_cents", 0)
        if (action == "create") {
            if (str(data, "id") != studentId || !studentNumber.matches(str(data, "student_no")) ||
                str(data, "phone") != str(payload, "phone")
            ) throw IllegalArgumentException("新学生身份或原手机号核对未通过，保留原请求，不要重新创建学生。")
            // Exactly one grade account must carry the billed account id, and its grade must match
            // the requested one.
            val accounts = rows(data, "grade_accounts").filter { str(it, "id") == str(receipt, "billing_account_id") }
            if (accounts.size != 1 || str(accounts.single(), "grade") != str(payload, "student_grade"))
                throw IllegalArgumentException("原创建年级与扣款账户核对未通过，保留原请求。")
        } else {
            // validatePaidPending has already matched this path, so the match exists; the receipt
            // must name the student id taken from the path.
            val expectedId = paidStudentPath.matchEntire(str(pending, "path"))!!.groupValues[1]
            if (studentId != expectedId || str(receipt, "student_grade") != str(payload, "student_grade"))
                throw IllegalArgumentException("原扣款学生或年级核对未通过，保留原请求，请重试核对。")
        }
        return studentId
    }
}
