/*
 * Defines two Android update channels, each pairing a wire identifier with its package name and a
 * release path prefix.
 */
package com.selvero.manfen.updates

enum class ApkUpdateChannel(
    val wire: String,
    val packageName: String,
    val pathPrefix: String,
) {
    STUDENT(
        wire = "student_android",
        packageName = "com.selvero.manfen",
        pathPrefix = "android/releases",
    ),
    TEACHER(
        wire = "teacher_android",
        packageName = "com.selvero.manfen.teacher",
        pathPrefix = "teacher-android/releases",
    ),
}
