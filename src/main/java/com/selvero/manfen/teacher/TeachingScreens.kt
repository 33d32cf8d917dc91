/*
 * Renders the teaching screens: a task list for one family, a create form for a daily homework or
 * exam, and a task detail view with publish, withdraw and paged completion records. Each screen
 * reads page, data and busy from TeacherViewModel. Writes go through vm.teachingWrite, and
 * failures found before sending go to vm.localError. TeachingScreen swaps in TeachingCreate while
 * its saveable creating flag is set. The family comes from page.owner, where "daily-homeworks"
 * selects the daily layout and any other value selects the exam layout.
 */
package com.selvero.manfen.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Fixed-text content slots: the ColumnScope ones fill a Panel and the RowScope ones fill a button.
 */
private val emptyCompletionText: @Composable ColumnScope.() -> Unit = {
    Text("暂无完成记录，不以打开页面或点击次数计算完成。")
}
private val dialogCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}
private val confirmLabel: @Composable RowScope.() -> Unit = {
    Text("确认")
}
private val saveDraftPreviewLabel: @Composable RowScope.() -> Unit = {
    Text("保存草稿并预览")
}
private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}
private val supplementLabel: @Composable RowScope.() -> Unit = {
    Text("补充说明（可选）")
}
private val retryLabel: @Composable RowScope.() -> Unit = {
    Text("重试并核对原操作")
}
private val emptyCategoryText: @Composable ColumnScope.() -> Unit = {
    Text("暂无该类记录")
}
private val prevPageLabel: @Composable RowScope.() -> Unit = {
    Text("上一页")
}
private val nextPageLabel: @Composable RowScope.() -> Unit = {
    Text("下一页")
}

/** The list of one family, optionally one student's; the create form is local state of this page. */
@Composable
fun TeachingScreen(vm: TeacherViewModel) {
    // The family decides which list and layout apply, and it is forwarded as owner to the detail
    // page.
    val family = vm.page.owner
    val daily = family == "daily-homeworks"
    val workspace = vm.data.obj("workspace")
    // Keyed on vm.page, so opening another family or student page starts with the list again
    // rather than the form.
    var creating by rememberSaveable(vm.page) { mutableStateOf(false) }
    // The form replaces the whole list, and the return skips everything below for this
    // composition.
    if (creating) {
        TeachingCreate(vm, family, workspace) { creating = false }
        return
    }
    // page.id is an optional student id; if no workspace student matches, the heading falls back
    // to the raw id.
    val student = workspace.rows("students").firstOrNull { it.str("id") == vm.page.id }
    Heading(TeachingUi.label(family), if (vm.page.id.isBlank()) "" else "学生：" + (student?.str("name") ?: vm.page.id))
    Choice("类别", TeachingUi.families.map { it to TeachingUi.label(it) }, family, "family", !vm.busy) {
        // Picking the current family does nothing; any other family opens a new page that keeps
        // the same student id.
        if (it != family) vm.open(Page("teaching", vm.page.id, owner = it))
    }
    // Disabled while busy or while the workspace object is empty, because the form takes its
    // grades, students and courses from it.
    Button({ creating = true }, Modifier.fillMaxWidth(), !vm.busy && workspace.length() > 0, content = if (daily) assignDailyHomeworkLabel else assignExamLabel)
    val items = vm.data.rows("items")
    // The empty message appears only once data has content, so nothing shows before the first
    // load.
    if (items.isEmpty() && vm.data.length() > 0) Panel(content = emptyCategoryText)
    items.forEach { task ->
        Panel {
            Text(task.str("title"), fontSize = 18.sp, fontWeight = FontWeight.Medium)
            PairRow("状态", TeachingUi.taskStatus(task.str("status")))
            PairRow(if (daily) "日期" else "时间", period(task, daily))
            // Passing the family as owner lets TeachingDetailScreen choose the daily or exam
            // fields.
            Action("查看详情", { vm.open(Page("teaching-detail", task.str("id"), owner = family)) }, !vm.busy, true)
        }
    }
}

/**
 * Daily tasks read start_date and end_date, while exams read starts_at and due_at; each end is
 * formatted on its own.
 */
private fun period(task: JSONObject, daily: Boolean) =
    if (daily) "${TeachingUi.dailyDate(task.str("start_date"))} 至 ${TeachingUi.dailyDate(task.str("end_date"))}"
    else "${TeachingUi.time(task.str("starts_at"))} 至 ${TeachingUi.time(task.str("due_at"))}"

@Composable
private fun Choice(label: String, options: List<Pair<String, String>>, value: String, tag: String, enabled: Boolean, change: (String) -> Unit) {
    Text(label, fontSize = 14.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected when value equals its key, and the test tag joins tag and key, e.g.
        // "grade-7". Tapping an already selected chip still calls change.
        options.forEach { (key, text) -> FilterChip(value == key, { change(key) }, { Text(text) }, Modifier.testTag("$tag-$key"), enabled) }
    }
}

/** While a write waits for confirmation, a new one would be refused, so the button offers the retry instead. */
@Composable
private fun WriteButton(vm: TeacherViewModel, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // In the retry branch the caller's content and onClick are ignored; both branches are disabled
    // while busy.
    if (vm.hasPendingWrite) Button(vm::retryPending, Modifier.fillMaxWidth(), !vm.busy, content = retryLabel)
    else Button(onClick, Modifier.fillMaxWidth(), !vm.busy, content = content)
}

@Composable
private fun TeachingCreate(vm: TeacherViewModel, family: String, workspace: JSONObject, close: () -> Unit) {
    val daily = family == "daily-homeworks"
    val enabled = !vm.busy
    // These saveable fields survive configuration changes but are dropped when the form leaves
    // composition on close, so reopening starts blank.
    var title by rememberSaveable { mutableStateOf("") }
    var grade by rememberSaveable { mutableStateOf("") }
    // On a page scoped to a student, the audience starts as one_student with that student
    // preselected; otherwise it starts by grade.
    var audience by rememberSaveable { mutableStateOf(if (vm.page.id.isBlank()) "grade" else "one_student") }
    var student by rememberSaveable { mutableStateOf(vm.page.id) }
    var courses by rememberSaveable { mutableStateOf(setOf<String>()) }
    var course by rememberSaveable { mutableStateOf("") }
    var start by rememberSaveable { mutableStateOf("") }
    var end by rememberSaveable { mutableStateOf("") }
    var newCount by rememberSaveable { mutableStateOf("") }
    var reviewCount by rememberSaveable { mutableStateOf("") }
    var duration by rememberSaveable { mutableStateOf("") }
    var counts by rememberSaveable { mutableStateOf(mapOf<String, String>()) }
    var instructions by rememberSaveable { mutableStateOf("") }
    var noteOpen by rememberSaveable { mutableStateOf(false) }
    Heading(TeachingUi.label(family), "先保存草稿，核对预览后再发布。")
    Input("名称", title, { title = it }, "task-title", enabled = enabled)
    // Changing the grade clears both course selections, because the course choices are filtered by
    // grade.
    Choice("年级", TeachingUi.grades(workspace), grade, "grade", enabled) { grade = it; courses = emptySet(); course = "" }
    Choice("布置对象", listOf("grade" to "按年级", "one_student" to "指定学生"), audience, "audience", enabled) { audience = it }
    // The picker hides for the grade audience, but the chosen student is kept and still passed to
    // the builders.
    if (audience == "one_student") Choice("学生", workspace.rows("students").map { it.str("id") to it.str("name") }, student, "student", enabled) { student = it }
    // This is empty until a grade is chosen, since only courses whose grade equals the selection
    // are listed.
    val gradeCourses = workspace.rows("courses").filter { it.str("grade") == grade }.map { it.str("id") to it.str("title") }
    if (daily) {
        Text("课程（可多选）", fontSize = 14.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            gradeCourses.forEach { (id, text) ->
                FilterChip(id in courses, { courses = if (id in courses) courses - id else courses + id }, { Text(text) }, Modifier.testTag("course-$id"), enabled)
            }
        }
        Input("开始日期（如 2026-05-01）", start, { start = it }, "start", enabled = enabled)
        Input("结束日期（最长7天）", end, { end = it }, "end", enabled = enabled)
        Input("每天新词课时数", newCount, { newCount = it }, "new-count", "number", enabled)
        Input("每天复习课时数", reviewCount, { reviewCount = it }, "review-count", "number", enabled)
    } else {
        Choice("考试课程", gradeCourses, course, "course", enabled) { course = it }
        Input("整卷时长（分钟）", duration, { duration = it }, "duration", "number", enabled)
        Input("开始时间（如 2026-05-01T08:00）", start, { start = it }, "start", enabled = enabled)
        Input("截止时间（如 2026-05-01T09:00）", end, { end = it }, "end", enabled = enabled)
        // Each question type has its own text entry in counts; types never typed into show as
        // blank.
        TeachingUi.questionTypes.forEach { (key, label) ->
            Input("${label}题数", counts[key].orEmpty(), { counts = counts + (key to it) }, "count-$key", "number", enabled)
        }
    }
    TextButton({ noteOpen = !noteOpen }, enabled = enabled, content = supplementLabel)
    if (noteOpen) Input("说明（最多2000字）", instructions, { instructions = it }, "instructions", "multiline", enabled)
    WriteButton(vm, {
        // Any exception thrown while building the payload becomes a local error with a generic
        // fallback text; exam counts left blank are dropped before building.
        runCatching {
            if (daily) TeachingUi.daily(workspace, title, grade, audience, student, courses, start, end, newCount, reviewCount, instructions)
            else TeachingUi.exam(workspace, title, grade, audience, student, course, duration, start, end, counts.filterValues { it.isNotBlank() }, instructions)
        }.fold({ vm.teachingWrite(family, it) }, { vm.localError(it.message ?: "请核对填写内容。") })
    }, saveDraftPreviewLabel)
    // close resets the caller's creating flag, which removes the form and its state.
    OutlinedButton(close, Modifier.fillMaxWidth(), enabled, content = cancelLabel)
}

@Composable
fun TeachingDetailScreen(vm: TeacherViewModel) {
    val data = vm.data
    // Nothing renders until the detail data has loaded.
    if (data.length() == 0) return
    val family = vm.page.owner
    val daily = family == "daily-homeworks"
    val status = data.str("status")
    val preview = data.obj("preview")
    // confirm holds the pending action name and its payload. Both it and the completion page are
    // keyed on data, so a reload closes the dialog and returns to page 0.
    var confirm by remember(data) { mutableStateOf<Pair<String, JSONObject>?>(null) }
    var completionPage by remember(data) { mutableIntStateOf(0) }
    Heading(data.str("title"), TeachingUi.label(family))
    Panel {
        PairRow("状态", TeachingUi.taskStatus(status))
        // The grade key differs by family: daily tasks use "grade" and exams use "teaching_grade".
        PairRow("布置对象", if (data.str("audience_mode") == "one_student") "指定学生 · 编号${data.str("target_student_id")}"
            else BillingUi.gradeLabel(vm.billingPolicy, data.str(if (daily) "grade" else "teaching_grade")) + " · 按年级")
        PairRow(if (daily) "日期" else "时间", period(data, daily))
        if (daily) {
            PairRow("每天新词课时", data.str("new_word_lessons_per_day", "0"))
            PairRow("每天复习课时", data.str("review_lessons_per_day", "0"))
            // A missing course_ids array counts as 0.
            PairRow("课程数", "${data.optJSONArray("course_ids")?.length() ?: 0}")
        } else {
            val counts = data.obj("question_type_counts")
            PairRow("整卷时长", "${data.str("duration_minutes")}分钟")
            // Only types with a positive count are listed; e.g. counts of 3 and 0 yield just the
            // first label with "3道", joined by "、".
            PairRow("题目", TeachingUi.questionTypes.filter { counts.optInt(it.key) > 0 }.map { "${it.value}${counts.optInt(it.key)}道" }.joinToString("、"))
        }
        PairRow("接收学生", data.str("recipient_count", "未记录"))
        PairRow("创建时间", TeachingUi.time(data.str("created_at")))
        // The publish time shows for every status other than draft, including withdrawn tasks.
        if (status != "draft") PairRow("发布时间", TeachingUi.time(data.str("published_at")))
        if (data.str("instructions").isNotBlank()) Text(data.str("instructions"), fontSize = 14.sp)
    }
    if (status == "draft") Panel {
        Text("发布预览", fontWeight = FontWeight.Medium)
        // JSONObject.isNull is true both for a JSON null and for a missing key, so either case
        // shows the not-ready hint.
        PairRow("将发送给", if (preview.isNull("recipient_count")) "预览未就绪，请刷新" else "${preview.str("recipient_count")}名学生")
        WriteButton(vm, {
            // The payload is built before the dialog opens; if building throws, the error is
            // reported and no dialog appears.
            runCatching { TeachingUi.publish(preview) }.fold({ confirm = "publish" to it }, { vm.localError(it.message ?: "") })
        }) { Text("发布") }
    }
    // Withdrawal carries an empty payload, and the action name alone tells teachingWrite what to
    // do.
    if (status == "published") WriteButton(vm, { confirm = "withdraw" to JSONObject() }) { Text("撤回") }
    // Confirming clears the dialog first, then writes with the task id from page.id and the chosen
    // action; dismissing only clears it.
    confirm?.let { (action, payload) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = { TextButton({ confirm = null; vm.teachingWrite(family, payload, vm.page.id, action) }, enabled = !vm.busy, content = confirmLabel) },
            dismissButton = { TextButton({ confirm = null }, content = dialogCancelLabel) },
            title = { Text(if (action == "publish") "确认发布" else "确认撤回") },
            text = { Text(if (action == "publish") "发布后发送给${preview.str("recipient_count")}名学生。" else "撤回后学生不再收到该${TeachingUi.label(family)}。") },
        )
    }
    Text("完成记录", fontSize = 18.sp, fontWeight = FontWeight.Medium)
    val completions = data.rows("completions")
    if (completions.isEmpty()) Panel(content = emptyCompletionText)
    // Ten rows per page: for example, page 2 shows rows 20 to 29.
    completions.drop(completionPage * 10).take(10).forEach { row ->
        Panel {
            Text(row.str("student_name"), fontWeight = FontWeight.Medium)
            PairRow("完成情况", if (daily) TeachingUi.dayStatus(row.str("status")) else TeachingUi.attemptStatus(row.str("status")))
            if (!daily) PairRow("评分", TeachingUi.gradingStatus(row.str("grading_status")))
            if (!daily) PairRow("成绩", row.str("score", "暂无"))
            PairRow("更新时间", TeachingUi.time(row.str("updated_at")))
        }
    }
    // Ceiling division: 25 rows give (25+9)/10 = 3 pages, and 10 rows give 1, which hides the
    // pager.
    val pages = (completions.size + 9) / 10
    if (pages > 1) Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("第${completionPage + 1}/${pages}页", fontSize = 13.sp)
        // Each button is disabled at its bound, so completionPage stays within 0 to pages-1.
        OutlinedButton({ completionPage -= 1 }, Modifier.weight(1f), completionPage > 0, content = prevPageLabel)
        OutlinedButton({ completionPage += 1 }, Modifier.weight(1f), completionPage < pages - 1, content = nextPageLabel)
    }
}
