/*
 * Draws the report screens: a list of students or classes to pick from, one report with date range
 * chips and a custom range dialog, and a student's records paged by section. Report rows open
 * further pages through vm.open with a Page whose owner carries the report type or record section
 * and whose scope carries the student id, so the next screen knows which JSON object to read.
 * LegacyReportContent, CourseProgress and TestResults each draw one part of a report object and
 * take callbacks instead of the view model, so they only read JSON and report taps. Empty sections
 * show a placeholder panel instead of nothing.
 */
package com.selvero.manfen.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Each label is both shown on its chip and passed to vm.chooseReportRange as the chosen range; the
 * last one opens the custom dialog instead of being chosen directly.
 */
private val ranges = listOf("今天", "昨天", "近7天", "近30天", "自选日期")
/**
 * The first value of each pair is stored in vm.reportType and later becomes Page.owner, which
 * decides the report branch.
 */
private val reportTypes = listOf("students" to "学生报告", "classes" to "班级报告")

@Composable
fun ReportsScreen(vm: TeacherViewModel) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        reportTypes.forEach { (type, label) ->
            FilterChip(vm.reportType == type, { vm.reportType = type; vm.refresh() }, { Text(label) }, enabled = !vm.busy)
        }
    }
    val items = rows(vm.data, "items")
    // While a load is running the empty message is hidden, so it does not appear before the rows
    // come back.
    if (items.isEmpty() && !vm.busy) Panel { Text("暂无可查看的报告") }
    items.forEach { row ->
        Panel {
            Text(str(row, "name"), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            // Class rows show student_count; student rows show student_no, or "未记录" when it is
            // missing or blank.
            if (vm.reportType == "classes") PairRow("学生人数", "${row.optInt("student_count")}人")
            else PairRow("学号", str(row, "student_no", "未记录"))
            // The report type travels as owner, so ReportScreen reads either the class or the
            // student object.
            Action("查看报告", { vm.open(Page("report", str(row, "id"), owner = vm.reportType)) }, !vm.busy, true)
        }
    }
    LoadMore(vm)
}

@Composable
fun ReportScreen(vm: TeacherViewModel) {
    val page = vm.page
    // Local to the screen: true while the custom range dialog is open.
    var custom by remember { mutableStateOf(false) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ranges.forEach { range ->
            FilterChip(vm.reportRange == range, { if (range == "自选日期") custom = true else vm.chooseReportRange(range) }, { Text(range) }, enabled = !vm.busy)
        }
    }
    if (custom) CustomRange(vm) { custom = false }
    val report = vm.data
    // The range chips above are drawn before this check, so the range can still be changed while
    // no report is loaded.
    if (report.length() == 0) return
    // The report holds a class or a student object; obj yields an empty object when it is missing,
    // which leaves the name blank.
    val who = obj(report, if (page.owner == "classes") "class" else "student")
    // Blank parts are dropped before joining with " · "; a class has no student_no, so only the
    // period is shown.
    Heading(str(who, "name"), listOf(str(who, "student_no"), "${str(report, "from")} 至 ${str(report, "to")}").filter { it.isNotBlank() }.joinToString(" · "))
    ReportContent(
        report, page.owner,
        speechEnabled = !vm.busy,
        changeSpeechPage = vm::chooseSpeechPage,
        openHistory = if (page.owner == "students") ({ vm.open(Page("student-records", page.id)) }) else null,
        // A class report opens the student's report; a student's own report opens that student's records.
        openStudent = { vm.open(if (page.owner == "classes") Page("report", str(it, "id"), owner = "students") else Page("student-records", str(it, "id"))) },
    )
}

@Composable
private fun CustomRange(vm: TeacherViewModel, close: () -> Unit) {
    // The period is read once when the dialog opens; both ends are turned into text for editing.
    val period = remember { vm.reportPeriod() }
    var from by remember { mutableStateOf(period.first.toString()) }
    var to by remember { mutableStateOf(period.second.toString()) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            // An invalid range is refused by the view model and keeps the dialog open with its message.
            TextButton({ vm.chooseReportRange("自选日期", from.trim(), to.trim()); if (vm.error.isEmpty()) close() }, enabled = !vm.busy, content = confirmRangeLabel)
        },
        dismissButton = { TextButton(close, content = cancelRangeLabel) },
        title = customRangeTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Input("开始日期（年-月-日）", from, { from = it }, "report-from")
                Input("结束日期（年-月-日）", to, { to = it }, "report-to")
                // The error is shown inside the dialog so a refused range appears next to the
                // fields that caused it.
                if (vm.error.isNotBlank()) Text(vm.error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        },
    )
}

@Composable
fun StudentRecordsScreen(vm: TeacherViewModel) {
    // Nothing is drawn, not even the section chips, until records have loaded.
    if (vm.data.length() == 0) return
    val section = vm.recordsSection
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the sections that visibleSections returns get a chip, each tagged "records-" plus
        // its key.
        StudentRecordUi.visibleSections(vm.data).forEach { (key, label) ->
            FilterChip(section == key, { vm.chooseRecords(key) }, { Text(label) }, Modifier.testTag("records-$key"), !vm.busy)
        }
    }
    // A missing section block reads as an empty object, so the page counters default to 1 of 1 and
    // the total to 0.
    val block = obj(vm.data, section)
    val current = block.optInt("current_page", 1)
    val last = block.optInt("last_page", 1)
    // For example total 45, current_page 2 and last_page 3 give "共45条 · 第2/3页".
    Text("共${block.optInt("total")}条 · 第$current/${last}页", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    val items = rows(block, "items")
    if (items.isEmpty()) Panel { Text("该分类暂无记录", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    items.forEach { row ->
        Panel {
            Text(str(row, "title"), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            PairRow("类型", str(row, "type"))
            PairRow("状态", str(row, "status"))
            PairRow("成绩", StudentRecordUi.score(row))
            PairRow("正确率", StudentRecordUi.accuracy(row))
            PairRow("完成时间", TeachingUi.time(str(row, "completed_at")))
            // Unstarted rows have no detail page.
            if (section != "unstarted") {
                // The detail page gets the section as owner and the current student's id as scope.
                Action("查看详情", { vm.open(Page("record-detail", str(row, "id"), owner = section, scope = vm.page.id)) }, !vm.busy, true)
            }
        }
    }
    // The pager appears only when there is more than one page; with current 3 of 3, previous is
    // enabled and next is disabled.
    if (last > 1) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton({ vm.chooseRecords(section, current - 1) }, Modifier.weight(1f), !vm.busy && current > 1) { Text("上一页") }
        OutlinedButton({ vm.chooseRecords(section, current + 1) }, Modifier.weight(1f), !vm.busy && current < last) { Text("下一页") }
    }
}

@Composable
fun LegacyReportContent(report: JSONObject, owner: String, initialSection: Int, speechEnabled: Boolean, changeSpeechPage: (Int) -> Unit, openStudent: (JSONObject) -> Unit) {
    val overview = obj(report, "overview")
    Panel {
        PairRow("学习天数", "${overview.optInt("active_days")}天")
        PairRow("学习用时", SimpleReportUi.duration(SimpleReportUi.seconds(overview)))
        PairRow("作答", SimpleReportUi.answerLabel(overview))
        PairRow("正确率", StudentRecordUi.accuracy(overview))
    }
    // The class branch returns early, so the records menu, daily panels and speech pages are drawn
    // only for a student report.
    if (owner == "classes") {
        val students = rows(report, "students")
        if (students.isEmpty()) Panel(TeacherPresentationSlots.noStudentsInScopeText)
        students.forEach { row ->
            Panel {
                Text(str(row, "name") + " · " + str(row, "student_no"), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                PairRow("学习用时", SimpleReportUi.duration(SimpleReportUi.seconds(row)))
                Text(SimpleReportUi.answerLabel(row), fontSize = 13.sp)
                // The whole student row is handed to openStudent; ReportScreen turns it into that
                // student's report page.
                Action("查看学生报告", { openStudent(row) }, secondary = true)
            }
        }
        return
    }
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        TextButton({ menuOpen = true }, content = TeacherSimpleReportSlots.otherRecordsLabel)
        DropdownMenu(menuOpen, { menuOpen = false }) {
            // Passes the report's own student object; for a student report ReportScreen opens that
            // student's records by its id.
            DropdownMenuItem(text = TeacherSimpleReportSlots.examAndTaskRecordsText, onClick = { menuOpen = false; openStudent(obj(report, "student")) })
        }
    }
    val sessions = rows(report, "sessions")
    rows(report, "daily").forEach { day ->
        val rounds = sessions.filter { str(it, "date") == str(day, "date") }
        Panel {
            Text(SimpleReportUi.dateLabel(str(day, "date")), fontWeight = FontWeight.Medium)
            PairRow("当天用时", SimpleReportUi.duration(SimpleReportUi.seconds(day)))
            Text(SimpleReportUi.answerLabel(day), fontSize = 13.sp)
            // noRoundDetailsText is a ColumnScope extension, so it is called with the panel's
            // column scope.
            if (rounds.isEmpty()) TeacherPresentationSlots.noRoundDetailsText(this)
            rounds.forEach { Text(SimpleReportUi.lessonTitle(it, report) + " · " + SimpleReportUi.sessionHeadline(it), fontSize = 13.sp) }
        }
    }
    val speech = obj(report, "sentence_speech")
    // The whole speech panel is skipped when total is zero or missing.
    if (speech.optInt("total") > 0) Panel {
        Text("句子跟读 · 共${speech.optInt("total")}条 · 第${speech.optInt("current_page", 1)}/${speech.optInt("last_page", 1)}页", fontWeight = FontWeight.Medium)
        rows(speech, "data").forEach { Text(str(it, "reference", "原句未记录") + " · " + SimpleReportUi.speechScore(it), fontSize = 13.sp) }
        if (SimpleReportUi.speechHasPages(speech)) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The requested page is current_page minus or plus 1; each button also needs
            // speechEnabled, which ReportScreen ties to the view model not being busy.
            OutlinedButton({ changeSpeechPage(speech.optInt("current_page", 1) - 1) }, Modifier.weight(1f), speechEnabled && SimpleReportUi.speechCanPrevious(speech), content = TeacherSimpleReportSlots.speechPreviousPageLabel)
            OutlinedButton({ changeSpeechPage(speech.optInt("current_page", 1) + 1) }, Modifier.weight(1f), speechEnabled && SimpleReportUi.speechCanNext(speech), content = TeacherSimpleReportSlots.speechNextPageLabel)
        }
    }
}

@Composable
fun CourseProgress(report: JSONObject) {
    val items = rows(report, "course_progress")
    if (items.isEmpty()) Panel(TeacherPresentationSlots.noCourseProgressText)
    items.forEach { row ->
        Panel {
            Text(str(row, "course", "课程未记录"), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            // Shown as completed over total, for example "3 / 12"; missing counts read as 0.
            PairRow("已完成课时", "${row.optInt("completed_lessons")} / ${row.optInt("total_lessons")}")
        }
    }
}

@Composable
fun TestResults(report: JSONObject) {
    val items = rows(report, "test_results")
    if (items.isEmpty()) Panel(TeacherPresentationSlots.noSyncedScoresText)
    items.forEach { row ->
        Panel {
            Text(SimpleReportUi.lessonTitle(row, report) + " · " + SimpleReportUi.testTitle(row), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            PairRow("课程", str(row, "course", "课程未记录"))
            PairRow("成绩", StudentRecordUi.score(row))
            PairRow("完成时间", TeachingUi.time(str(row, "completed_at")))
            // recorded_seconds is read as a Long, and a missing value gives a duration of 0.
            PairRow("用时", SimpleReportUi.duration(row.optLong("recorded_seconds")))
        }
    }
}
