/*
 * Draws the student list and one student's file, and builds the paid forms for creating a student,
 * renewing a grade and buying another grade. paidForm returns an EditForm with grade, days and
 * confirmation fields that FormEditor prices live; grade choices are encoded as "value:label"
 * pairs joined by commas, which FormEditor's options parsing splits back into chips. The list
 * filters by the status keys above and searches through vm.search; the detail screen opens
 * courses, records, reports, teaching tasks and archiving through vm.open, vm.edit and
 * vm.editBilling.
 */
package com.selvero.manfen.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** The statuses StudentReturnUi.requireRetainedStudent accepts, in filter order. */
private val statuses = linkedMapOf("active" to "在读", "frozen" to "已冻结", "disabled" to "已停用", "expired" to "已到期", "archived" to "已退课")

/**
 * Takes the keys of the policy's grades object that pass keep and joins them as "key:label" pairs;
 * with two grades the result has the form "a:label,b:label".
 */
private fun gradeOptions(policy: JSONObject, keep: (String) -> Boolean = { true }) =
    obj(policy, "grades").keys().asSequence().filter(keep).joinToString(",") { "$it:${BillingUi.gradeLabel(policy, it)}" }

/** A paid form: the view model quotes student_grade and valid_days and sends the confirmed price. */
private fun paidForm(title: String, path: String, action: String, grades: String, grade: String = "", days: Int = 180, lead: List<Field> = emptyList()) = EditForm(
    title, path, "POST",
    lead + listOf(
        Field("student_grade", "年级", grade, options = grades),
        Field("valid_days", "有效天数（180、360 天为套餐价，其他天数按天计费）", "$days", "number"),
        Field("billing_confirmed", "已核对年级、天数和本次实际扣款", "false", "checkbox"),
    ),
    "提交后按显示的实际扣款从老师余额扣除；雅思只支持 180 天或 360 天。",
    governance = false,
    next = if (action == "create") "student" else "back",
    extra = if (action == "renew") JSONObject().put("minimum_days", days) else JSONObject(),
    billingAction = action,
)

/**
 * A null expires_at is shown as refunded; otherwise the formatted time followed by "到期".
 */
private fun expiry(account: JSONObject) = if (account.isNull("expires_at")) "已退款" else "${TeachingUi.time(str(account, "expires_at"))} 到期"

@Composable
fun StudentsScreen(vm: TeacherViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Typing only changes vm.search; the list reloads when the search button calls refresh.
        OutlinedTextField(vm.search, { vm.search = it }, Modifier.weight(1f).testTag("student-search"), !vm.busy, placeholder = studentSearchPlaceholder, singleLine = true)
        TextButton(vm::refresh, enabled = !vm.busy, content = studentSearchLabel)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        (listOf("" to "全部") + statuses.toList()).forEach { (value, label) ->
            FilterChip(vm.filter == value, { vm.filter = value; vm.refresh() }, { Text(label) }, Modifier.testTag("status-${value.ifEmpty { "all" }}"), !vm.busy)
        }
    }
    // Creation offers every grade in the policy, puts name and phone before the billing fields,
    // and defaults to 180 days.
    Action("创建学生", {
        vm.editBilling(paidForm("创建学生", "teacher/students", "create", gradeOptions(vm.billingPolicy), lead = listOf(
            Field("name", "学生姓名"), Field("phone", "学生手机号（登录账号）", type = "phone"),
        )))
    }, !vm.busy)
    Action("查找退课学生", { vm.open(Page("student-return-lookup")) }, !vm.busy, true)
    val items = rows(vm.data, "items")
    // When the response has no total, the count falls back to the number of loaded rows.
    if (vm.data.has("items")) Text("共 ${vm.data.optInt("total", items.size)} 名学生", fontSize = 13.sp)
    items.forEach { student ->
        Panel {
            TextButton({ vm.open(Page("student", str(student, "id"))) }, enabled = !vm.busy) {
                Text(str(student, "name"), fontSize = 18.sp, fontWeight = FontWeight.Medium)
            }
            // A status outside the map is shown as its raw value.
            Text("${str(student, "student_no")} · ${str(student, "phone")} · ${statuses[str(student, "status")] ?: str(student, "status")}", fontSize = 13.sp)
            rows(student, "grade_accounts").forEach { PairRow(str(it, "label"), expiry(it)) }
        }
    }
    LoadMore(vm)
}

@Composable
fun StudentScreen(vm: TeacherViewModel) {
    val student = vm.data
    // Nothing is drawn until the student has loaded.
    if (student.length() == 0) return
    val id = str(student, "id")
    val accounts = rows(student, "grade_accounts")
    Heading(str(student, "name"))
    Panel {
        PairRow("学号", str(student, "student_no"))
        PairRow("手机号", str(student, "phone"))
        PairRow("状态", statuses[str(student, "status")] ?: str(student, "status"))
    }
    accounts.forEach { account ->
        val grade = str(account, "grade")
        Panel {
            Text(str(account, "label", grade), fontWeight = FontWeight.Medium)
            PairRow("套餐", "${account.optInt("package_days")} 天")
            PairRow("有效期", expiry(account))
            Row {
                // The grade goes as owner, which CoursesScreen uses for its subtitle.
                TextButton({ vm.open(Page("courses", id, owner = grade)) }, Modifier.testTag("courses-$grade"), !vm.busy) { Text("课程选择") }
                TextButton({
                    // Renewal offers only this account's grade, already selected, and starts from
                    // its package_days (1 when missing), which paidForm also sends as minimum_days
                    // for the quote; an account with 360 days starts the form at 360.
                    vm.editBilling(paidForm("续费${str(account, "label", grade)}", "teacher/students/$id/renew", "renew",
                        "$grade:${str(account, "label", grade)}", grade, account.optInt("package_days", 1)))
                }, Modifier.testTag("renew-$grade"), !vm.busy) { Text("续费") }
            }
        }
    }
    Action("学习记录", { vm.open(Page("student-records", id)) }, !vm.busy, true)
    Action("学习报告", { vm.open(Page("report", id, owner = "students")) }, !vm.busy, true)
    // The teaching page opens on the "daily-homeworks" owner.
    Action("教学任务", { vm.open(Page("teaching", id, owner = "daily-homeworks")) }, !vm.busy, true)
    Action("购买其他年级", {
        // Only grades the student does not hold are offered; when every grade is held the options
        // string is empty and FieldInput draws the grade as a plain input instead of chips.
        val held = accounts.map { str(it, "grade") }
        vm.editBilling(paidForm("为${str(student, "name")}购买年级", "teacher/students/$id/grade-purchases", "purchase", gradeOptions(vm.billingPolicy) { it !in held }))
    }, !vm.busy)
    Action("办理退课", {
        // Archiving uses vm.edit, not editBilling, and sends a form with no fields whose note
        // explains the effect and how to restore.
        vm.edit(EditForm("为${str(student, "name")}办理退课", "teacher/students/$id/archive", "POST", emptyList(),
            "退课后学生不能继续学习，学号和学习记录保留；之后可在“查找退课学生”中按原手机号恢复。"))
    }, !vm.busy, true)
}
