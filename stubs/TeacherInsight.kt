// Stand-in for the teacher API, used when running the app under Robolectric here: learning records, student and
// class reports, course choices and teaching (daily homeworks, grade exams), computed from the seeded rows and state.
package com.selvero.manfen.stubs

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

private val KINDS = mapOf("assessments" to "assessment", "assignments" to "assignment", "unstarted" to "unstarted")
private val TESTS = mapOf("lesson_pretest" to "课时测前", "lesson_posttest" to "课时测后", "chapter_simulation" to "模拟练习")
private val QUESTION_TYPES = listOf(
    "single_choice", "multiple_choice", "true_false", "fill_blank", "short_answer", "spelling", "dictation", "sentence_cloze",
    "collocation", "meaning_discrimination", "sentence_reading", "sentence_english_to_chinese", "sentence_chinese_to_english",
)

private fun Desk.rows(s: Student, key: String) = st.learning.optJSONObject(s.id)?.array(key).orEmpty().map { it as JSONArray }
private fun Desk.day(r: JSONArray, i: Int = 0): LocalDate = st.today.plusDays(r.getLong(i))
private fun <T> page(rows: List<T>, page: Int, per: Int = 10) = rows.drop(minOf(rows.size.toLong(), (page - 1L) * per).toInt()).take(per)
private fun last(size: Int) = maxOf(1, (size + 9) / 10)
private fun sum(rows: List<JSONObject>, key: String) = rows.sumOf { it.optInt(key) }
/** The rows whose correct count is known: a null one is left out of correct counts and accuracy. */
private fun known(rows: List<JSONObject>) = rows.filter { !it.isNull("correct") }
private fun correct(rows: List<JSONObject>) = known(rows).takeIf { it.isNotEmpty() }?.let { sum(it, "correct") }

/** Adds course_id, course, chapter_id and lesson for lesson n of a course. */
private fun Desk.lesson(out: JSONObject, course: String, n: Int) = out.put("course_id", course).put("course", st.course(course).title).put("chapter_id", "$course-$n").put("lesson", "Lesson $n")

/** A percentage with one decimal (an integer when whole), null without a whole. */
private fun percent(part: Number, whole: Number): Number? =
    if (whole.toDouble() <= 0) null else (Math.round(part.toDouble() * 1000 / whole.toDouble()) / 10.0).let { if (it % 1.0 == 0.0) it.toLong() else it }

// Records: seed rows [title, type, day, time, score|null, total|null, course, answers or details].
private fun Desk.recordRows(s: Student, section: String) = KINDS.getValue(section).let { kind ->
    rows(s, section).mapIndexed { i, r ->
        val at = iso(day(r, 2).at(r.getString(3)))
        val (score, total) = r.opt(4) to r.opt(5)
        j("id" to uid("${s.id}/$kind/$i"), "kind" to kind, "title" to r.getString(0), "type" to r.getString(1),
            "status" to (mapOf("assessment" to "已交卷", "assignment" to "已完成")[kind] ?: "未开始"), "score" to score, "total_points" to total,
            "accuracy" to if (score is Number && total is Number) percent(score, total) else null,
            "completed_at" to at.takeIf { kind != "unstarted" }, "due_at" to at.takeIf { kind == "unstarted" }) to r
    }.sortedByDescending { it.second.getLong(2) }
}

internal fun Desk.records(s: Student) = ok(JSONObject().apply {
    KINDS.forEach { (section, kind) ->
        val rows = recordRows(s, section).map { it.first }
        val number = minOf(c.num("${kind}_page"), last(rows.size))
        put(section, j("total" to rows.size, "current_page" to number, "last_page" to last(rows.size), "per_page" to 10, "items" to arr(page(rows, number))))
    }
})

internal fun Desk.record(s: Student, section: String, id: String): Answer {
    if (section != "assessments" && section != "assignments") fail(404, "not_found", "记录不存在。")
    val (row, r) = recordRows(s, section).firstOrNull { it.first.s("id") == id } ?: fail(404, "not_found", "记录不存在。")
    val course = st.course(r.getString(6)).title
    val final = !row.isNull("score")
    row.put("student", j("id" to s.id, "name" to s.name, "student_no" to s.no, "student_number" to s.no)).put("course", course).put("teacher", me.name)
        .put("duration", JSONObject.NULL).put("published_at", iso(day(r, 2).minusDays(1).at("08:00"))).put("grading_status", if (final) "completed" else "pending")
    if (section == "assessments") {
        val answers = (r.opt(7) as? JSONArray)?.items().orEmpty().mapIndexed { n, a ->
            JSONObject(a.toString()).apply {
                put("position", n + 1).put("reading", s("question_type") == "sentence_reading").put("historical_result", false)
                if (!has("grading_status")) put("grading_status", if (isNull("awarded_points")) "pending" else "completed")
                optJSONObject("speech_evaluation")?.put("id", uid("$id/$n"))?.put("historical_result", false) ?: put("speech_evaluation", JSONObject.NULL)
            }
        }
        row.put("is_final", final).put("passing_percent", 60).put("passed", if (final) (row.get("accuracy") as Number).toDouble() >= 60 else JSONObject.NULL)
            .put("correct_count", answers.count { it.opt("is_correct") == true }).put("binary_count", answers.count { !it.isNull("is_correct") })
            .put("pending_count", answers.count { it.s("grading_status") == "pending" }).put("answers", arr(answers))
    } else {
        val x = r.optJSONObject(7) ?: JSONObject()
        row.put("grading", if (final) "已批改" else "待批改").put("answered_count", x.optInt("answered_count")).put("correct_count", x.optInt("correct_count"))
            .put("instructions", x.s("instructions")).put("chapters", arr(x.array("chapters").map { "$course Lesson $it" }))
    }
    return ok(row)
}

// Reports: sessions [day, course, lesson, mode, state, elapsed, device, attempts, correct|null, progress_total, progress_done],
// tests [day, time, course, lesson, type, score, total, seconds], speech [day, time, sentence, course, lesson,
// [score, accuracy, fluency, completion]|null, "client"?], attempts [day, time, word, course, lesson, type, correct|null, ms|null].
private fun Desk.range(): Pair<LocalDate, LocalDate> {
    val (from, to) = listOf("from", "to").map { runCatching { LocalDate.parse(c.q(it)) }.getOrNull() }
    if (from == null || to == null || to.isBefore(from) || to.isAfter(todayChina()) || ChronoUnit.DAYS.between(from, to) > 365)
        invalid("to", "请选择有效的起止日期，最长366天，结束日期不能晚于今天。")
    return from to to
}

private fun Desk.sessions(s: Student, from: LocalDate, to: LocalDate) = rows(s, "sessions").withIndex().filter { !day(it.value).isBefore(from) && !day(it.value).isAfter(to) }.map { (i, r) ->
    lesson(j("id" to uid("${s.id}/session/$i"), "date" to day(r).toString()), r.getString(1), r.getInt(2)).put("mode_label", if (r.getString(3) == "new") "新词学习" else "复习巩固")
        .put("state", r.getString(4)).put("state_label", if (r.getString(4) == "completed") "已完成" else "学习中").put("elapsed_seconds", r.getInt(5))
        .put("device_reported_seconds", r.getInt(6)).put("attempts", r.getInt(7)).put("correct", r.opt(8)).put("progress_total", r.getInt(9)).put("progress_completed", r.getInt(10))
}.sortedByDescending { it.s("date") }

/** elapsed_seconds here counts both the recorded and the device-reported seconds; correct is null when none is known. */
private fun overview(rows: List<JSONObject>) = j("active_days" to rows.map { it.s("date") }.distinct().size,
    "elapsed_seconds" to sum(rows, "elapsed_seconds") + sum(rows, "device_reported_seconds"), "attempts" to sum(rows, "attempts"),
    "correct" to correct(rows), "accuracy" to known(rows).let { percent(sum(it, "correct"), sum(it, "attempts")) })

internal fun Desk.studentReport(s: Student): Answer {
    val (from, to) = range()
    fun seed(key: String) = rows(s, key).withIndex().filter { !day(it.value).isBefore(from) && !day(it.value).isAfter(to) }.sortedByDescending { "${day(it.value)} ${it.value.getString(1)}" }
    val sessions = sessions(s, from, to)
    val daily = sessions.groupBy { it.s("date") }.map { (date, rows) ->
        j("date" to date, "session_count" to rows.size, "correct" to correct(rows))
            .apply { listOf("elapsed_seconds", "device_reported_seconds", "attempts").forEach { put(it, sum(rows, it)) } }
    }
    val lessons = sessions.groupBy { it.s("date") + it.s("chapter_id") }.values.map { rows ->
        JSONObject().apply { listOf("date", "course_id", "course", "chapter_id", "lesson").forEach { put(it, rows[0].get(it)) } }.put("attempts", sum(rows, "attempts"))
    }
    val progress = rows(s, "sessions").filter { !day(it).isAfter(to) }.groupBy { it.getString(1) }.map { (id, rows) ->
        j("course_id" to id, "course" to st.course(id).title, "total_lessons" to st.course(id).lessons,
            "completed_lessons" to rows.filter { it.getString(4) == "completed" }.map { it.getInt(2) }.distinct().size)
    }
    val tests = seed("tests").map { (_, r) ->
        lesson(j("date" to day(r).toString(), "type" to r.getString(4), "type_label" to TESTS[r.getString(4)], "score" to r.getInt(5), "total_points" to r.getInt(6),
            "completed_at" to iso(day(r).at(r.getString(1))), "recorded_seconds" to r.getInt(7)), r.getString(2), r.getInt(3))
    }
    val attempts = seed("attempts").take(30).map { (_, r) ->
        lesson(j("word" to r.getString(2), "answered_at" to iso(day(r).at(r.getString(1))), "question_type" to r.getString(5),
            "reading" to (r.getString(5) == "sentence_reading"), "is_correct" to r.opt(6), "response_ms" to r.opt(7)), r.getString(3), r.getInt(4))
    }
    val speech = seed("speech").map { (i, r) ->
        val scores = r.optJSONArray(5)
        val client = r.opt(6) == "client"
        lesson(j("id" to uid("${s.id}/speech/$i"), "reference" to r.getString(2), "unit" to "Unit ${(r.getInt(4) + 3) / 4}", "created_at" to "${day(r)} ${r.getString(1)}",
            "status" to if (scores == null) "评测失败" else "评测完成" + if (client) "（客户端回传）" else "", "result_provenance" to if (client) "client_reported" else "server",
            "scores" to scores?.let { j("suggested_score" to it[0], "pron_accuracy" to it[1], "pron_fluency" to it[2], "pron_completion" to it[3]) }), r.getString(3), r.getInt(4))
    }
    val number = minOf(c.num("speech_page"), last(speech.size))
    return ok(j("student" to j("id" to s.id, "name" to s.name, "student_no" to s.no), "from" to "$from", "to" to "$to", "overview" to overview(sessions),
        "course_progress" to arr(progress), "daily" to arr(daily), "daily_lessons" to arr(lessons), "sessions" to arr(sessions),
        "test_results" to arr(tests.take(200)), "test_results_has_more" to (tests.size > 200), "recent_attempts" to arr(attempts),
        "sentence_speech" to j("total" to speech.size, "current_page" to number, "last_page" to last(speech.size), "per_page" to 10, "data" to arr(page(speech, number)))))
}

internal fun Desk.classReport(id: String): Answer {
    val k = st.classes.firstOrNull { it.id == id && it.teacher == me.id } ?: fail(404, "not_found", "班级不存在。")
    val (from, to) = range()
    val members = k.members.map { m -> student(m).let { it to sessions(it, from, to) } }
    return ok(j("class" to j("id" to k.id, "name" to k.name), "from" to "$from", "to" to "$to", "overview" to overview(members.flatMap { it.second }),
        "students" to arr(members.map { (s, rows) -> overview(rows).put("id", s.id).put("name", s.name).put("student_no", s.no) })))
}

internal fun Desk.courseChoices(s: Student): Answer {
    val grade = c.q("student_grade").orEmpty()
    val search = c.q("search").orEmpty().trim().lowercase()
    return ok(paged(st.courses.filter { (grade.isEmpty() || it.grade == grade) && search in it.title.lowercase() }
        .map { j("id" to it.id, "title" to it.title, "grade" to it.grade, "lesson_count" to it.lessons) }).put("student_id", s.id))
}

// Teaching: drafts are checked as TeachingUi builds them and published to the matching active students.
internal fun Desk.family(f: String) = f.takeIf { it == "daily-homeworks" || it == "grade-exams" } ?: fail(404, "not_found", "内容不存在。")
internal fun Desk.task(f: String, id: String) = st.tasks.firstOrNull { it.id == id && it.family == f && it.teacher == me.id } ?: fail(404, "not_found", "教学记录不存在。")
private fun Desk.mine() = st.students.filter { it.teacher == me.id && it.status == "active" }

/** The targeted student, or the active students holding an unexpired package of the grade. */
private fun Desk.recipients(t: Task): List<String> {
    if (t.status != "draft") return t.recipients
    val d = t.draft
    val grade = d.s("grade") + d.s("teaching_grade")
    return mine().filter { s -> if (d.s("audience_mode") == "one_student") s.id == d.s("target_student_id") else s.grades.any { it.grade == grade && it.expires?.isAfter(nowChina()) == true } }.map { it.id }
}

private fun Desk.preview(t: Task) = recipients(t).let { ids ->
    j("hash" to sha256(canonical(j("id" to t.id, "family" to t.family, "draft" to t.draft, "recipient_ids" to arr(ids))).toByteArray()), "recipient_count" to ids.size)
}

internal fun Desk.taskJson(t: Task, detail: Boolean): JSONObject {
    val row = JSONObject(t.draft.toString()).put("id", t.id).put("family", t.family).put("status", t.status).put("created_at", t.created)
        .put("published_at", t.published ?: JSONObject.NULL).put("recipient_count", recipients(t).size)
    if (!detail) return row
    val daily = t.family == "daily-homeworks" && t.status != "draft"
    return row.put("preview", preview(t)).put("completions", arr(if (!daily) t.attempts else t.recipients.map { student(it) }.map {
        j("student_id" to it.id, "student_name" to it.name, "status" to "not_started", "grading_status" to null, "score" to null, "updated_at" to t.published)
    }))
}

internal fun Desk.taskList(f: String): Answer {
    val target = c.q("target_student_id")
    val items = st.tasks.filter { it.family == f && it.teacher == me.id && (target == null || target in recipients(it)) }.reversed().map { taskJson(it, false) }
    val workspace = j("grades" to JSONObject().apply { st.teachingGrades.forEach { put(it, st.label(it)) } }, "students" to arr(mine().map { j("id" to it.id, "name" to it.name) }),
        "courses" to arr(st.courses.map { j("id" to it.id, "title" to it.title, "grade" to it.grade) }))
    return ok(j("items" to arr(items), "workspace" to workspace))
}

private fun Desk.draft(f: String, b: JSONObject): JSONObject {
    val e = Errors()
    val gradeKey = if (f == "daily-homeworks") "grade" else "teaching_grade"
    val audience = b.s("audience_mode")
    val target = long(b.opt("target_student_id"))?.toString()
    val courses = st.courses.map { it.id }
    e.check(b.s("title").trim().length in 1..160, "title", "请填写名称，最多160字。")
    e.check(b.s(gradeKey) in st.teachingGrades, gradeKey, "请先选择年级。")
    e.check(audience == "grade" || audience == "one_student", "audience_mode", "请选择布置对象。")
    e.check(if (audience == "one_student") mine().any { it.id == target } else b.isNull("target_student_id"), "target_student_id", "请选择一名本人在读学生。")
    e.check(b.s("instructions").length <= 2000, "instructions", "补充说明最多2000字。")
    val d = j("title" to b.s("title").trim(), "audience_mode" to audience, "target_student_id" to target, "instructions" to b.s("instructions"), gradeKey to b.s(gradeKey))
    if (gradeKey == "grade") {
        val ids = b.array("course_ids").map { it.toString() }
        val (start, end) = listOf("start_date", "end_date").map { runCatching { LocalDate.parse(b.s(it)) }.getOrNull() }
        val (new, review) = listOf("new_word_lessons_per_day", "review_lessons_per_day").map { long(b.opt(it)) }
        e.check(ids.size <= 100 && courses.containsAll(ids), "course_ids", "作业课程身份无效。")
        e.check(start != null && end != null && !start.isBefore(todayChina()) && ChronoUnit.DAYS.between(start, end) in 0..6, "start_date", "请选择今天起1至7天的起止日期。")
        e.check(within(new, 0L..1000L) && within(review, 0L..1000L) && new!! + review!! > 0, "new_word_lessons_per_day", "每天课时数为0至1000，至少一项大于0。")
        d.put("course_ids", arr(ids.distinct().sorted())).put("start_date", "$start").put("end_date", "$end").put("new_word_lessons_per_day", new).put("review_lessons_per_day", review)
    } else {
        val minutes = long(b.opt("duration_minutes"))
        val (starts, due) = listOf("starts_at", "due_at").map { runCatching { OffsetDateTime.parse(b.s(it)) }.getOrNull() }
        val given = b.optJSONObject("question_type_counts") ?: JSONObject()
        val counts = QUESTION_TYPES.associateWith { long(given.opt(it) ?: 0) }
        e.check(b.s("course_id") in courses, "course_id", "请选择已授权的考试课程。")
        e.check(within(minutes, 1L..600L), "duration_minutes", "整卷时长为1至600分钟。")
        e.check(starts != null && due != null && !starts.isBefore(nowChina().minusMinutes(5)) && due.isAfter(starts), "starts_at", "开始时间不能早于现在，截止须晚于开始。")
        e.check(QUESTION_TYPES.containsAll(given.keys().asSequence().toList()) && counts.values.all { within(it, 0L..100L) } && counts.values.sumOf { it ?: 0 } in 1..100,
            "question_type_counts", "每种题型0至100道，总数1至100道。")
        e.check(b.s("assessment_type") == "exam", "assessment_type", "考试类型无效。")
        d.put("course_id", b.s("course_id")).put("duration_minutes", minutes).put("starts_at", b.s("starts_at")).put("due_at", b.s("due_at"))
            .put("question_type_counts", JSONObject().apply { counts.forEach { (k, v) -> put(k, v) } }).put("assessment_type", "exam")
    }
    e.done()
    return d
}

internal fun Desk.saveTask(f: String, id: String?): Answer {
    val old = id?.let { task(f, it) }
    if (old != null && old.status != "draft") fail(422, "not_draft", "只有草稿可以修改。")
    val d = draft(f, c.body)
    val t = old?.apply { draft = d } ?: Task(uid(), f, me.id, d, iso(nowChina())).also { st.tasks += it }
    return ok(taskJson(t, true), if (old == null) "草稿已保存" else "草稿已更新", if (old == null) 201 else 200)
}

internal fun Desk.taskAction(f: String, id: String, action: String): Answer {
    val t = task(f, id)
    val publish = action == "publish"
    if (!publish && action != "withdraw") fail(404, "not_found", "教学操作不存在。")
    if (t.status != if (publish) "draft" else "published") fail(422, "wrong_status", if (publish) "只有草稿可以发布。" else "只有已发布的内容可以撤回。")
    if (publish) {
        val preview = preview(t)
        if (c.body.s("preview_hash") != preview.s("hash")) fail(422, "preview_stale", "发布预览已变化，请刷新后重新核对。")
        if (preview.getInt("recipient_count") == 0) fail(422, "no_recipients", "没有可以接收的在读学生。")
        t.recipients = recipients(t)
        t.published = iso(nowChina())
    }
    t.status = if (publish) "published" else "withdrawn"
    return ok(taskJson(t, true), if (publish) "已发布" else "已撤回")
}
