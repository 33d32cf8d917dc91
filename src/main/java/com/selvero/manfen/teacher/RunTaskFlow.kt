package com.selvero.manfen.teacher

import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun TeacherViewModel.runTaskFlow(block: suspend () -> Unit) {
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
      // A 401 drops local credentials and every cached view state, leaving the app logged out.
      if (cause is ApiFailure && cause.status == 401) {
        api.clear()
        loggedIn = false
        form = null
        data = JSONObject()
        profile = JSONObject()
        stack.clear()
        policy = JSONObject()
      }
      if (cause is ApiFailure && cause.code == "password_change_required") {
        forcedPassword = true
        passwordForm()
      }
    } finally {
      // Reset on every outcome, including cancellation.
      busy = false
    }
  }
