/*
 * Renders read-only views of a student's saved records from JSON reports: recent vocabulary
 * attempts, paged sentence read-aloud results, and a detail screen for one record that switches
 * between an assessment layout and a task layout. Each composable only reads fields from the
 * JSONObject it receives and formats them through TeachingUi, StudentRecordUi and SpeechResultUi,
 * and none of them writes anything back. Speech-record paging is handed to the caller through
 * changePage, which receives the target page number. AssessmentSpeechResult is the only place with
 * local UI state, a toggle that expands the per-word pronunciation rows.
 */
package com.selvero.manfen.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

@Composable
fun RecentWordAttempts(report: JSONObject) {
    Text("最近词汇作答", fontSize = 18.sp, fontWeight = FontWeight.Medium)
    Text("所选日期内最近30条已同步原作答，不是重新测验。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    // The empty-state panel and the loop are independent, so an empty list shows only the
    // placeholder. Items appear in the order the report gives them.
    val attempts = rows(report, "recent_attempts")
    if (attempts.isEmpty()) Panel {
        Text("该时间段内暂无词汇作答记录。", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    attempts.forEach { item ->
        Panel {
            Text(str(item, "word"), fontSize = 18.sp, fontWeight = FontWeight.Medium)
            Text(str(item, "course") + " · " + str(item, "lesson"), fontSize = 13.sp)
            PairRow("作答时间", TeachingUi.time(str(item, "answered_at")))
            PairRow("题型", StudentRecordUi.questionType(str(item, "question_type")))
            // The result and response-time helpers receive the whole item, so they decide which
            // fields to read.
            PairRow("保存结果", StudentRecordUi.answerResult(item))
            PairRow("反应时间", StudentRecordUi.responseTime(item))
        }
    }
}

@Composable
fun SentenceSpeechRecords(report: JSONObject, enabled: Boolean, changePage: (Int) -> Unit) {
    // An empty sentence_speech object stops the section after the placeholder, so the page counter
    // and paging buttons are never shown in that case.
    val speech = obj(report, "sentence_speech")
    Text("句子朗读记录", fontSize = 18.sp, fontWeight = FontWeight.Medium)
    if (speech.length() == 0) {
        Panel {
            Text("该时间段内暂无逐句口语评测记录。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    // optInt defaults mean a missing total shows 0, and missing page fields show page 1 of 1,
    // which also leaves both paging buttons disabled.
    Text("共${speech.optInt("total")}条 · 第${speech.optInt("current_page", 1)}/${speech.optInt("last_page", 1)}页", fontSize = 13.sp)
    if (rows(speech, "data").isEmpty()) Panel {
        Text("当前页暂无记录。", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // The same data array is read here and in the emptiness check above, so an empty page shows
    // only the placeholder.
    rows(speech, "data").forEach { item ->
        Panel {
            Text(str(item, "reference"), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(str(item, "course") + " · " + str(item, "unit") + " · " + str(item, "lesson"), fontSize = 13.sp)
            PairRow("提交时间", TeachingUi.time(str(item, "created_at")))
            PairRow("状态", str(item, "status", "尚未获得评分"))
            // org.json isNull is true both for an absent key and for JSON null, so either case
            // shows the unscored note instead of dimension rows.
            if (!item.isNull("scores")) {
                SpeechResultUi.dimensions(obj(item, "scores")).forEach { (label, value) -> PairRow(label, value) }
            } else {
                Text("尚未获得评分，不以0分代替。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each button sends current_page minus or plus one and needs the caller's enabled flag.
        // For example, on page 1 of 3 previous is disabled and next sends 2; on page 3 of 3 next
        // is disabled.
        OutlinedButton(onClick = { changePage(speech.optInt("current_page", 1) - 1) }, enabled = enabled && speech.optInt("current_page", 1) > 1, modifier = Modifier.weight(1f)) { Text("上一页") }
        OutlinedButton(onClick = { changePage(speech.optInt("current_page", 1) + 1) }, enabled = enabled && speech.optInt("current_page", 1) < speech.optInt("last_page", 1), modifier = Modifier.weight(1f)) { Text("下一页") }
    }
    Text("只读已保存的评测结果，不重新发送录音，不重复评分。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}

@Composable
fun StudentRecordDetailScreen(vm: TeacherViewModel) {
    val data = vm.data
    // With an empty data object nothing is drawn, so the screen stays blank until vm.data holds a
    // record.
    if (data.length() == 0) return
    // Only a kind of exactly "assessment" selects the assessment layout. Any other value, or a
    // missing kind, falls to the task layout.
    val assessment = str(data, "kind") == "assessment"
    Heading(str(data, "title"), str(obj(data, "student"), "name") + " · " + str(obj(data, "student"), "student_number") + " · 已保存结果")
    Panel {
        PairRow("类型", str(data, "type"))
        PairRow("状态", str(data, "status"))
        PairRow("课程", str(data, "course", "课程已归档"))
        PairRow("布置老师", str(data, "teacher", "老师已归档"))
        // For assessments, a null grading_status together with is_final true is labelled as a
        // historical read-only grade. Otherwise the status goes through TeachingUi.gradingStatus.
        // Non-assessment records show the grading string unchanged.
        PairRow("评分状态", if (assessment) if (data.isNull("grading_status") && data.optBoolean("is_final")) "历史评分（只读）" else TeachingUi.gradingStatus(str(data, "grading_status")) else str(data, "grading"))
        PairRow("最终成绩", StudentRecordUi.detailScore(data))
        PairRow("正确率", StudentRecordUi.accuracy(data))
        PairRow("完成时间", TeachingUi.time(str(data, "completed_at")))
        PairRow("记录时长", str(data, "duration", "未记录"))
        if (assessment) {
            // Missing counts default to 0 through optInt, so an incomplete record reads 0 / 0
            // rather than failing.
            PairRow("客观题作答", "答对${data.optInt("correct_count")} / ${data.optInt("binary_count")}题")
            PairRow("待评分题数", data.optInt("pending_count").toString())
            PairRow("通过标准", str(data, "passing_percent") + "％")
            // The pass row is omitted when passed is null or absent, so an unknown outcome is
            // never shown as a failure.
            if (!data.isNull("passed")) PairRow("是否通过", if (data.optBoolean("passed")) "通过" else "未通过")
        } else {
            PairRow("作答结果", "答对${data.optInt("correct_count")} / ${data.optInt("answered_count")}次")
            PairRow("发布时间", TeachingUi.time(str(data, "published_at")))
        }
        if (str(data, "instructions").isNotBlank()) {
            HorizontalDivider()
            Text("说明", fontWeight = FontWeight.Medium)
            Text(str(data, "instructions"), fontSize = 14.sp)
        }
    }

    if (assessment) {
        Text("逐题保存结果", fontSize = 18.sp, fontWeight = FontWeight.Medium)
        val answers = rows(data, "answers")
        if (answers.isEmpty()) Panel {
            Text("该次考核没有保存逐题结果。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        answers.forEach { item ->
            Panel {
                Text("${str(item, "position", "—")}. ${str(item, "prompt", "—")}", fontSize = 16.sp, fontWeight = FontWeight.Medium)
                PairRow("题型", StudentRecordUi.questionType(str(item, "question_type")))
                PairRow("学生作答", StudentRecordUi.answer(item, "answer"))
                PairRow("标准答案", StudentRecordUi.answer(item, "correct_answer"))
                PairRow("保存结果", StudentRecordUi.answerResult(item))
                // A null awarded_points shows the not-yet-scored text instead of zero. With
                // awarded_points 3 and maximum_points 5 the row reads 3 / 5.
                PairRow("本题得分", if (item.isNull("awarded_points")) "尚未获得评分" else "${str(item, "awarded_points")} / ${str(item, "maximum_points")}分")
                // A missing grading_status combined with saved points is labelled as a read-only
                // saved grade rather than passed to gradingStatus.
                PairRow("评分状态", if (item.isNull("grading_status") && !item.isNull("awarded_points")) "已保存评分（只读）" else TeachingUi.gradingStatus(str(item, "grading_status")))
                if (item.optBoolean("historical_result")) Text("历史评分，只读保留。", fontSize = 12.sp)
                if (!item.isNull("speech_evaluation")) {
                    AssessmentSpeechResult(obj(item, "speech_evaluation"))
                }
            }
        }
    } else {
        Text("原任务课时", fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Panel {
            val chapters = data.optJSONArray("chapters")
            // optJSONArray yields null when chapters is absent or not an array, so both cases get
            // the placeholder text.
            if (chapters == null || chapters.length() == 0) {
                Text("老任务没有课时记录，只展示已保存结果。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else repeat(chapters.length()) { index -> Text(chapters.optString(index), fontSize = 14.sp) }
        }
    }
    Text("只读原始保存结果，不重新作答、不重新评分、不恢复旧任务布置。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}

@Composable
private fun AssessmentSpeechResult(speech: JSONObject) {
    HorizontalDivider()
    Text("腾讯口语评测", fontWeight = FontWeight.Medium)
    // Historical results show only a read-only note: status, scores, points and word details are
    // all skipped.
    if (speech.optBoolean("historical_result")) {
        Text("历史评分记录，只读保留。", fontSize = 13.sp)
    } else {
        Text(SpeechResultUi.status(str(speech, "status")), fontSize = 13.sp)
        // Dimensions, points and the per-word list appear only when SpeechResultUi.adopted accepts
        // this evaluation.
        if (SpeechResultUi.adopted(speech)) {
            SpeechResultUi.dimensions(speech).forEach { (label, value) -> PairRow(label, value) }
            PairRow("本题折算", if (speech.isNull("awarded_points")) "尚未获得评分" else "${str(speech, "awarded_points")} / ${str(speech, "maximum_points")}分")
            Text("口语评测提供分数，不作对错判定。", fontSize = 12.sp)
            val recordId = str(speech, "id")
            // Keying remember on the record id resets the expanded flag to collapsed when a
            // different evaluation occupies this slot.
            var expanded by remember(recordId) { mutableStateOf(false) }
            val words = rows(speech, "words")
            // The toggle is hidden when there are no word rows, so it can never expand to an empty
            // list.
            if (words.isNotEmpty()) {
                TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "收起逐词发音" else "查看逐词发音") }
                // Per-word rows show only the accuracy dimension of each word's pronunciation score
                if (expanded) words.forEach { word ->
                    PairRow(str(word, "Word"), SpeechResultUi.dimensions(json("pron_accuracy" to word.opt("PronAccuracy"))).first { it.first == "准确度" }.second)
                }
            }
        }
    }
}
