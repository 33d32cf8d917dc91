package com.selvero.manfen.teacher

import android.os.Build
import java.util.UUID

internal suspend fun TeacherViewModel.loginFlow(account: String, password: String) {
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
    val data = obj(api.call("auth/login", "POST", body, auth = false), "data")
    // Only the teacher role may stay signed in; any other role is rejected with a 403 after the
    // server session is ended.
    if (str(obj(data, "user"), "role") != "teacher") {
      api.accept(data)
      // The session is accepted first so logout can authenticate; clear runs in finally, so local
      // credentials are dropped even when logout fails.
      try { api.call("auth/logout", "POST", idempotency = UUID.randomUUID().toString()) } finally { api.clear() }
      throw ApiFailure(403, "wrong_role", "请使用老师账号登录。")
    }
    api.accept(data)
    loggedIn = true
    notice = ""
    stack.clear()
    page = Page("students")
    tab = 1
    forcedPassword = obj(data, "user").optBoolean("must_change_password")
    if (forcedPassword) passwordForm() else initialize()
  }
