package com.selvero.manfen.teacher

import java.util.UUID
import org.json.JSONObject

internal suspend fun TeacherViewModel.submitFlow(current: EditForm, payload: JSONObject, avatar: ByteArray?) {
    // Writes with a billing action are first reserved under the same writeKey and recorded as
    // pending before execution.
    val response = if (current.billingAction.isNotEmpty()) {
      api.reserveWrite(str(profile, "id"), current.path, current.method, payload, writeKey)
      pendingWrite = api.pendingWrite()
      executeReserved(current.path, current.method, payload, writeKey)
    } else {
      api.call(current.path, current.method, payload, writeKey, avatar = avatar)
    }
    when (current.next) {
      "password" -> {
        // After a password change the returned session is adopted only long enough to log out,
        // then the login policy is reloaded for the next sign-in.
        api.accept(obj(response, "data"))
        api.call("auth/logout", "POST", idempotency = UUID.randomUUID().toString())
        endSession("密码已修改，请使用新密码重新登录。")
        policy = obj(obj(obj(api.call("auth/login-policy", auth = false), "data"), "documents"), "teacher_responsibility")
        return
      }
      "phone" -> {
        endSession("登录手机号已修改，请使用新手机号重新登录。")
        policy = obj(obj(obj(api.call("auth/login-policy", auth = false), "data"), "documents"), "teacher_responsibility")
        return
      }
    }
    form = null
    notice = str(response, "message").ifBlank { "已保存" }
    if (current.next == "student") {
      stack.add(page)
      page = Page("student", str(obj(response, "data"), "id"))
    }
    lifecycleDestination(current.path, response)
    // Billed writes refresh the profile.
    if (current.billingAction.isNotEmpty()) profile = obj(api.call("teacher/profile"), "data")
    loadPage()
  }
