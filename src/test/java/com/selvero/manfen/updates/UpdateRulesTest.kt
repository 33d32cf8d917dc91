/*
 * Checks the update rules as plain functions: parsing release metadata, comparing a release with
 * the installed and downloaded identities, the startup check, and the private state store. answer
 * and releaseJson build the exact metadata shape, with the host and size open to override where a
 * test needs a bad value.
 */
package com.selvero.manfen.updates

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private val sha = "a".repeat(64)
    /**
     * Installed build 1.0.11, code 12, not debuggable: one code below the release.
     */
    private val installed = ApkIdentity("com.selvero.manfen.teacher", "1.0.11", 12, "b".repeat(64), false)

    private fun answer(release: Any = releaseJson()) = JSONObject().put(
        "data", JSONObject().put("metadata_version", 1).put("channel", "teacher_android").put("release", release)
    )

    private fun releaseJson(host: String = "download.mirror-one.example", size: Any = 2048) = JSONObject()
        .put("channel", "teacher_android").put("package_name", "com.selvero.manfen.teacher").put("version_name", "1.0.12")
        .put("version_code", 13).put("sha256", sha).put("size_bytes", size).put("signer_sha256", JSONObject.NULL)
        .put("download_url", "https://$host/teacher-android/releases/1.0.12/$sha.apk")

    /**
     * Parsed anew on each access; !! holds because the default answer has a release.
     */
    private val release get() = ApkReleaseMetadata.fromApi(answer(), ApkUpdateChannel.TEACHER)!!

    @Test
    fun metadataIsTakenOnlyInItsExactForm() {
        assertEquals(2048L, release.sizeBytes)
        // release:null means no update and gives null, not an error.
        assertNull(ApkReleaseMetadata.fromApi(answer(JSONObject.NULL), ApkUpdateChannel.TEACHER))
        // Refused: a host other than the expected mirror, a fractional size, or a zero size.
        listOf(answer(releaseJson(host = "download.other.example")), answer(releaseJson(size = 2048.5)), answer(releaseJson(size = 0)))
            .forEach { assertThrows(IllegalArgumentException::class.java) { ApkReleaseMetadata.fromApi(it, ApkUpdateChannel.TEACHER) } }
    }

    @Test
    fun onlyANewerBuildOfTheSameSignerMatches() {
        assertTrue(ApkUpdateIdentityPolicy.isNewer(release, installed))
        // An equal code isn't newer.
        assertFalse(ApkUpdateIdentityPolicy.isNewer(release.copy(versionCode = 12), installed))
        // Without a code, names compare part by part as numbers: 1.0.9 is older than 1.0.11,
        // though it sorts after it as text, and 1.1.0 is newer.
        assertFalse(ApkUpdateIdentityPolicy.isNewer(release.copy(versionCode = null, versionName = "1.0.9"), installed))
        assertTrue(ApkUpdateIdentityPolicy.isNewer(release.copy(versionCode = null, versionName = "1.1.0"), installed))
        val archive = installed.copy(versionName = "1.0.12", versionCode = 13)
        // The archive must carry the release's name and code and the installed signer and
        // debuggable flag; changing any of these is refused.
        ApkUpdateIdentityPolicy.requireMatches(release, installed, archive)
        listOf(archive.copy(signerSha256 = "c".repeat(64)), archive.copy(debuggable = true), archive.copy(versionCode = 14), archive.copy(versionName = "1.0.13"))
            .forEach { assertThrows(IllegalArgumentException::class.java) { ApkUpdateIdentityPolicy.requireMatches(release, installed, it) } }
    }

    @Test
    fun startupCheckKeepsAReadyDownloadAndSkipsOlderReleases() = runBlocking {
        val ready = ApkUpdateState(ApkUpdatePhase.READY, release, 2048, 13)
        // A fetch slower than the 20 ms timeout gives FAILED but keeps the downloaded release.
        val timedOut = ApkStartupCheck.run(ready, { delay(5_000); release }, { installed }, timeoutMs = 20)
        assertEquals(ApkUpdatePhase.FAILED, timedOut.phase)
        assertEquals(release, timedOut.release)
        // If the fetched release equals the ready one, the same state object comes back.
        assertSame(ready, ApkStartupCheck.run(ready, { release }, { installed }))
        // A release older than the installed build turns the state into NO_UPDATE.
        assertEquals(ApkUpdatePhase.NO_UPDATE, ApkStartupCheck.run(ready, { release.copy(versionCode = 11) }, { installed }).phase)
        assertEquals(ApkUpdatePhase.AVAILABLE, ApkStartupCheck.run(ApkUpdateState(), { release }, { installed }).phase)
    }

    @Test
    fun storeReadsBackWhatItWrote() {
        val store = ApkUpdatePrivateStore(RuntimeEnvironment.getApplication(), ApkUpdateChannel.TEACHER)
        // An empty store reads as null.
        assertNull(store.read())
        val state = ApkUpdateState(ApkUpdatePhase.READY, release, 2048, 13, "not stored", "d".repeat(64))
        store.write(state)
        // message isn't stored, so it reads back as null with all else equal.
        assertEquals(state.copy(message = null), store.read())
    }
}
