/*
 * Builds the teacher app's root layout and the small building blocks every screen uses. TeacherApp
 * draws a top bar, error and notice messages, a panel for an unconfirmed write, the main content
 * and a bottom tab bar, all driven by the shared view model. The main content is chosen in order:
 * sign-in when logged out, the open EditForm when there is one, otherwise the screen for
 * vm.page.kind. FormEditor keeps typed values per form, passes each field to FieldInput, shows a
 * live price for paid forms and sends the values through vm.submit, asking first when the form is
 * a governance form.
 */
package com.selvero.manfen.teacher

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDate
import org.json.JSONObject

/**
 * Labels in index order; a tab is selected when vm.tab equals its index, and tapping calls
 * switchTab with that index.
 */
private val tabs = listOf("钱包", "学生", "报表", "我的", "教学")

/**
 * Maps page.kind to the top-bar title; a kind not listed here shows an empty title.
 */
private val titles = mapOf(
    "students" to "学生", "student" to "学生档案", "wallet" to "钱包", "reports" to "报表", "report" to "学习报告",
    "student-records" to "学习记录", "record-detail" to "记录详情", "courses" to "课程选择", "teaching" to "教学",
    "teaching-detail" to "教学详情", "student-return-lookup" to "退课学生", "student-return" to "恢复原档案", "profile" to "我的",
)

@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    // Takes the theme's medium shape and surface colour, so the theme decides the corners and
    // background.
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
fun PairRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        // The value takes all remaining width, so a long value wraps next to its label.
        Text(value, Modifier.weight(1f), fontSize = 14.sp)
    }
}

@Composable
fun Heading(title: String, subtitle: String = "") {
    Text(title, fontSize = 22.sp, fontWeight = FontWeight.Medium)
    // A blank subtitle draws nothing.
    if (subtitle.isNotBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

@Composable
fun Input(label: String, value: String, onValueChange: (String) -> Unit, tag: String, type: String = "text", enabled: Boolean = true) {
    // Any type not listed gets the text keyboard.
    val keyboard = when (type) {
        "phone" -> KeyboardType.Phone
        "number" -> KeyboardType.Number
        "password" -> KeyboardType.Password
        else -> KeyboardType.Text
    }
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth().testTag(tag), enabled,
        label = { Text(label) },
        visualTransformation = if (type == "password") PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = type != "multiline",
        minLines = if (type == "multiline") 3 else 1,
    )
}

/** The fourth argument marks a secondary action, drawn outlined. */
@Composable
fun Action(label: String, onClick: () -> Unit, enabled: Boolean = true, secondary: Boolean = false) {
    if (secondary) OutlinedButton(onClick, Modifier.fillMaxWidth(), enabled) { Text(label) }
    else Button(onClick, Modifier.fillMaxWidth(), enabled) { Text(label) }
}

/** Offered while the list holds fewer rows than the server counts. */
@Composable
fun LoadMore(vm: TeacherViewModel) {
    // A missing total reads as 0, so the button never appears for a response without one.
    if (rows(vm.data, "items").size < vm.data.optInt("total")) Action("加载更多", vm::loadMore, !vm.busy, true)
}

@Composable
fun TeacherApp(vm: TeacherViewModel = viewModel()) {
    // The scroll state is provided below through LocalTeacherReportScroll, so report content can
    // work with the same scroll as the page.
    val scroll = rememberScrollState()
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.safeDrawingPadding()) {
            if (vm.loggedIn) Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                brandLogo()
                Text(titles[vm.page.kind].orEmpty(), Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Medium)
                // Back is hidden when there is nothing to go back to and disabled during a forced
                // password change.
                if (vm.canBack) TextButton(vm::back, enabled = !vm.busy && !vm.forcedPassword, content = backLabel)
                // Refresh is disabled while a form is open.
                TextButton(vm::refresh, enabled = !vm.busy && vm.form == null, content = refreshLabel)
            }
            Column(
                Modifier.weight(1f).verticalScroll(scroll).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Both messages share dismissMessage; a blank message draws nothing.
                Message(vm.error, MaterialTheme.colorScheme.error, vm::dismissMessage)
                Message(vm.notice, MaterialTheme.colorScheme.primary, vm::dismissMessage)
                // The pending-write panel sits above every page and form, and only while logged
                // in.
                if (vm.loggedIn && vm.hasPendingWrite) Panel {
                    Text("有一笔操作已提交但尚未确认结果。请先重试核对，不要重新创建。", fontSize = 14.sp)
                    Button(vm::retryPending, Modifier.fillMaxWidth(), !vm.busy, content = retryAndCheckLabel)
                }
                CompositionLocalProvider(LocalTeacherReportScroll provides scroll) {
                    val form = vm.form
                    // The order matters: logging out shows sign-in even if a form is still set,
                    // and an open form hides the page beneath it.
                    when {
                        !vm.loggedIn -> SignIn(vm)
                        form != null -> FormEditor(vm, form)
                        else -> PageContent(vm)
                    }
                }
            }
            // The tab bar is hidden during a forced password change; together with the disabled
            // back button, tabs and back are both unavailable then.
            if (vm.loggedIn && !vm.forcedPassword) NavigationBar {
                tabs.forEachIndexed { index, label ->
                    NavigationBarItem(vm.tab == index, { vm.switchTab(index) }, {}, Modifier.testTag("tab-$index"), !vm.busy, { Text(label) })
                }
            }
        }
    }
}

@Composable
private fun Message(text: String, color: androidx.compose.ui.graphics.Color, dismiss: () -> Unit) {
    if (text.isBlank()) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = color, fontSize = 14.sp)
        TextButton(dismiss) { Text("知道了") }
    }
}

@Composable
private fun PageContent(vm: TeacherViewModel) {
    // A page kind not listed here draws nothing in the content area.
    when (vm.page.kind) {
        "students" -> StudentsScreen(vm)
        "student" -> StudentScreen(vm)
        "wallet" -> WalletScreen(vm)
        "reports" -> ReportsScreen(vm)
        "report" -> ReportScreen(vm)
        "student-records" -> StudentRecordsScreen(vm)
        "record-detail" -> StudentRecordDetailScreen(vm)
        "courses" -> CoursesScreen(vm)
        "teaching" -> TeachingScreen(vm)
        "teaching-detail" -> TeachingDetailScreen(vm)
        "student-return-lookup" -> StudentReturnLookupScreen(vm)
        "student-return" -> StudentReturnScreen(vm)
        "profile" -> ProfileScreen(vm)
    }
}

@Composable
private fun SignIn(vm: TeacherViewModel) {
    // rememberSaveable keeps the typed account, password and acceptance across recreation of the
    // screen.
    var account by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var accepted by rememberSaveable { mutableStateOf(false) }
    var folded by rememberSaveable { mutableStateOf(false) }
    brandLogo()
    Heading("满分老师", "使用老师账号登录")
    Input("老师登录手机号", account, { account = it }, "login-phone", "phone", !vm.busy)
    Input("密码", password, { password = it }, "login-password", "password", !vm.busy)
    val policy = vm.policy
    // Until the policy has loaded, only a button to load it is shown; after loading its text
    // appears in a panel that can be folded.
    if (policy.length() == 0) Action("加载老师责任承诺", vm::loadPolicy, !vm.busy, true)
    else Panel {
        Text(str(policy, "title", "老师责任承诺"), fontWeight = FontWeight.Medium)
        if (!folded) Text(str(policy, "content"), fontSize = 14.sp)
        Row {
            if (folded) TextButton({ folded = false }) { Text("展开") }
            else TextButton({ folded = true }, content = collapseLabel)
            // Marking as read also folds the text; the button then stays disabled, so acceptance
            // cannot be undone on this screen.
            TextButton({ accepted = true; folded = true }, enabled = !accepted, content = haveReadLabel)
        }
        if (accepted) Text("已确认老师责任承诺", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
    }
    // The acceptance flag is passed to login rather than disabling the button, so login handles
    // the unaccepted case.
    Action("登录", { vm.login(account, password, accepted) }, !vm.busy)
}

/** Options are written as value:label pairs separated by commas. */
private fun options(field: Field) =
    field.options.split(',').filter { it.isNotBlank() }.map { it.substringBefore(':') to it.substringAfter(':') }

@Composable
private fun FormEditor(vm: TeacherViewModel, form: EditForm) {
    // Keyed on the form, so a new form starts from its own field values and closes any open
    // confirmation.
    val values = remember(form) { mutableStateMapOf<String, String>().apply { form.fields.forEach { put(it.key, it.value) } } }
    var confirm by remember(form) { mutableStateOf(false) }
    Heading(form.title, form.note)
    // On a paid form a change of grade or days clears the tick, so the price sent is one the teacher confirmed.
    form.fields.forEach { field ->
        FieldInput(field, values[field.key].orEmpty(), {
            values[field.key] = it
            // Writing "false" unticks billing_confirmed, so the teacher must tick it again after
            // changing grade or days.
            if (form.billingAction.isNotEmpty() && field.key in listOf("student_grade", "valid_days")) values["billing_confirmed"] = "false"
        }, !vm.busy)
    }
    // A paid form shows the live quote, which goes out with the form.
    val quote = if (form.billingAction.isEmpty()) null else runCatching {
        // The minimum comes from the form's extra data, 1 when absent; runCatching keeps a failing
        // quote from stopping the screen, and its message is shown where the price would be.
        BillingUi.quote(vm.billingPolicy, values["student_grade"].orEmpty(), values["valid_days"].orEmpty(), form.extra.optInt("minimum_days", 1))
    }
    quote?.let { result ->
        Panel {
            // On failure the exception message is shown, or nothing when it has none.
            PairRow("本次实际扣款", result.getOrNull()?.let { BillingUi.money(it.priceCents) } ?: result.exceptionOrNull()?.message.orEmpty())
            // The refund text follows quote.refundable: packages with a refund note, other day
            // counts with a no-refund note.
            result.getOrNull()?.let { Text(if (it.refundable) "扣款成功后24小时内可按实际金额全额退款。" else "自定义天数按天扣款，不退款。", fontSize = 13.sp) }
        }
    }
    // Every value is sent as a string, including "true" or "false" from checkboxes;
    // expected_price_cents is added only when the quote succeeded.
    val send = {
        val body = JSONObject(values.toMap())
        quote?.getOrNull()?.let { body.put("expected_price_cents", it.priceCents) }
        vm.submit(body)
    }
    // Governance forms ask for confirmation in a dialog before sending; others send at once.
    Action("提交", { if (form.governance) confirm = true else send() }, !vm.busy)
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { TextButton({ confirm = false; send() }, enabled = !vm.busy, content = readAndSubmitLabel) },
        dismissButton = { TextButton({ confirm = false }, content = cancelSubmitLabel) },
        title = { Text(form.title) },
        text = { Text(form.note.ifBlank { "提交前请核对填写内容。" }) },
    )
}

@Composable
private fun FieldInput(field: Field, value: String, change: (String) -> Unit, enabled: Boolean) {
    val context = LocalContext.current
    when {
        // Options take precedence over the type, so a field with options is always shown as chips;
        // choosing a chip stores its value part.
        options(field).isNotEmpty() -> {
            Text(field.label, fontSize = 14.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                options(field).forEach { (option, label) ->
                    FilterChip(value == option, { change(option) }, { Text(label) }, Modifier.testTag("${field.key}-$option"), enabled)
                }
            }
        }
        field.type == "checkbox" -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Stored as "true" or "false"; any other value shows an unticked box.
            Checkbox(value == "true", { change(it.toString()) }, Modifier.testTag(field.key), enabled)
            Text(field.label, fontSize = 14.sp)
        }
        field.type == "date" -> Panel {
            PairRow(field.label, value.ifBlank { "未选择" })
            Row {
                TextButton({
                    // A blank or unparsable value opens the picker at today's date.
                    val day = runCatching { LocalDate.parse(value) }.getOrDefault(LocalDate.now())
                    // The platform picker counts months from 0 while LocalDate counts from 1,
                    // hence the +1 and -1; choosing March gives m = 2 and LocalDate month 3,
                    // stored as ISO year-month-day text.
                    DatePickerDialog(context, { _, y, m, d -> change(LocalDate.of(y, m + 1, d).toString()) }, day.year, day.monthValue - 1, day.dayOfMonth).show()
                }, enabled = enabled, content = chooseDateLabel)
                // Clearing stores an empty string, which the row above shows as "未选择".
                TextButton({ change("") }, enabled = enabled, content = clearDateLabel)
            }
        }
        else -> Input(field.label, value, change, field.key, field.type, enabled)
    }
}
