/*
 * Runs the in-app update flow under Robolectric, with StandIn as the release server: check,
 * download, verify, and hand-off to the installer. start holds release 1.0.12 (code 13), applies
 * the caller's StandIn changes, prepares the device and waits for the update dialog's download
 * button. started polls for the next activity started for a result, which is how tests see the
 * settings screen and the installer.
 */
package com.selvero.manfen.updates

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import com.selvero.manfen.stubs.StandIn
import com.selvero.manfen.stubs.StandInDevice
import com.selvero.manfen.stubs.sha256
import com.selvero.manfen.teacher.AppDriver
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    /** An exception that reaches the main thread's handler ends the test as it ends the app on a device. */
    private fun launch(before: () -> Unit) = AppDriver.launch {
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        before()
    }

    @After
    fun restoreHandler() = Thread.currentThread().setUncaughtExceptionHandler(null)

    private fun start(canInstall: Boolean = true, release: StandIn.() -> Unit = {}) = launch {
        StandIn.holdRelease(StandInDevice.releaseApk, "1.0.12", 13)
        // Runs the caller's changes after the release is held, so they can corrupt or alter it.
        StandIn.release()
        StandInDevice.prepare(canInstall)
    }.waitFor("更新满分 1.0.12").waitFor("下载")

    private fun AppDriver.started(): ShadowActivity.IntentForResult {
        // Waits up to 15 seconds, idling the main looper between checks so queued work can start
        // the activity; on timeout the message lists the screen texts.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(activity).nextStartedActivityForResult?.let { return it }
            check(System.currentTimeMillis() < end) { "nothing started; screen: ${texts()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(15)
        }
    }

    @Test
    fun withNoReleaseTheUpdateDialogSaysThereIsNone() {
        val app = launch { StandInDevice.prepare() }
        // Opens the update dialog through the view model stored under the app's key.
        ViewModelProvider(app.activity)["manfen-software-update", ApkUpdateViewModel::class.java].open()
        app.waitFor("当前暂无可用更新。")
    }

    @Test
    fun aNewerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() {
        // With installs not allowed, the download stops at the permission prompt.
        val app = start(canInstall = false).click("下载").waitFor("允许并安装")
        val settings = app.click("允许并安装").started()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals("package:com.selvero.manfen.teacher", settings.intent.dataString)
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        // Grants the permission and returns RESULT_OK to the activity, as the settings screen
        // would.
        shadowOf(app.activity).callOnActivityResult(settings.requestCode, Activity.RESULT_OK, null)
        val install = app.waitFor("安装更新").click("安装更新").started().intent
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        val sha = sha256(StandInDevice.releaseApk.readBytes())
        // The installer gets a content URI named by the APK's SHA-256, with read permission
        // granted.
        assertEquals("content://com.selvero.manfen.teacher.apk-updates/apk_updates/$sha.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aDownloadNotMatchingTheMetadataFailsAndKeepsNothing() {
        val app = start { corruptDownload() }.click("下载").waitFor("未能完成更新，请重试。")
        // After the failed check, the update cache dir holds no file except state.json.
        val kept = File(app.activity.cacheDir, "manfen-apk-updates-v1").walk().filter { it.isFile && it.name != "state.json" }
        assertEquals(emptyList<File>(), kept.toList())
    }

    @Test
    fun aReleaseChangedAfterTheDownloadAsksForANewCheck() {
        val app = start().click("下载").waitFor("安装更新")
        // The second mirror changes the announced download_url, so installing finds changed
        // metadata, refuses, and starts nothing.
        StandIn.moveRelease(StandIn.MIRROR_TWO)
        app.click("安装更新").waitFor("新版信息已变化，请重新检查并下载。")
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
    }
}
