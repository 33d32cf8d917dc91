/*
 * Checks, without the UI, how BillingUi.quote prices against a fixed policy and how
 * TeacherWriteIntent matches replayed writes and confirms server answers; every refusal is
 * expected as IllegalArgumentException.
 */
package com.selvero.manfen.teacher

import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeacherRulesTest {
    /**
     * Grade 5 has both presets and 600 cents per custom day; ielts has presets but a null custom
     * price.
     */
    private val policy = JSONObject(
        """{"version":2,"classes_enabled":false,"multiple_grade_purchases":true,"separate_grade_expiry":true,
        "grades":{"5":{"label":"五年级","180":90000,"360":160000,"custom_per_day":600},
        "ielts":{"label":"雅思","180":200000,"360":360000,"custom_per_day":null}}}"""
    )

    @Test
    fun quoteTakesPresetOrDailyPriceAndRefusesTheRest() {
        // A preset length takes its preset price and is refundable.
        assertEquals(BillingQuote("5", 180, 90000, true), BillingUi.quote(policy, "5", "180"))
        // A custom 30-day length costs 30 × 600 = 18000 cents and is not refundable.
        val custom = BillingUi.quote(policy, "5", "30")
        assertEquals(18000L, custom.priceCents)
        assertFalse(custom.refundable)
        // Refused: custom days where custom_per_day is null, 361 days, a leading zero, 90 against
        // a 180 minimum, 1 day, a grade not in the policy, and any quote while classes_enabled is
        // true.
        listOf(
            { BillingUi.quote(policy, "ielts", "30") },
            { BillingUi.quote(policy, "5", "361") },
            { BillingUi.quote(policy, "5", "030") },
            { BillingUi.quote(policy, "5", "90", 180) },
            { BillingUi.quote(policy, "5", "1") },
            { BillingUi.quote(policy, "7", "180") },
            { BillingUi.quote(JSONObject(policy.toString()).put("classes_enabled", true), "5", "180") },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }

    @Test
    fun aReservedWriteReplaysOnlyAsTheSameWrite() {
        val key = UUID.randomUUID().toString()
        val payload = json("student_grade" to "5", "valid_days" to 180, "note" to null)
        // With nothing saved, a new write passes if its owner and key are acceptable.
        TeacherWriteIntent.validate(null, "7", "teacher/students", "POST", payload, key)
        val saved = JSONObject(json("owner" to "7", "path" to "teacher/students", "method" to "POST", "payload" to payload, "key" to key).toString())
        // A saved write matches only the same owner, path, method, payload content and key; a
        // reparsed copy of the payload counts as equal.
        TeacherWriteIntent.validate(saved, "7", "teacher/students", "POST", JSONObject(payload.toString()), key)
        // Changing any one of those is refused, as are an empty owner and the key short with
        // nothing saved.
        listOf(
            { TeacherWriteIntent.validate(saved, "8", "teacher/students", "POST", payload, key) },
            { TeacherWriteIntent.validate(saved, "7", "teacher/students/3/renew", "POST", payload, key) },
            { TeacherWriteIntent.validate(saved, "7", "teacher/students", "POST", json("student_grade" to "6"), key) },
            { TeacherWriteIntent.validate(saved, "7", "teacher/students", "POST", payload, UUID.randomUUID().toString()) },
            { TeacherWriteIntent.validate(null, "", "teacher/students", "POST", payload, key) },
            { TeacherWriteIntent.validate(null, "7", "teacher/students", "POST", payload, "short") },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }

    @Test
    fun teachingAnswersMustNameTheirRecord() {
        val id = "01HZZZZZZZZZZZZZZZZZZZZZZZ"
        val other = "01HYYYYYYYYYYYYYYYYYYYYYYY"
        val answer = json("data" to json("id" to id))
        // The confirmed id comes from data.id; an item path must name that same id.
        assertEquals(id, TeacherWriteIntent.confirmedTeachingId("teacher/grade-exams", answer))
        assertEquals(id, TeacherWriteIntent.confirmedTeachingId("teacher/grade-exams/$id/publish", answer))
        assertThrows(IllegalArgumentException::class.java) { TeacherWriteIntent.confirmedTeachingId("teacher/grade-exams/$other/publish", answer) }
        // A short numeric id such as 12 is refused.
        assertThrows(IllegalArgumentException::class.java) { TeacherWriteIntent.confirmedTeachingId("teacher/grade-exams", json("data" to json("id" to "12"))) }
        // The saved write is dropped after 400, 403, 404, 409 and 422, and kept after 401, 408,
        // 429, 500 and 503.
        assertTrue(listOf(400, 403, 404, 409, 422).all(TeacherWriteIntent::clearAfterRejection))
        assertFalse(listOf(401, 408, 429, 500, 503).any(TeacherWriteIntent::clearAfterRejection))
    }
}
