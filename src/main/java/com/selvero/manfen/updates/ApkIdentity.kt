/*
 * Identity values read from an installed or archived APK's package info.
 */
package com.selvero.manfen.updates

data class ApkIdentity(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val signerSha256: String,
    val debuggable: Boolean,
)
