/*
 * Draws three screens from the view model's current page data: the wallet with its balance
 * changes, the teacher's profile, and a searchable course list. Each screen reads the loaded JSON
 * from vm.data and ends with LoadMore when it is a paged list; the wallet and profile draw nothing
 * until data has arrived. A profile save collects the typed field values, validates them through
 * TeacherProfileUi.prepareProfile, merges any extra keys, opens a matching EditForm with vm.edit
 * and then calls vm.submit, optionally with avatar bytes. Buttons are disabled while vm.busy is
 * true.
 */
package com.selvero.manfen.teacher

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.selvero.manfen.updates.LocalSoftwareUpdate
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun WalletScreen(vm: TeacherViewModel) {
    val data = vm.data
    // An empty object means nothing is loaded yet, so the screen stops here.
    if (data.length() == 0) return
    Panel {
        // optLong returns 0 for a missing key, so a missing balance is shown as money(0) rather
        // than hidden.
        PairRow("当前余额", BillingUi.money(data.optLong("balance_cents")))
        Text("余额变动按时间倒序列出，扣款以负数显示。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
    val items = rows(data, "items")
    if (items.isEmpty()) Panel(noBalanceChangesText)
    items.forEach { item ->
        Panel {
            Text(str(item, "description", "余额变动"), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            PairRow("金额", BillingUi.money(item.optLong("amount_cents")))
            PairRow("变动后余额", BillingUi.money(item.optLong("balance_cents")))
            PairRow("时间", TeachingUi.time(str(item, "created_at")))
        }
    }
    // The button is shown only while fewer rows are loaded than the response's total.
    LoadMore(vm)
}

@Composable
fun ProfileScreen(vm: TeacherViewModel) {
    val profile = vm.data
    if (profile.length() == 0) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val openUpdate = LocalSoftwareUpdate.current
    // Both the fields and the typed values are keyed on the profile object, so a newly loaded
    // profile rebuilds them and any unsaved typing is dropped.
    val fields = remember(profile) { TeacherProfileUi.studentFields(profile) }
    // Each field starts from its loaded value; the Input callbacks below write into this map by
    // field key.
    val values = remember(profile) { mutableStateMapOf<String, String>().apply { fields.forEach { put(it.key, it.value) } } }
    var leaving by remember { mutableStateOf(false) }
    // vm.submit sends only for an active form, so the save opens one carrying the typed values; a refused save stays editable there.
    fun save(extra: JSONObject = JSONObject(), avatar: ByteArray? = null) {
        // prepareProfile signals invalid input with IllegalArgumentException; its message, or a
        // default text, becomes a local error and nothing is sent.
        val prepared = try {
            TeacherProfileUi.prepareProfile(JSONObject(values.toMap()))
        } catch (failure: IllegalArgumentException) {
            vm.localError(failure.message ?: "请核对学生展示资料。")
            return
        }
        // Extra keys are copied after validation, so an extra key overwrites a prepared key of the
        // same name; removing the avatar sends remove_avatar = true this way.
        extra.keys().forEach { prepared.put(it, extra.get(it)) }
        // The form carries the current typed values, so if the save is refused the teacher sees
        // what they typed rather than the loaded profile.
        vm.edit(EditForm("学生看到的资料", "teacher/profile", "PUT", fields.map { it.copy(value = values[it.key].orEmpty()) }, governance = false))
        vm.submit(prepared, avatar)
    }
    // GetContent hands back a null uri when the picker is cancelled, and then nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // The image is loaded in the composition's coroutine scope; any failure, whatever its
            // cause, shows the same message about the image not being readable or being smaller
            // than 128×128 pixels.
            runCatching { loadSquareJpeg(context, uri) }
                .onSuccess { save(avatar = it) }
                .onFailure { vm.localError("头像图片无法读取，请选择不小于128×128像素的图片。") }
        }
    }
    Heading(TeacherProfileUi.displayName(profile), "学生端显示的老师名称")
    Panel {
        PairRow("姓名", str(profile, "name"))
        PairRow("登录手机号", str(profile, "phone"))
        PairRow("余额", BillingUi.money(profile.optLong("balance_cents")))
        // A null avatar_url means the default avatar, and it also keeps the restore button below
        // disabled.
        PairRow("头像", if (profile.isNull("avatar_url")) "默认头像" else "已上传")
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ picker.launch("image/*") }, enabled = !vm.busy) { Text("更换头像") }
            TextButton({ save(json("remove_avatar" to true)) }, enabled = !vm.busy && !profile.isNull("avatar_url"), content = restoreDefaultAvatarLabel)
        }
    }
    Panel {
        Text("学生看到的资料", fontSize = 18.sp, fontWeight = FontWeight.Medium)
        // Each input is tagged with its field key and writes into the values map, which save
        // reads.
        fields.forEach { field -> Input(field.label, values[field.key].orEmpty(), { values[field.key] = it }, field.key, field.type, !vm.busy) }
        Action("保存学生资料", { save() }, !vm.busy)
    }
    Action("修改登录密码", vm::passwordForm, !vm.busy, true)
    Action("软件更新", openUpdate, !vm.busy, true)
    Action("退出登录", { leaving = true }, !vm.busy, true)
    // Confirming closes the dialog before calling logout; dismissing or cancelling only closes it.
    if (leaving) AlertDialog(
        onDismissRequest = { leaving = false },
        confirmButton = { TextButton({ leaving = false; vm.logout() }, enabled = !vm.busy, content = confirmLogoutLabel) },
        dismissButton = { TextButton({ leaving = false }, content = cancelLogoutLabel) },
        title = logoutTitle,
    )
}

@Composable
fun CoursesScreen(vm: TeacherViewModel) {
    // The subtitle is the grade label for page.owner, which StudentScreen sets to the grade when
    // it opens this page.
    Heading("课程选择", BillingUi.gradeLabel(vm.billingPolicy, vm.page.owner))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Typing only changes vm.search; the list reloads when the search button calls refresh.
        OutlinedTextField(vm.search, { vm.search = it }, Modifier.weight(1f).testTag("course-search"), !vm.busy, singleLine = true, placeholder = courseSearchPlaceholder)
        TextButton(vm::refresh, enabled = !vm.busy, content = courseSearchLabel)
    }
    val items = rows(vm.data, "items")
    // The empty message needs the items key to be present, so nothing shows before the first
    // response while "no match" does show after an empty search.
    if (vm.data.has("items") && items.isEmpty()) Panel(noMatchingCoursesText)
    items.forEach { item ->
        Panel {
            Text(str(item, "title"), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            PairRow("年级", BillingUi.gradeLabel(vm.billingPolicy, str(item, "grade")))
            // A missing lesson_count reads as 0, giving "0课".
            PairRow("课时", "${item.optInt("lesson_count")}课")
        }
    }
    LoadMore(vm)
}
