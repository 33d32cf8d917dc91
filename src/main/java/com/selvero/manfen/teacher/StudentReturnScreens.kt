/*
 * Two Compose screens let a teacher find and restore a withdrawn student. The lookup screen sends
 * the entered phone through vm.lookupWithdrawnStudents and lists matching records from vm.data.
 * Each record opens a "student-return" page keyed by the student's id. The detail screen reads the
 * student and policy objects from vm.data and shows one of two payment paths: re-deducting the
 * original refund, or buying a grade package priced by BillingUi.quote. A confirmation dialog then
 * passes the chosen grade, days and reason to vm.returnWithdrawnStudent.
 */
package com.selvero.manfen.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun StudentReturnLookupScreen(vm: TeacherViewModel) {
    Heading("退课学生重新购买", "仅查找本人负责的原档案；原手机号未被占用时才允许恢复，原学号和学习记录保留。")
    Input("原学生手机号", vm.returnLookupPhone, { vm.returnLookupPhone = it }, "return-phone", "phone", !vm.busy)
    Action("查找原学生档案", vm::lookupWithdrawnStudents, !vm.busy, true)
    // Results show only while the last submitted phone equals the trimmed current input, so
    // editing the field hides results from an earlier lookup.
    if (vm.returnLookupSubmittedPhone.isNotBlank() && vm.returnLookupSubmittedPhone == vm.returnLookupPhone.trim()) {
        val items = rows(vm.data, "items")
        // The empty message needs no pending request and no error, so it neither flashes during
        // loading nor hides a failure.
        if (items.isEmpty() && !vm.busy && vm.error.isEmpty()) Panel { Text("没有可重新购买的原学生档案") }
        items.forEach { student ->
            Panel {
                Text(str(student, "name"), fontSize = 18.sp, fontWeight = FontWeight.Medium)
                PairRow("原学号", str(student, "student_no", "未记录"))
                PairRow("原手机号", str(student, "phone"))
                Text(
                    if (student.optBoolean("phone_available")) "原手机号当前可恢复，提交时服务器还会再次核对。"
                    else "原手机号已被占用或不可用，不能恢复；原学习记录保留。",
                    fontSize = 13.sp
                )
                // The detail page is keyed by the student's id and is rendered by
                // StudentReturnScreen from the data loaded for it.
                Action("查看原档案及恢复规则", { vm.open(Page("student-return", str(student, "id"))) }, !vm.busy, true)
            }
        }
    }
}

@Composable
fun StudentReturnScreen(vm: TeacherViewModel) {
    val student = obj(vm.data, "student"); val policy = obj(vm.data, "policy")
    // Nothing renders while the student object has no fields, for example before its data has
    // loaded.
    if (student.length() == 0) return
    val available = student.optBoolean("phone_available"); val refunded = student.optBoolean("has_refunded_packages")
    // Grade and days are saved per page id, so opening another student's page resets them while
    // configuration changes keep them.
    val grade = rememberSaveable(vm.page.id) { mutableStateOf("") }
    val days = rememberSaveable(vm.page.id) { mutableStateOf("") }
    // Keying the reason on refunded as well switches the default text when that flag changes.
    val reason = rememberSaveable(vm.page.id, refunded) { mutableStateOf(if (refunded) "退课学生原退款套餐重新扣回并恢复" else "退课学生重新购买年级套餐并恢复原学习记录") }
    // Keying on vm.data closes the dialog whenever the data reloads, so the amounts must be
    // confirmed again against the new data.
    val confirm = remember(vm.data) { mutableStateOf(false) }
    // 361 keeps both fixed-length packages disabled when the minimum cannot be determined.
    val minimum = runCatching { StudentReturnUi.minimumDays(student, grade.value) }.getOrDefault(361)
    // Only one amount is computed, chosen by refunded. A failed calculation, such as blank or
    // invalid days, yields null, and that disables the submit button.
    val quote = if (!refunded) runCatching { BillingUi.quote(policy, grade.value, days.value, minimum) }.getOrNull() else null
    val refund = if (refunded) runCatching { StudentReturnUi.refundCents(student) }.getOrNull() else null
    Heading("恢复原学生档案", "不能创建替代账号；恢复后继续使用原学号、密码和学习记录。")
    Panel {
        Text(str(student, "name"), fontSize = 20.sp, fontWeight = FontWeight.Medium)
        PairRow("原学号", str(student, "student_no", "未记录"))
        PairRow("原手机号", str(student, "phone"))
        // The null check separates a balance that has not loaded from a real zero balance.
        PairRow("老师余额", if (policy.isNull("balance_cents")) "尚未加载，请刷新" else BillingUi.money(policy.optLong("balance_cents")))
        rows(student, "grade_accounts").forEach { account ->
            PairRow("原${str(account, "label")}套餐", "${account.optInt("package_days")}天 · ${if (account.isNull("expires_at")) "已退款，待重新扣回" else "${TeachingUi.time(str(account, "expires_at"))} 到期"}")
        }
    }
    // An unavailable phone leaves only a refresh action, and the early return means no payment or
    // submit controls appear.
    if (!available) {
        Panel { Text("原手机号已被占用或不可用，不能恢复。原学习记录仍会保留，请教务协调后再处理。") }
        Action("刷新手机号可用状态", vm::refresh, !vm.busy, true)
        return
    }
    if (refunded) {
        Panel {
            Text("按原退款金额重新扣回", fontWeight = FontWeight.Medium)
            PairRow("本次实际扣回", refund?.let(BillingUi::money) ?: "金额未确认，请刷新")
            Text("所有尚未重新扣回的退款套餐分别重新计算有效期；未退款的原套餐不变。原退款期限不重新开启，不能用新订单替换退款套餐。", fontSize = 14.sp)
        }
    } else {
        Text("先选择年级，再选择有效期", fontWeight = FontWeight.Medium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            obj(policy, "grades").keys().asSequence().forEach { key ->
                FilterChip(grade.value == key, { grade.value = key; days.value = "" }, { Text(BillingUi.gradeLabel(policy, key)) }, Modifier.testTag("return-grade-$key"), enabled = !vm.busy)
            }
        }
        // Prices appear only after a grade is chosen, because the initial empty key finds no grade
        // object.
        obj(policy, "grades").optJSONObject(grade.value)?.let { prices ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(180, 360).forEach { value ->
                    FilterChip(days.value == "$value", { days.value = "$value" }, { Text("$value 天 · ${BillingUi.money(prices.optLong("$value"))}") }, Modifier.testTag("return-days-$value"), enabled = !vm.busy && value >= minimum)
                }
            }
            // Custom days are offered only when the grade's custom_per_day is not null.
            if (!prices.isNull("custom_per_day")) Input("自定义天数（$minimum–360，10元/天）", days.value, { days.value = it }, "return-custom-days", "number", !vm.busy)
            else Text("雅思只支持180天或360天。", fontSize = 14.sp)
            if (minimum > 1) Text("原同年级为 $minimum 天套餐，不允许缩短为更短套餐或自定义天数。", fontSize = 13.sp)
        }
        quote?.let { currentQuote ->
            Panel { PairRow("本次实际扣款", BillingUi.money(currentQuote.priceCents)); Text(if (currentQuote.refundable) "该次新购买扣款成功后24小时内退课可按实际金额全额退款。" else "自定义按10元/天扣款，不退款。", fontSize = 14.sp) }
        }
        Text("同一年级未到期从原到期日顺延，已到期从扣款成功时起算；其他年级不变。新年级课程仍由老师逐个选择。", fontSize = 14.sp)
    }
    Input("操作原因", reason.value, { reason.value = it }, "return-reason", enabled = !vm.busy)
    val label = if (refunded) "核对扣回并恢复原套餐" else "核对扣款并恢复原档案"
    // Submit needs a trimmed reason of 2 to 500 characters, no pending write, and a computed
    // amount for the active path.
    Action(label, { confirm.value = true }, !vm.busy && !vm.hasPendingWrite && reason.value.trim().length in 2..500 && if (refunded) refund != null else quote != null)
    if (confirm.value) AlertDialog(
        onDismissRequest = { confirm.value = false },
        confirmButton = {
            TextButton({
                confirm.value = false
                // The dialog closes before the request is sent. On the refunded path no grade
                // chips are shown, so grade and days keep whatever values they already held.
                vm.returnWithdrawnStudent(grade.value, days.value, reason.value)
            }, Modifier.testTag("return-billing-confirm"), enabled = !vm.busy && !vm.hasPendingWrite) { Text("确认提交并扣款") }
        },
        dismissButton = { TextButton({ confirm.value = false }) { Text("取消") } },
        title = { Text("确认恢复原学生档案") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PairRow("原学号", str(student, "student_no", "未记录"))
                PairRow("原手机号", str(student, "phone"))
                // Only reachable when the button above was enabled, so refund is non-null when
                // refunded and quote is non-null otherwise; the !! relies on that guard.
                PairRow("本次实际扣款", BillingUi.money(refund ?: quote!!.priceCents))
                // Grade and length appear only on the package-purchase path.
                if (!refunded) {
                    PairRow("年级", BillingUi.gradeLabel(policy, grade.value))
                    PairRow("有效期", "${days.value} 天")
                }
                Text(if (refunded) "按原退款金额重新扣回，各退款套餐重新计时，原退款期限不重新开启。" else "按所选年级套餐扣款，保留原学号及学习记录，不创建新学生。", fontSize = 14.sp)
                Text("取消不会扣款；提交后手机号仍会由服务器再次核对。", fontSize = 14.sp)
            }
        }
    )
}
