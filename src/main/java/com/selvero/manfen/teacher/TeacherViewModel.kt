/*
 * Holds the state of the teacher app's screens in Compose-observable fields and drives login, tab
 * and page navigation, paged loading and form submission. Every network step goes through runTask,
 * which runs one task at a time, sets busy and turns failures into error; a 401 also drops the
 * session. loadPage compares the requested page and a generation counter before it publishes data,
 * so replies for a page the user has left are thrown away. Paid, student-return and teaching
 * writes are first reserved in api as a pending intent with a request key, then sent, checked
 * against the reply and cleared. retryPending replays an intent that is still reserved.
 */
package com.selvero.manfen.teacher

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.URLEncoder
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Setters are private, so the UI changes most state only through the methods below, which also
 * reset related fields.
 */
class TeacherViewModel(
    app: Application
) : AndroidViewModel(app) {
    /**
     * Shared by every method; it holds the session, the device id and the single reserved-write
     * slot read through pendingWrite().
     */
    val api = TeacherApi(app)

    /**
     * Starts from the stored session. It is set true only in loginFlow and set false by endSession
     * and by a 401 in runTaskFlow.
     */
    var loggedIn by mutableStateOf(api.hasSession)
        private set
    /**
     * The gate for runTask and for most navigation methods. It is set only in runTask and cleared
     * in the finally of runTaskFlow.
     */
    var busy by mutableStateOf(false)
        private set
    /**
     * An empty string means there is nothing to show. dismissMessage clears both error and notice.
     */
    var error by mutableStateOf("")
        private set
    var notice by mutableStateOf("")
        private set
    /**
     * Filled from teacher/profile. Its "id" owns reserved writes and its "student_creation_policy"
     * is the billing policy.
     */
    var profile by mutableStateOf(JSONObject())
        private set
    /**
     * The teacher responsibility document. login needs a non-blank "id", and loginFlow sends its
     * id and content_sha256.
     */
    var policy by mutableStateOf(JSONObject())
        private set
    /**
     * The payload for the current page. It is replaced on every load, or merged with the next
     * page's items when loadMore appends.
     */
    var data by mutableStateOf(JSONObject())
        private set
    /**
     * In loadPage, kind picks the endpoint, and id, owner and scope fill in the path.
     */
    var page by mutableStateOf(Page("students"))
        private set
    /**
     * Index into the five-item list in switchTab; 1 is the students tab.
     */
    var tab by mutableIntStateOf(1)
        private set
    /**
     * search and filter go into list queries as search and status, and every page change clears
     * them.
     */
    var search by mutableStateOf("")
    var filter by mutableStateOf("")
    /**
     * The text being typed. The Submitted field below holds only a value that passed
     * StudentReturnUi.lookup, and loadPage queries only that value.
     */
    var returnLookupPhone by mutableStateOf("")
    var returnLookupSubmittedPhone by mutableStateOf("")
        private set
    /**
     * When page.kind is "reports", loadPage uses this value in place of the kind.
     */
    var reportType by mutableStateOf("students")
    /** Student-scoped result group; never part of the local navigation stack. */
    var recordsSection by mutableStateOf("assessments")
        private set
    /**
     * One-based; chooseRecords rejects numbers below 1.
     */
    var recordsPage by mutableIntStateOf(1)
        private set
    /**
     * Sent as speech_page only for reports whose owner is "students".
     */
    var speechPage by mutableIntStateOf(1)
        private set
    /**
     * Length of a preset report window, which ends on finalDay and includes it.
     */
    var days by mutableIntStateOf(7)
    /**
     * Incremented by refresh. loadPage keeps the value it started with and publishes only if it
     * still matches.
     */
    private var generation = 0
    /**
     * reportPeriod compares this label against the preset names.
     */
    var reportRange by mutableStateOf("近7天")
        private set
    /**
     * Stored only after chooseReportRange has validated them, so reportPeriod can parse them.
     */
    var customFrom by mutableStateOf("")
        private set
    var customTo by mutableStateOf("")
        private set
    /**
     * Null means no form is open. back closes an open form before it pops the stack.
     */
    var form by mutableStateOf<EditForm?>(null)
        private set
    /**
     * While true, switchTab and back do nothing, so the password form cannot be left.
     */
    var forcedPassword by mutableStateOf(false)
        private set
    /** Non-null means a write was reserved and is not yet confirmed. */
    var pendingWrite by mutableStateOf<JSONObject?>(null)
        private set
    /**
     * Pages to return to. open pushes onto it, back pops from it, and tab switches, logins and
     * some lifecycle moves clear it.
     */
    private val stack = mutableListOf<Page>()
    /**
     * A write whose signature matches the last one reuses writeKey, so resending identical content
     * replays under the same key. A changed signature gets a new UUID.
     */
    private var writeSignature = ""
    private var writeKey = ""

    /**
     * The order matters: a forced password change opens the form without loading data, a live
     * session loads profile and page, and otherwise only the login policy is fetched.
     */
    init {
        // A saved session whose account must still change its password reopens the password form.
        forcedPassword = loggedIn && api.mustChangePassword
        if (forcedPassword) passwordForm()
        else if (loggedIn) runTask { initialize() }
        else loadPolicy()
    }

    /**
     * True when there is an open form to close or a page to pop, which matches the two cases back
     * handles.
     */
    val canBack: Boolean get() = form != null || stack.isNotEmpty()
    val billingPolicy: JSONObject get() = profile.obj("student_creation_policy")
    /** True when the reserved write belongs to the current teacher. */
    val hasPendingWrite: Boolean
        get() = BillingUi.pendingMatches(pendingWrite, profile.str("id"))

    fun dismissMessage() {
        error = ""
        notice = ""
    }

    fun localError(value: String) {
        error = value
    }

    /**
     * Only one task runs at a time: a call made while busy is dropped, not queued. runTaskFlow shows
     * the failure and drops the local session on a 401.
     */
    private fun runTask(block: suspend () -> Unit) {
        // The check and set happen before the coroutine launches. A second call made before the
        // first task ends sees busy and is dropped.
        if (busy) return
        busy = true
        error = ""
        viewModelScope.launch { runTaskFlow(block) }
    }

    fun loadPolicy() = runTask {
        // This call is unauthenticated, so the policy can load before any session exists.
        policy = api.call("auth/login-policy", authenticated = false).obj("data").obj("documents").obj("teacher_responsibility")
    }

    fun login(account: String, password: String, accepted: Boolean) {
        if (!TeacherAccountUi.validPhone(account) || password.isEmpty()) {
            localError("请填写11位老师登录手机号和密码。")
            return
        }
        // A blank id means the policy has not loaded, so the app will not log in without a
        // document to confirm.
        if (!accepted || policy.str("id").isBlank()) {
            localError("请阅读并确认老师责任承诺后登录。")
            return
        }

        runTask { loginFlow(account, password) }
    }

    private suspend fun initialize() {
        // profile loads first because the pending-write owner check and billing both read its id;
        // loadPage comes last.
        profile = api.call("teacher/profile").obj("data")
        pendingWrite = api.pendingWrite()
        loadPage()
    }

    fun switchTab(index: Int) {
        // index must be 0..4. For example, index 4 opens "teaching" with owner "daily-homeworks",
        // and any other index has a blank owner.
        if (busy || forcedPassword) return
        tab = index
        stack.clear()
        form = null
        search = ""
        filter = ""
        page = Page(
            listOf("wallet", "students", "reports", "profile", "teaching")[index],
            owner = if (index == 4) "daily-homeworks" else ""
        )
        // Clearing data means the old tab's rows are not shown under the new page while it loads.
        data = JSONObject()
        refresh()
    }

    fun open(next: Page) {
        if (busy) return
        // The current page is pushed before it is replaced, so back returns to it.
        stack.add(page)
        page = next
        search = ""
        filter = ""
        form = null
        data = JSONObject()
        // A records page always opens on the first section and page, whatever was chosen before.
        if (next.kind == "student-records") {
            recordsSection = "assessments"
            recordsPage = 1
        }
        if (next.kind == "report") speechPage = 1
        refresh()
    }

    fun back() {
        if (busy || forcedPassword) return
        error = ""
        if (form != null) {
            form = null
            return
        }
        if (stack.isNotEmpty()) {
            // Popping the last page restores it with a fresh load, not with the data shown before.
            page = stack.removeAt(stack.lastIndex)
            search = ""
            filter = ""
            data = JSONObject()
            refresh()
        }
    }

    fun reportPeriod(): Pair<LocalDate, LocalDate> {
        // Example: with "近7天", days is 7 and the result is (today-6, today). With "昨天", days is 1
        // and both ends are yesterday.
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
        if (reportRange == "自选日期") return LocalDate.parse(customFrom) to LocalDate.parse(customTo)
        val finalDay = if (reportRange == "昨天") today.minusDays(1) else today
        return finalDay.minusDays((days - 1).toLong()) to finalDay
    }

    fun chooseReportRange(range: String, from: String = "", to: String = "") {
        if (busy) return
        if (range == "自选日期") {
            // A date that fails to parse becomes null and is rejected below, as is a reversed
            // range.
            val start = runCatching { LocalDate.parse(from) }.getOrNull()
            val end = runCatching { LocalDate.parse(to) }.getOrNull()
            if (start == null || end == null || end.isBefore(start) ||
                ChronoUnit.DAYS.between(start, end) > 365 ||
                end.isAfter(LocalDate.now(ZoneId.of("Asia/Shanghai")))
            ) {
                localError("请选择有效的起止日期，最长366天，结束日期不能晚于今天。")
                return
            }
            customFrom = from
            customTo = to
        } else {
            // "今天" and "昨天" both use one day; reportPeriod tells them apart by the final day.
            days = when (range) {
                "今天" -> 1
                "近30天" -> 30
                "昨天" -> 1
                else -> 7
            }
        }
        reportRange = range
        // A new period makes the old speech page number meaningless, so it goes back to 1.
        speechPage = 1
        refresh()
    }

    fun refresh() {
        if (busy) return
        generation += 1 // Any lower generation returned earlier is not the UI truth.
        runTask { loadPage() }
    }

    fun loadMore() {
        runTask {
            // The next page number comes from the server's "page" field in the current data, or 1
            // when it is missing, so the first append asks for page 2.
            val next = data.optInt("page", 1) + 1
            loadPage(next, true)
        }
    }

    fun chooseRecords(section: String, number: Int = 1) {
        // The section must be one of StudentRecordUi.sections. Anything else, or a page below 1,
        // is ignored.
        if (busy || section !in StudentRecordUi.sections || number < 1) return
        recordsSection = section
        recordsPage = number
        refresh()
    }

    fun chooseSpeechPage(number: Int) {
        // Speech paging applies only on a student's report page.
        if (busy || number < 1 || page.kind != "report" || page.owner != "students") return
        speechPage = number
        refresh()
    }

    private suspend fun loadPage(number: Int = 1, append: Boolean = false) {
        // These snapshots let the checks after the network call detect a page change or a newer
        // refresh.
        val requested = page
        val expectedGeneration = generation
        val kind = if (requested.kind == "reports") reportType else requested.kind
        // The lookup is a POST with the submitted phone. With no submitted phone, data is cleared
        // and no request is made.
        if (kind == "student-return-lookup") {
            val phone = returnLookupSubmittedPhone
            if (phone.isBlank()) {
                data = JSONObject()
                return
            }
            val response = api.call(
                "teacher/students/return/lookup",
                "POST",
                StudentReturnUi.lookup(phone)
            ).obj("data")
            StudentReturnUi.lookupItems(response, phone)
            if (page == requested && generation == expectedGeneration) data = response
            return
        }
        // search is URL-encoded and filter is appended as it is. Example: page 2 with both empty
        // gives "?page=2&per_page=20&search=".
        val query = "?page=$number&per_page=20&search=${URLEncoder.encode(search, "UTF-8")}" +
            if (filter.isEmpty()) "" else "&status=$filter"
        // Each path is later prefixed with "teacher/". For example, "students" gives
        // "teacher/students?page=1&per_page=20&search=", and an unlisted kind such as "profile" is
        // used as the path itself.
        val path = when (kind) {
            "students" -> kind + query
            "student" -> "students/${requested.id}"
            "wallet" -> "wallet?page=$number"
            "report" -> {
                val (start, end) = reportPeriod()
                val speech = if (requested.owner == "students") "&speech_page=$speechPage" else ""
                "${requested.owner}/${requested.id}/report?from=$start&to=$end$speech"
            }
            "student-records" -> StudentRecordUi.path(requested.id, recordsSection, recordsPage)
            "record-detail" -> StudentRecordUi.detailPath(requested.scope, requested.owner, requested.id)
            "courses" -> "students/${requested.id}/course-choices$query&student_grade=${
                URLEncoder.encode(requested.owner, "UTF-8")
            }"
            "teaching" -> TeachingUi.family(requested.owner) +
                if (requested.id.isBlank()) "" else {
                    "?target_student_id=${URLEncoder.encode(requested.id, "UTF-8")}"
                }
            "teaching-detail" -> "${TeachingUi.family(requested.owner)}/${requested.id}"
            "student-return" -> "students/${StudentReturnUi.id(requested.id)}/return"
            else -> kind
        }
        val response = api.call("teacher/$path").obj("data")
        // These identity checks throw before the staleness test, so a mismatched reply shows an
        // error even if the user has moved on.
        if (kind == "record-detail") {
            StudentRecordUi.requireDetailIdentity(
                response, requested.scope, requested.owner, requested.id
            )
        }
        if (kind == "student-return") {
            StudentReturnUi.requireDetails(response.obj("student"), requested.id)
            BillingUi.requirePolicy(response.obj("policy"))
        }
        // A stale reply is dropped silently and leaves the newer data in place.
        if (page != requested || generation != expectedGeneration) return
        data = if (append) {
            // Earlier rows come first, so distinctBy keeps the row already on screen when the same
            // id comes back. The server's object, with its new page number, then becomes data.
            val merged = (data.rows("items") + response.rows("items"))
            val unique = merged.distinctBy { it.str("id") }
            response.put("items", JSONArray(unique))
        } else response
        // Loading the profile page also updates profile, which billing and write ownership read.
        if (kind == "profile") profile = response
    }

    fun edit(value: EditForm) {
        if (busy) return
        form = value
        error = ""
        notice = ""
        // The next submit always gets a fresh write key.
        writeSignature = ""
    }

    fun lookupWithdrawnStudents() {
        if (busy || page.kind != "student-return-lookup") return
        // StudentReturnUi.lookup throws with a message when the phone is invalid, and that message
        // is shown.
        val validPhone = try {
            StudentReturnUi.lookup(returnLookupPhone).str("phone")
        } catch (failure: Throwable) {
            localError(failure.message ?: "请核对原手机号。")
            return
        }
        returnLookupSubmittedPhone = validPhone
        // data is cleared before the refresh, so results for the previous phone disappear at once.
        data = JSONObject()
        refresh()
    }

    fun returnWithdrawnStudent(
        grade: String,
        days: String,
        reason: String
    ) {
        if (busy || page.kind != "student-return") return
        // Parsing the JSON text again builds new objects, so the request body does not depend on
        // later changes to data.
        val student = JSONObject(data.obj("student").toString())
        val policy = JSONObject(data.obj("policy").toString())
        val requestKey = UUID.randomUUID().toString()
        val mutation = try {
            StudentReturnUi.requireDetails(student, page.id)
            // A student with refunded packages is restored; otherwise a new package is bought.
            val action = if (student.optBoolean("has_refunded_packages")) "restore" else "purchase"
            val body = if (action == "restore") {
                StudentReturnUi.restore(student, reason, requestKey)
            } else {
                StudentReturnUi.purchase(policy, student, grade, days, reason, requestKey)
            }
            Triple(
                StudentReturnUi.path(page.id, action),
                body,
                StudentReturnUi.identity(student)
            )
        } catch (failure: Throwable) {
            localError(failure.message ?: "请刷新核对原学生档案。")
            return
        }
        runTask {
            // Only one reservation can exist. A new return is refused until the earlier one is
            // confirmed through retryPending.
            if (api.pendingWrite() != null) {
                throw IllegalArgumentException("请先核对待确认的原操作，不要重复恢复或扣款。")
            }
            val (path, body, identity) = mutation
            // The reservation must exist before executeReserved, which throws on student-return
            // routes when none is stored.
            api.reserveWrite(profile.str("id"), path, "POST", body, requestKey, identity)
            pendingWrite = api.pendingWrite()
            val result = executeReserved(path, "POST", body, requestKey)
            form = null
            notice = result.str("message").ifBlank {
                "原学生档案和实际扣款已确认，原学习记录保留。"
            }
            // This moves to the returned student's page before the reload, so loadPage fetches
            // that student.
            lifecycleDestination(path, result)
            profile = api.call("teacher/profile").obj("data")
            loadPage()
        }
    }

    /** Re-check authority/policy immediately before offering a paid transaction. */
    fun editBilling(value: EditForm) = runTask {
        // The result is also published, so the UI sees a pending write that this call found.
        pendingWrite = api.pendingWrite()
        if (pendingWrite != null) {
            throw IllegalArgumentException("存在待确认的扣款操作，请先重试原请求；不要重新创建订单。")
        }
        profile = api.call("teacher/profile").obj("data")
        // The form opens only when requirePolicy accepts a freshly loaded policy; a throw leaves
        // form unchanged.
        BillingUi.requirePolicy(billingPolicy)
        form = value
        notice = ""
        writeSignature = ""
    }

    /** Sends a reserved write and confirms its receipt before the reservation is cleared. */
    private suspend fun executeReserved(
        path: String,
        method: String,
        body: JSONObject,
        key: String
    ): JSONObject {
        // A path counts as a student-return route or a paid route when the matching helper
        // recognises it. Other paths are sent without any reserved intent.
        val studentRoute = StudentReturnUi.action(path) != null
        val paidRoute = BillingUi.paidAction(path) != null
        val intent = (if (studentRoute || paidRoute) api.pendingWrite() ?: throw IllegalStateException(
            "原扣款请求未保存，不能提交。"
        ) else null)
        if (intent != null) {
            // The stored intent must match this teacher, path, method, body and key before
            // anything is sent.
            TeacherWriteIntent.validate(intent, profile.str("id"), path, method, body, key)
            if (studentRoute) {
                StudentReturnUi.validatePending(intent, profile.str("id"))
            } else {
                BillingUi.validatePaidPending(intent, profile.str("id"))
            }
        }
        var result = try {
            api.call(path, method, body, key)
        } catch (failure: ApiFailure) {
            // A 400 or 422 means the server refused the request, so the reservation is released.
            // Other failures, network errors among them, keep it for retryPending.
            if (failure.status in listOf(400, 422)) {
                api.clearWrite(key)
                pendingWrite = api.pendingWrite()
            }
            throw failure
        }
        if (studentRoute && intent != null) {
            // The receipt gives the student id, and the student is fetched again to check the
            // record was kept.
            val id = StudentReturnUi.confirmedReceipt(intent, result)
            StudentReturnUi.requireRetainedStudent(
                intent,
                api.call("teacher/students/$id").obj("data")
            )
        }
        if (paidRoute && intent != null) {
            // Some paid replies need a separate receipt fetch, whose response is merged into
            // result before it is checked.
            BillingUi.legacyCreateReceiptPath(intent, result)?.let { receipt ->
                val response = api.call(receipt)
                result = BillingUi.withLegacyCreateReceipt(intent, result, response)
            }
            BillingUi.confirmedPaidStudent(intent, result)
        }
        if (StudentReturnUi.withdrawingId(path) != null) {
            StudentReturnUi.confirmedWithdrawal(path, result)
        }
        // The reservation is cleared only after every check above has passed. Any throw before
        // this leaves it stored for a retry.
        api.clearWrite(key)
        pendingWrite = api.pendingWrite()
        return result
    }

    /**
     * Unlike executeReserved, this does not read the stored intent before sending, and
     * TeacherWriteIntent decides which failure statuses release the reservation.
     */
    private suspend fun executeTeachingReserved(
        path: String,
        body: JSONObject,
        key: String
    ): JSONObject = try {
        val result = api.call(path, "POST", body, key)
        TeacherWriteIntent.confirmedTeachingId(path, result)
        api.clearWrite(key)
        pendingWrite = api.pendingWrite()
        result
    } catch (failure: ApiFailure) {
        if (TeacherWriteIntent.clearAfterRejection(failure.status)) {
            api.clearWrite(key)
            pendingWrite = api.pendingWrite()
        }
        throw failure
    }

    /** Replays only the intent owned by the current teacher. */
    fun retryPending() = runTask {
        // With nothing reserved, the task ends without a message.
        val intent = api.pendingWrite() ?: return@runTask
        // An intent stored by another teacher on this device is refused, not replayed.
        if (!BillingUi.pendingMatches(intent, profile.str("id"))) {
            throw IllegalArgumentException("请使用提交原操作的老师账号核对。")
        }
        // A non-null family sends the replay down the teaching path, with POST implied; otherwise
        // the intent's own method is used.
        val teachingFamily = TeachingUi.pendingFamily(intent.str("path"))
        val result = if (teachingFamily == null) {
            executeReserved(
                path = intent.str("path"),
                method = intent.str("method"),
                body = intent.obj("payload"),
                key = intent.str("key")
            )
        } else {
            executeTeachingReserved(intent.str("path"), intent.obj("payload"), intent.str("key"))
        }
        form = null
        notice = result.str("message").ifBlank { "原操作已确认，不会重复扣款。" }
        teachingFamily?.let { family ->
            val id = result.obj("data").str("id")
            // A confirmed teaching id opens its detail page on top of the current one before the
            // reload.
            if (id.isNotBlank()) {
                stack.add(page)
                page = Page("teaching-detail", id, owner = family)
            }
        }
        lifecycleDestination(intent.str("path"), result)
        profile = api.call("teacher/profile").obj("data")
        loadPage()
    }

    /** Move successful lifecycle recovery to its real backend destination. */
    private fun lifecycleDestination(path: String, result: JSONObject) {
        // After a withdrawal the students list becomes the root and the tab switches to students.
        if (StudentReturnUi.withdrawingId(path) != null) {
            StudentReturnUi.confirmedWithdrawal(path, result)
            stack.clear()
            page = Page("students")
            tab = 1
            search = ""
            filter = ""
            data = JSONObject()
            return
        }
        if (StudentReturnUi.action(path) != null) {
            // After a return, the student page sits above a students list, so back leads to the
            // list.
            val id = result.obj("data").obj("receipt").str("student_id")
            stack.clear()
            stack.add(Page("students"))
            page = Page("student", StudentReturnUi.id(id))
            tab = 1
            search = ""
            filter = ""
            data = JSONObject()
        }
    }

    /** Any durable teaching change uses its intent fingerprint and invalidates only after server success. */
    fun teachingWrite(family: String, payload: JSONObject, id: String = "", action: String = "") {
        if (busy) return
        // TeachingUi.path throws on an invalid family, id or action combination, and its message
        // is shown without starting a task.
        val target = try {
            TeachingUi.path(family, id, action)
        } catch (failure: Throwable) {
            localError(failure.message ?: "教学操作无效。")
            return
        }
        // The copy is signed and sent, so later changes to the caller's payload do not affect the
        // key or the body.
        val clone = JSONObject(payload.toString())
        val signature = target + clone.toString()
        if (signature != writeSignature) {
            writeSignature = signature
            writeKey = UUID.randomUUID().toString()
        }
        runTask {
            if (api.pendingWrite() != null) {
                throw IllegalArgumentException("请先核对待确认的原操作，不要重复创建或发布。")
            }
            api.reserveWrite(
                profile.str("id"),
                target,
                "POST",
                clone,
                writeKey
            )
            pendingWrite = api.pendingWrite()
            val result = executeTeachingReserved(target, clone, writeKey)
            // When the reply has no id, the id passed in is used. With neither, the write is
            // treated as unconfirmed.
            val savedId = result.obj("data").str("id").ifBlank { id }
            if (savedId.isBlank()) {
                throw IllegalArgumentException("服务器尚未返回教学记录编号，请刷新核对。")
            }
            // This avoids pushing the same detail page twice when an action runs from that page.
            if (page.kind != "teaching-detail" || page.id != savedId) stack.add(page)
            page = Page("teaching-detail", savedId, owner = family)
            data = JSONObject()
            notice = result.str("message").ifBlank { "操作已确认。" }
            loadPage()
        }
    }

    fun passwordForm() {
        // next "password" makes submitFlow end the session once the change succeeds.
        form = EditForm(
            if (forcedPassword) "首次登录 · 设置新密码" else "修改登录密码",
            "auth/password",
            "PUT",
            listOf(
                Field("current_password", "当前密码", type = "password"),
                Field("password", "新密码", type = "password"),
                Field("password_confirmation", "再次输入新密码", type = "password")
            ),
            "密码最低 6 位，可以自行设置。修改后所有旧登录状态失效。",
            false,
            "password"
        )
    }

    fun submit(values: JSONObject, avatar: ByteArray? = null) {
        // Nothing happens without an open form, and values is copied, so the caller's object is
        // not changed.
        val active = form ?: return
        val body = JSONObject(values.toString())
        // Checkbox values arrive as text. Only the string "true" becomes true, and anything else
        // becomes false.
        active.fields.filter { it.type == "checkbox" }.forEach { field ->
            body.put(field.key, values.str(field.key) == "true")
        }
        // Extra keys are copied after the user's values, so they replace any field with the same
        // name.
        active.extra.keys().forEach { key -> body.put(key, active.extra.get(key)) }
        if (active.governance) body.put("confirmed", true)
        if (active.billingAction in listOf("create", "purchase", "renew")) {
            // minimum_days from extra feeds the quote and is removed before sending.
            val minimumDays = active.extra.optInt("minimum_days", 1)
            val expected = try {
                BillingUi.quote(
                    billingPolicy,
                    body.str("student_grade"),
                    body.str("valid_days"),
                    minimumDays
                )
            } catch (failure: Throwable) {
                localError(failure.message ?: "套餐信息不完整。")
                return
            }
            // The visible charge is confirmed intent, not permission to trust a submitted price.
            if (!body.optBoolean("billing_confirmed") ||
                body.optLong("expected_price_cents", -1) != expected.priceCents
            ) {
                localError("请重新确认本次年级、天数和实际扣款。")
                return
            }
            // Removing it here keeps this helper value out of the request body.
            body.remove("minimum_days")
        }
        // A create's phone is the new student's login: trimmed and checked before the paid write is reserved.
        if (active.billingAction == "create") {
            // The phone is trimmed before it is checked, and the trimmed value is sent.
            body.put("phone", body.str("phone").trim())
            if (!TeacherAccountUi.validPhone(body.str("phone"))) {
                localError("请输入学生的11位手机号。")
                return
            }
        }

        // Any form whose body has "password" must match its confirmation, checked before the
        // length rule.
        if (body.has("password") && body.str("password") != body.str("password_confirmation")) {
            localError("两次输入的密码不一致。")
            return
        }
        if (body.has("password") && !TeacherAccountUi.validPassword(body.str("password"))) {
            localError("密码最低 6 位。")
            return
        }

        // Date fields become Shanghai timestamps: a start date at 00:00:00, any other at 23:59:59.
        active.fields.filter { it.type == "date" }.forEach { field ->
            val day = body.str(field.key)
            // A blank date is sent as JSON null, not as an empty string.
            if (day.isBlank()) {
                body.put(field.key, JSONObject.NULL)
                return@forEach
            }
            val parsed = try {
                LocalDate.parse(day)
            } catch (_: Throwable) {
                null
            }
            if (parsed == null) {
                localError("日期请填写为 年-月-日，例如 2027-06-30。")
                // forEach is inline, so this return leaves submit itself and no task is started.
                return
            }
            val shanghai = ZoneId.of("Asia/Shanghai")
            val timestamp = if (field.key == "valid_from") {
                // Example: a valid_from of day D becomes D at 00:00 with a +08:00 offset, and any
                // other date field becomes 23:59:59 of its day.
                parsed.atTime(0, 0, 0).atZone(shanghai).toOffsetDateTime().toString()
            } else {
                parsed.atTime(23, 59, 59).atZone(shanghai).toOffsetDateTime().toString()
            }
            body.put(field.key, timestamp)
        }

        // A missing avatar counts as 0, so changing the image alone also changes the signature and
        // the key.
        val imageHash = avatar?.contentHashCode() ?: 0
        val signature = active.path + active.method + body.toString() + imageHash
        if (signature != writeSignature) {
            writeSignature = signature
            writeKey = UUID.randomUUID().toString()
        }
        if (active.billingAction in listOf("create", "purchase", "renew")) {
            // The paid intent, not the local form view, owns the replay identity.
            body.put("request_key", writeKey)
        }
        runTask {
            // Re-read the billing authority at the transaction boundary.
            if (active.billingAction in listOf("create", "purchase", "renew")) {
                // The policy is read again inside the task, so a change since the form opened
                // stops the paid write.
                profile = api.call("teacher/profile").obj("data")
                BillingUi.requirePolicy(profile.obj("student_creation_policy"))
            }
            // submitFlow uses writeKey, which submit has just set for this signature.
            submitFlow(active, body, avatar)
        }
    }

    private fun endSession(message: String) {
        // Clears only local state, which is why the callers log out on the server first.
        api.clear()
        loggedIn = false
        forcedPassword = false
        profile = JSONObject()
        data = JSONObject()
        form = null
        stack.clear()
        notice = message
        policy = JSONObject()
    }

    fun logout() = runTask {
        // A failed server logout throws, so the local session is kept and the error is shown.
        api.call("auth/logout", "POST", key = UUID.randomUUID().toString())
        endSession("已安全退出登录。")
        // The policy is reloaded because endSession emptied it and login requires it.
        policy = api.call("auth/login-policy", authenticated = false).obj("data").obj("documents").obj("teacher_responsibility")
    }

    private suspend fun loginFlow(account: String, password: String) {
        // The policy's id and content_sha256 are sent, so the login is tied to the document
        // version that was shown.
        val body =
          json(
            "account" to account.trim(),
            "password" to password,
            "device_name" to "满分老师 · ${Build.MODEL}",
            "device_id" to api.deviceId,
            "responsibility_confirmed" to true,
            "first_login_confirmed" to true,
            "responsibility_documents" to
              json("teacher_responsibility" to json("id" to str(policy, "id"), "sha256" to str(policy, "content_sha256"))),
          )
        val session = obj(api.call("auth/login", "POST", body, authenticated = false), "data")
        // A non-teacher session is accepted only long enough to log it out on the server; the
        // finally always clears it locally before the 403 is raised.
        if (str(obj(session, "user"), "role") != "teacher") {
          api.accept(session)
          try { api.call("auth/logout", "POST", key = UUID.randomUUID().toString()) } finally { api.clear() }
          throw ApiFailure(403, "wrong_role", "请使用老师账号登录。")
        }
        api.accept(session)
        loggedIn = true
        notice = ""
        stack.clear()
        page = Page("students")
        tab = 1
        // A forced change opens the password form in place of loading data, the same as at
        // start-up.
        forcedPassword = api.mustChangePassword
        if (forcedPassword) passwordForm() else initialize()
    }

    private suspend fun submitFlow(current: EditForm, payload: JSONObject, avatar: ByteArray?) {
        // Billing forms go through reserve, execute and confirm. Other forms are sent directly,
        // and only they send the avatar.
        val response = if (current.billingAction.isNotEmpty()) {
          api.reserveWrite(str(profile, "id"), current.path, current.method, payload, writeKey)
          pendingWrite = api.pendingWrite()
          executeReserved(current.path, current.method, payload, writeKey)
        } else {
          api.call(current.path, current.method, payload, writeKey, avatar = avatar)
        }
        when (current.next) {
          "password" -> {
            // The session returned by the password change is accepted first, so the logout call
            // below can authenticate.
            api.accept(obj(response, "data"))
            api.call("auth/logout", "POST", key = UUID.randomUUID().toString())
            endSession("密码已修改，请使用新密码重新登录。")
            policy = obj(obj(obj(api.call("auth/login-policy", authenticated = false), "data"), "documents"), "teacher_responsibility")
            return
          }
          "phone" -> {
            // Only the local session is cleared here; no server logout is made.
            endSession("登录手机号已修改，请使用新手机号重新登录。")
            policy = obj(obj(obj(api.call("auth/login-policy", authenticated = false), "data"), "documents"), "teacher_responsibility")
            return
          }
        }
        form = null
        notice = str(response, "message").ifBlank { "已保存" }
        // The new record's page is pushed on top of the current one, using the id from the reply.
        if (current.next == "student") {
          stack.add(page)
          page = Page("student", str(obj(response, "data"), "id"))
        }
        lifecycleDestination(current.path, response)
        // Billing changes affect the profile, so it is fetched again before the page reloads.
        if (current.billingAction.isNotEmpty()) profile = obj(api.call("teacher/profile"), "data")
        loadPage()
    }

    private suspend fun runTaskFlow(block: suspend () -> Unit) {
        try {
          block()
        } catch (cause: CancellationException) {
          throw cause
        } catch (cause: Exception) {
          error = when (cause) {
            is ApiFailure -> cause.message
            is IOException -> "网络连接失败，请检查网络。保存结果未确认时，请先刷新核对，再重试。"
            is IllegalArgumentException, is IllegalStateException -> cause.message ?: "操作信息异常，请核对后重试。"
            else -> "操作未完成，请重试。"
          }
          // A 401 clears the session and screen state but not error, so the message stays on the
          // login screen.
          if (cause is ApiFailure && cause.status == 401) {
            api.clear()
            loggedIn = false
            form = null
            data = JSONObject()
            profile = JSONObject()
            stack.clear()
            policy = JSONObject()
          }
          // The server can require a password change at any call. This reopens the forced form,
          // which back and switchTab cannot dismiss.
          if (cause is ApiFailure && cause.code == "password_change_required") {
            forcedPassword = true
            passwordForm()
          }
        } finally {
          // This runs after success, failure and cancellation alike, so busy never stays stuck.
          busy = false
        }
    }
}
