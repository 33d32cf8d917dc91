/*
 * Turns speech-assessment result JSON into Chinese display text: status maps a status code to a
 * message, dimensions formats four score fields into label/value pairs, and adopted decides
 * whether a result counts as the saved one.
 */
package com.selvero.manfen.teacher

import org.json.JSONObject
import java.util.Locale

object SpeechResultUi {
 /**
  * Unrecognised codes pass through unchanged, and only a blank one falls back to a generic
  * no-score message.
  */
 fun status(value: String) = when (value) {
  "succeeded" -> "评测完成"
  "obsolete" -> "此次评测未采用，请以已保存成绩为准"
  "running" -> "评测中"
  "confirmation_required" -> "结果正在确认，尚无评分"
  "pending" -> "等待评测"
  "retry_wait" -> "等待评分重试，录音已保留"
  "failed", "permanent_failed" -> "未获得评分，录音已保留"
  "not_configured" -> "等待评分重试，录音已保留"
  "unknown" -> "结果正在确认，尚无评分"
  else -> value.ifBlank { "尚未获得评分" }
 }

 fun dimensions(data: JSONObject): List<Pair<String, String>> {
  // Missing, null or non-numeric keys yield the no-score text; percent fields hold fractions, so
  // 0.873 becomes "87.3%".
  fun number(key: String, percent: Boolean = false, unknownWhenNegative: Boolean = false): String {
   if (data.isNull(key)) return "未获得评分"
   val raw = data.optDouble(key, Double.NaN)
   if (!raw.isFinite()) return "未获得评分"
   // A negative value is shown as unmatched instead of as a number.
   if (unknownWhenNegative && raw < 0) return "未匹配"
   val value = if (percent) raw * 100 else raw
   return "%.1f".format(Locale.CHINA, value) + if (percent) "%" else ""
  }
  // Suggested score and accuracy are shown unscaled, while fluency and completion are shown as
  // percentages.
  return listOf("建议分（满分100）" to number("suggested_score"), "准确度" to number("pron_accuracy", unknownWhenNegative = true), "流利度" to number("pron_fluency", true), "完整度" to number("pron_completion", true))
 }

 /**
  * True only for a succeeded status not flagged historical_result; a missing flag counts as false.
  */
 fun adopted(data: JSONObject) = data.str("status") == "succeeded" && !data.optBoolean("historical_result")
}
