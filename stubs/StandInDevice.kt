// Device side of the stand-in, used when running the app under Robolectric here: what the device reports for
// the installed teacher app (1.0.11, versionCode 12, not debuggable, signed with the stub release's test key),
// whether it may request package installs, and the stub release APK's archive info at the paths the updater
// keeps it (Robolectric parses the archive's manifest but returns null once asked for signing certificates).
package com.selvero.manfen.stubs

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.KeyStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object StandInDevice {
    /** The signed 1.0.12 (versionCode 13) APK that build/resources.sh makes. */
    val releaseApk = File("target/stub-release/teacher-1.0.12.apk")
    private val key = File("target/stub-release/test-key.p12")

    /** Gives the device's answers (installs allowed only with [canInstall]); call before MainActivity is created. */
    fun prepare(canInstall: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        val store = KeyStore.getInstance("PKCS12").apply { key.inputStream().use { load(it, "testpass".toCharArray()) } }
        val signer = Signature(store.getCertificate("test").encoded)
        fun signed(info: PackageInfo) = info.apply {
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
            applicationInfo!!.flags = applicationInfo!!.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        }
        signed(pm.getInternalMutablePackageInfo(app.packageName)).apply { versionName = "1.0.11"; longVersionCode = 12 }
        pm.setCanRequestPackageInstalls(canInstall)
        val archive = signed(checkNotNull(app.packageManager.getPackageArchiveInfo(releaseApk.path, 0)))
        val dir = File(app.cacheDir.canonicalFile, "manfen-apk-updates-v1")
        val sha = sha256(releaseApk.readBytes())
        listOf("partial/$sha.part", "ready/$sha.apk").forEach { pm.setPackageArchiveInfo(File(dir, it).path, archive) }
    }
}
