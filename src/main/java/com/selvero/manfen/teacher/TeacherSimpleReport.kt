/*
 * Renders a teacher's learning report from a JSONObject. A section menu picks which view to show,
 * and class reports and the overview section are handed to LegacyReportContent. ReportContent
 * holds the selected section and the menu state. The daily-records view builds panels with
 * SimplePanel, one group per day, covering courses, lesson-only rows, linked summary rows, tests
 * and sentence speech assessments. Text formatting is delegated to SimpleReportUi, and speech
 * paging is passed back to the caller through changeSpeechPage.
 */
package com.selvero.manfen.teacher

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Null by default, so screens that provide no ScrollState still compose. ReportContent reads it
 * once and passes it to scrollToSection when a menu item is picked.
 */
internal val LocalTeacherReportScroll = staticCompositionLocalOf<ScrollState?> {
    null
}

/**
 * Shared card for report panels: a full-width surface with 14dp rounded corners, and children
 * stacked in a column with 10dp padding and 4dp gaps.
 */
@Composable
private fun SimplePanel(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            content = content,
        )
    }
}

/**
 * Top-level section switcher. For owner "classes" everything goes to LegacyReportContent and
 * openHistory is ignored. Otherwise a header row shows the current section title and a "分区" menu,
 * and the chosen section renders below it.
 */
@Composable
fun ReportContent(
    report: JSONObject,
    owner: String,
    initialSection: Int = 0,
    speechEnabled: Boolean = true,
    changeSpeechPage: (Int) -> Unit = {},
    openHistory: (() -> Unit)? = null,
    openStudent: (JSONObject) -> Unit,
) {
    // The early return means none of the section state below is created for class reports.
    if (owner == "classes") {
        LegacyReportContent(report, owner, initialSection, speechEnabled, changeSpeechPage, openStudent)
        return
    }
    // An initialSection of 0 opens on section 2 (学习记录), so the overview (0) is reachable only from
    // the menu; initialSection 4 opens 逐题作答. The state is keyed on owner, so changing owner resets
    // the choice, but a new initialSection for the same owner does not.
    var selected by remember(owner) { mutableIntStateOf(if (initialSection == 0) 2 else initialSection) }
    var menuOpen by remember { mutableStateOf(false) }
    val scrollScope = rememberCoroutineScope()
    val parentScroll = LocalTeacherReportScroll.current
    // linkedMapOf keeps insertion order, so the menu lists sections 2, 1, 3, 4, 5, 0 in that order
    // rather than by number.
    val sectionTitles = linkedMapOf(
        2 to "学习记录",
        1 to "课程进度",
        3 to "测试成绩",
        4 to "逐题作答",
        5 to "句子朗读",
        0 to "学习概况",
    )
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // orEmpty covers a selected value that has no title. For example, initialSection 7 gives a
        // blank title, and the when below then renders no body.
        Text(sectionTitles[selected].orEmpty(), Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(onClick = { menuOpen = true }) { Text("分区") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each item closes the menu first, then launches scrollToSection with the parent
                // scroll state, the target section and the current selection. selected changes
                // only when that call invokes the setter lambda.
                sectionTitles.forEach { (section, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            menuOpen = false
                            scrollScope.launch { scrollToSection(parentScroll, section, selected) { selected = it } }
                        },
                    )
                }
                // The history entry and its divider appear only when a handler is supplied.
                if (openHistory != null) {
                    HorizontalDivider()
                    DropdownMenuItem(
                        text = { Text("打开历史") },
                        onClick = { menuOpen = false; openHistory() },
                    )
                }
            }
        }
    }
    when (selected) {
        // Section 0 reuses the legacy renderer with section 0 instead of having a dedicated view.
        0 -> LegacyReportContent(report, owner, 0, speechEnabled, changeSpeechPage, openStudent)
        1 -> CourseProgress(report)
        2 -> SimpleDailyRecords(report, speechEnabled, changeSpeechPage)
        3 -> TestResults(report)
        4 -> RecentWordAttempts(report)
        5 -> SentenceSpeechRecords(report, speechEnabled, changeSpeechPage)
    }
    // The synced-records footnote shows under every section except the legacy overview.
    if (selected != 0) Text("仅显示已同步的记录", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}

/**
 * Daily-records section. It shows speech paging info at the top, then one block per day from
 * SimpleReportUi.days. It repeats the page buttons at the bottom when the speech data has pages.
 */
@Composable
private fun SimpleDailyRecords(
    report: JSONObject,
    speechEnabled: Boolean,
    changeSpeechPage: (Int) -> Unit,
) {
    // Keyed on report, so the day list is rebuilt when report changes rather than on every
    // recomposition.
    val items = remember(report) { SimpleReportUi.days(report) }
    val speech = obj(report, "sentence_speech")
    // The header and top buttons need both a non-empty speech object and a positive total. Missing
    // page numbers default to 1, so {"total":12} reads as 第1/1页.
    if (speech.length() > 0 && speech.optInt("total") > 0) {
        Text(
            "句子跟读 · 所选日期共" + speech.optInt("total") +
                "条评测记录 · 第" + speech.optInt("current_page", 1) + "/" +
                speech.optInt("last_page", 1) + "页",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Text(
            "当前页逐句显示；翻页可看所选日期内其余记录。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        SpeechPageButtons(speech, speechEnabled, changeSpeechPage)
    }
    if (report.optBoolean("test_results_has_more")) {
        Text("所选日期内测试记录超过200条；这里只显示最近200条。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
    // This early return also skips the bottom page buttons, so an empty day list shows only the
    // top ones.
    if (items.isEmpty()) {
        SimplePanel { Text(SimpleReportUi.speechEmptyMessage(speech)) }
        return
    }
    // Keying by date ties each day's composition to its date when days are added or reordered.
    items.forEach { item ->
        key(item.date) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(SimpleReportUi.dateLabel(item.date), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            // Days whose summary totals zero seconds skip the total-time line.
            if (SimpleReportUi.seconds(item.summary) > 0) {
                Text(
                    "当天总用时 ${SimpleReportUi.duration(SimpleReportUi.seconds(item.summary))}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
        // Fallback panel for days that have a summary but no courses or speech rows. The answer
        // label appears only when attempts is positive.
        if (item.courses.isEmpty() && item.speech.isEmpty()) {
            SimplePanel {
                Text("已有学习汇总，课程明细未提供", fontSize = 14.sp)
                if (item.summary.optInt("attempts") > 0) {
                    Text(SimpleReportUi.answerLabel(item.summary), fontSize = 13.sp)
                }
            }
        }
        item.courses.forEach { course ->
            key(course.key) {
            SimplePanel {
                Text(course.title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                // Keys starting with "unresolved:" mark courses without an identity; courses with
                // the same title then show as separate panels carrying this note.
                if (course.key.startsWith("unresolved:")) {
                    Text("课程身份未提供；同名记录分开显示。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                // Dividers go between rows only, across sessions, lesson-only rows and tests.
                var first = true
                // Adding the index to the key keeps it unique even when ids are blank or repeated.
                course.sessions.forEachIndexed { index, row ->
                    key("session:" + str(row, "id") + ":" + index) {
                    if (!first) HorizontalDivider()
                    SimpleSessionRow(row, report)
                    first = false
                    }
                }
                // A count note comes before the lesson-only rows; for example, 3 rows give
                // "以下3条…".
                val lessonOnly = SimpleReportUi.lessonOnlyRows(course)
                if (lessonOnly.isNotEmpty()) {
                    Text(
                        "以下" + lessonOnly.size + "条仅记录作答次数，未记录完成情况和课时用时。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
                lessonOnly.forEachIndexed { index, row ->
                    key("lesson:" + index) {
                    if (!first) HorizontalDivider()
                    Text(SimpleReportUi.lessonTitle(row, report), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text(SimpleReportUi.lessonSummary(row), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    first = false
                    }
                }
                // Linked summary rows sit outside the divider chain: they draw no dividers and do
                // not clear first. So if nothing above them rendered, a test row after them gets
                // no divider.
                val summaryLessons = SimpleReportUi.linkedLessonRows(course)
                if (summaryLessons.isNotEmpty()) {
                    Text(SimpleReportUi.linkedSummaryNote(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    summaryLessons.forEach { row ->
                        Text(SimpleReportUi.lessonTitle(row, report) + " · 作答" + row.optInt("attempts") + "次", fontSize = 13.sp)
                    }
                }
                // Each test row shows completion from a non-blank completed_at. Its time comes
                // from recorded_seconds, which optLong reads as 0 when missing.
                course.tests.forEachIndexed { index, row ->
                    key("test:" + index) {
                    if (!first) HorizontalDivider()
                    Text(SimpleReportUi.lessonTitle(row, report) + " · " + SimpleReportUi.testTitle(row), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text(
                        (if (str(row, "completed_at").isNotBlank()) "已完成" else "完成情况未记录") +
                            " · 用时" + SimpleReportUi.duration(row.optLong("recorded_seconds")),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                    first = false
                    }
                }
            }
            }
        }
        // The day's speech panel is shown only when the day has speech rows, separate from its
        // course panels.
        if (item.speech.isNotEmpty()) {
            SimplePanel {
                Text("句子跟读", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text("已同步的逐句评测，评分供参考。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                item.speech.forEachIndexed { index, row ->
                    key("speech:" + index) {
                    if (index > 0) HorizontalDivider()
                    // Consecutive rows from the same source share one source label, and the first
                    // row always shows it.
                    val sameSource = index != 0 && SimpleReportUi.sameSpeechSource(item.speech[index - 1], row)
                    if (!sameSource) {
                        Text(SimpleReportUi.speechSource(row), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    Text(str(row, "reference").ifBlank { "原句未记录" }, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text(SimpleReportUi.speechScore(row), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    // Blank parts are dropped before joining. The submit part keeps its "提交"
                    // prefix, so it is never blank and stays even when speechTime is empty.
                    Text(
                        listOf(
                            SimpleReportUi.speechStatus(row),
                            SimpleReportUi.speechProvenance(row),
                            "提交" + SimpleReportUi.speechTime(row),
                        ).filter { it.isNotBlank() }.joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    }
                }
            }
        }
        }
    }
    // Repeats the paging controls after the day list.
    if (speech.length() > 0 && SimpleReportUi.speechHasPages(speech)) SpeechPageButtons(speech, speechEnabled, changeSpeechPage)
}

/**
 * Previous and next buttons for speech paging, computing the target from current_page (default 1);
 * page 3 requests 2 or 4. Each button is enabled only when the caller allows paging and
 * SimpleReportUi permits that direction.
 */
@Composable
private fun SpeechPageButtons(
    speech: JSONObject,
    enabled: Boolean,
    changePage: (Int) -> Unit,
) {
    // Renders nothing when speechHasPages is false, so callers may invoke it unconditionally.
    if (!SimpleReportUi.speechHasPages(speech)) return
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(
            onClick = { changePage(speech.optInt("current_page", 1) - 1) },
            modifier = Modifier.weight(1f),
            enabled = enabled && SimpleReportUi.speechCanPrevious(speech),
        ) { Text("上一页") }
        OutlinedButton(
            onClick = { changePage(speech.optInt("current_page", 1) + 1) },
            modifier = Modifier.weight(1f),
            enabled = enabled && SimpleReportUi.speechCanNext(speech),
        ) { Text("下一页") }
    }
}

/**
 * One session entry: the lesson title, a headline, and a progress line shown only when it is
 * non-blank.
 */
@Composable
private fun SimpleSessionRow(row: JSONObject, report: JSONObject) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(SimpleReportUi.lessonTitle(row, report), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text(SimpleReportUi.sessionHeadline(row), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        SimpleReportUi.sessionProgress(row).takeIf { it.isNotBlank() }?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}
