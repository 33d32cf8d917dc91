/*
 * Holds the shared phone-number and password-length checks for teacher account input.
 */
package com.selvero.manfen.teacher

object TeacherAccountUi {
    fun validPhone(value: String) = Regex("^1[3-9][0-9]{9}$").matches(value.trim())
    fun validPassword(value: String) = value.length >= 6
}
