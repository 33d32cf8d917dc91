/*
 * Runs an in-app APK self-update: it fetches release metadata from a fixed endpoint, downloads the
 * archive into a private store, verifies it and builds an install intent. At most one background
 * task runs at a time, because launchOne gates it under taskLock using the live task,
 * installPreparation and the httpWorkers count. Phase changes mostly go through persist, which
 * writes the store before it publishes to the state flow, so restoreSaved can resume from the last
 * written phase after a restart. A download streams into a partial file, is size- and
 * hash-checked, verified, moved to a ready file and verified again. prepareInstallIntent refuses
 * to run while a task or HTTP call is live, and it rechecks the remote release before granting the
 * archive to the installer.
 */
package com.selvero.manfen.updates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * The init block makes construction throw IllegalArgumentException when the channel names a
 * package other than the running app's.
 */
internal class ApkUpdateController(
    context: Context,
    private val channel: ApkUpdateChannel,
    private val scope: CoroutineScope,
) {
    /**
     * Holds the application context, so the controller never keeps a reference to the context
     * passed in.
     */
    private val context = context.applicationContext
    internal val store by lazy { ApkUpdatePrivateStore(this.context, channel) }
    internal val verifier = AndroidApkUpdateVerifier(this.context)
    /**
     * Redirects, connection retries and cookies are all disabled, so each request goes only to the
     * URL it was given and is tried once. readTimeout bounds each stalled read, and callTimeout
     * caps a whole call, including a full download, at ten minutes.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .cookieJar(CookieJar.NO_COOKIES)
        .build()
    internal val mutableState = MutableStateFlow(ApkUpdateState())
    val state: StateFlow<ApkUpdateState> = mutableState.asStateFlow()

    /**
     * The current background job. Its own finally clears it only while it is still the current
     * one.
     */
    private var task: Job? = null
    /**
     * True while prepareInstallIntent is between its checks and its finally. launchOne refuses to
     * start a task while it is set.
     */
    private var installPreparation = false
    private val taskLock = Any()
    /**
     * Counts OkHttp calls whose callback has not yet finished. A nonzero count blocks new tasks,
     * install preparation and deletion of the partial file.
     */
    internal val httpWorkers = AtomicInteger()

    init { require(this.context.packageName == channel.packageName) }

    /**
     * Returns false without doing anything when launchOne refuses to start.
     */
    fun restore(): Boolean = launchOne {
        restoreSaved()
    }

    fun checkOnStartup(): Boolean =
        launchOne {
            // Restores without publishing, so the saved state is not shown before CHECKING. A read
            // or verify error falls back to a blank state instead of failing the check, and
            // cancellation is rethrown so cancel still ends the task.
            val previous =
                try {
                    restoreSaved(false) ?: state.value
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    ApkUpdateState()
                }
            mutableState.value = previous.copy(
                phase = ApkUpdatePhase.CHECKING,
            )
            // Replaces CHECKING in the flow with the check's outcome. This line itself does not
            // write the store.
            mutableState.value = ApkStartupCheck.run(
                previous,
                CheckOnStartupFetchCurrentRef(this),
                CheckOnStartupIoIdentity(this),
            )
        }

    /**
     * Returns null when nothing is stored. A saved in-flight phase becomes INTERRUPTED, because no
     * task survives to finish it. For READY, a matching installed app turns the state into
     * NO_UPDATE; otherwise the stored APK is re-verified, and any error propagates to the caller.
     */
    private suspend fun restoreSaved(expose: Boolean = true): ApkUpdateState? {
        val saved = withContext(Dispatchers.IO) { store.read() } ?: return null
        val release = saved.release
        if (saved.phase != ApkUpdatePhase.READY || release == null) {
            return if (saved.phase in setOf(
                    ApkUpdatePhase.CHECKING,
                    ApkUpdatePhase.DOWNLOADING,
                    ApkUpdatePhase.VERIFYING,
                )
            ) {
                saveRestored(
                    expose,
                    saved.copy(
                        phase = ApkUpdatePhase.INTERRUPTED,
                        message = "下载已暂停，可重新下载。",
                    ),
                )
            } else {
                if (expose) mutableState.value = saved
                saved
            }
        }
        val installed = withContext(Dispatchers.IO) {
            verifier.installedIdentity()
        }
        // Falls back to the metadata's signer when no archive signer was recorded.
        val archiveSigner = saved.archiveSignerSha256 ?: release.signerSha256
        // A debuggable install never counts as matching, so the ready archive is kept for it.
        if (
            installed.packageName == release.packageName &&
            installed.versionName == release.versionName &&
            installed.versionCode == saved.archiveVersionCode &&
            archiveSigner != null &&
            installed.signerSha256 == archiveSigner &&
            !installed.debuggable
        ) return saveRestored(
            expose,
            saved.copy(
                phase = ApkUpdatePhase.NO_UPDATE,
                message = "已是当前版本。",
            ),
        )
        // The identity returned here refreshes the recorded archive version code and signer.
        val verified = withContext(Dispatchers.IO) {
            verifier.verify(store.apk(release), release)
        }
        return saveRestored(
            expose,
            saved.copy(
                archiveVersionCode = verified.versionCode,
                archiveSignerSha256 = verified.signerSha256,
            ),
        )
    }

    // Hidden restores only write the store; exposed ones also publish the state.
    private suspend fun saveRestored(
        expose: Boolean,
        nextState: ApkUpdateState,
    ): ApkUpdateState {
        if (expose) persist(nextState) else withContext(Dispatchers.IO) {
            store.write(nextState)
        }
        return nextState
    }

    /**
     * Checks first, then stops with NO_UPDATE when there is no release or the release is not
     * newer. A verified file already in the store is reused before anything is downloaded.
     */
    fun download(): Boolean = launchOne {
        persist(ApkUpdateState(phase = ApkUpdatePhase.CHECKING))
        val release = fetchCurrent()
        if (release == null) {
            persist(ApkUpdateState(
                phase = ApkUpdatePhase.NO_UPDATE,
                message = "当前暂无可用更新。",
            ))
            return@launchOne
        }
        val installed = withContext(Dispatchers.IO) { verifier.installedIdentity() }
        if (!ApkUpdateIdentityPolicy.isNewer(release, installed)) {
            persist(ApkUpdateState(
                phase = ApkUpdatePhase.NO_UPDATE,
                message = "已是当前版本。",
            ))
            return@launchOne
        }
        val existing = withContext(Dispatchers.IO) { store.apk(release) }
        if (existing.exists()) {
            val recovered = withContext(Dispatchers.IO) {
                // A null result means the existing file was not accepted, so the code falls
                // through to a fresh download.
                DownloadVerifyExisting(this@ApkUpdateController, existing, release)()
            }
            if (recovered != null) {
                persist(ApkUpdateState(
                    phase = ApkUpdatePhase.READY,
                    release = release,
                    downloadedBytes = release.sizeBytes,
                    archiveVersionCode = recovered.versionCode,
                    archiveSignerSha256 = recovered.signerSha256,
                ))
                return@launchOne
            }
        }
        // Published with no byte count; progress updates from downloadBytes follow.
        persist(ApkUpdateState(
            phase = ApkUpdatePhase.DOWNLOADING,
            release = release,
        ))
        val partial = withContext(Dispatchers.IO) { store.part(release) }
        try {
            // Passes this task's own job, so downloadBytes can confirm it still owns the task
            // before it publishes progress.
            downloadBytes(release, partial, coroutineContext.job)
            persist(ApkUpdateState(
                phase = ApkUpdatePhase.VERIFYING,
                release = release,
                downloadedBytes = release.sizeBytes,
            ))
            // The version code and signer recorded in READY come from this first verify.
            val verified = withContext(Dispatchers.IO) {
                verifier.verify(partial, release)
            }
            val stable = withContext(Dispatchers.IO) {
                DownloadMoveToReady(this@ApkUpdateController, release, partial)()
            }
            // Re-verifies the moved file. The result is discarded; the call only has to not throw.
            withContext(Dispatchers.IO) { verifier.verify(stable, release) }
            persist(ApkUpdateState(
                phase = ApkUpdatePhase.READY,
                release = release,
                downloadedBytes = release.sizeBytes,
                archiveVersionCode = verified.versionCode,
                archiveSignerSha256 = verified.signerSha256,
            ))
        } finally {
            // Deletes the partial file only while no HTTP callback is counted, because a callback
            // writes to that file. NonCancellable lets the delete run after a cancel too.
            if (httpWorkers.get() == 0) withContext(
                NonCancellable + Dispatchers.IO
            ) {
                store.part(release).delete()
            }
        }
    }

    /**
     * Publishes CANCELLED to the flow only and leaves the store alone. The store keeps the last
     * persisted phase, such as DOWNLOADING, which restoreSaved later turns into INTERRUPTED.
     * launchOne rethrows the CancellationException, so FAILED is not published over it.
     */
    fun cancel() {
        synchronized(taskLock) {
            if (task?.isCompleted == false) {
                mutableState.value = state.value.copy(
                    phase = ApkUpdatePhase.CANCELLED,
                    message = "下载已取消。",
                )
                task?.cancel()
            }
        }
    }

    /**
     * Each require throws IllegalArgumentException: when a task or HTTP call is live, when another
     * preparation is running, or when the state is not READY with a release. The flag is set
     * inside the lock and cleared in the finally, whatever the outcome.
     */
    suspend fun prepareInstallIntent(): Intent {
        val readyState =
            synchronized(taskLock) {
                require(
                    task?.isCompleted != false &&
                        !installPreparation &&
                        httpWorkers.get() == 0
                )
                val current = state.value
                require(
                    current.phase == ApkUpdatePhase.READY &&
                        current.release != null
                )
                installPreparation = true
                current
            }
        try {
            val currentRemote =
                fetchCurrent()
            // A missing or changed remote release persists RECHECK_REQUIRED and then throws, so a
            // stale archive is never handed out.
            if (currentRemote == null || currentRemote != readyState.release) {
                persist(
                    readyState.copy(
                        phase = ApkUpdatePhase.RECHECK_REQUIRED,
                        message = "新版信息已变化，请重新检查并下载。",
                    )
                )
                throw IllegalStateException()
            }
            // Fails when the app may not request installs; installPermissionIntent opens the
            // settings screen that grants it.
            require(context.packageManager.canRequestPackageInstalls())
            val apk = withContext(Dispatchers.IO) {
                val verifiedApk = store.apk(currentRemote)
                verifier.verify(verifiedApk, currentRemote)
                verifiedApk
            }
            // Makes sure the state did not change while this method was suspended on the network
            // and the verify.
            require(state.value == readyState)
            // The authority is built from the package name plus ".apk-updates", and FileProvider
            // needs a provider declared under that exact authority.
            val uri =
                FileProvider.getUriForFile(
                    context,
                    context.packageName + ".apk-updates",
                    apk,
                )
            // The read grant lets the package installer open the content URI.
            return Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } finally {
            synchronized(taskLock) { installPreparation = false }
        }
    }

    fun installPermissionIntent(): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        )

    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * Returns false when ApkStartupCheck.canStart refuses. The job is created LAZY and started
     * only after task is assigned, so the block's ownership checks, and the finally that clears
     * task, always see this job as the current one.
     */
    private fun launchOne(block: suspend () -> Unit): Boolean =
        synchronized(taskLock) {
            if (
                !ApkStartupCheck.canStart(
                    task?.isCompleted == false,
                    installPreparation,
                    httpWorkers.get(),
                )
            ) {
                return@synchronized false
            }
            val nextTask = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    block()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Any other exception becomes one generic FAILED state, which is persisted;
                    // the error itself is dropped.
                    persist(
                        ApkUpdateState(
                            phase = ApkUpdatePhase.FAILED,
                            message = "更新失败，请稍后重试。",
                        ),
                    )
                } finally {
                    synchronized(taskLock) { if (task === coroutineContext.job) task = null }
                }
            }
            task = nextTask
            nextTask.start()
            true
        }

    /**
     * Writes the store on IO before it updates the flow, so a failed write leaves the published
     * state unchanged.
     */
    internal suspend fun persist(value: ApkUpdateState) {
        withContext(Dispatchers.IO) { store.write(value) }
        mutableState.value = value
    }

    /**
     * Needs a 200 response and a body of at most 16 KiB, checked both by the declared length and
     * by counting bytes. It stops as soon as the waiting coroutine is no longer active.
     */
    internal suspend fun fetchCurrent(): ApkReleaseMetadata? = http(
        Request.Builder()
            .url("https://api.app-vendor.example/api/v1/app/android-release?channel=${channel.wire}")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .get()
            .build()
    ) { response, active ->
        require(response.code == 200)
        val body = requireNotNull(response.body)
        // A contentLength of -1 means the length is unknown and passes here. The byte count in the
        // loop still enforces the limit.
        require(body.contentLength() <= 16 * 1024)
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        body.byteStream().use { stream ->
            while (true) {
                require(active())
                val read = stream.read(buffer)
                if (read < 0) break
                // For example, with full 1024-byte reads the seventeenth read would take 16384
                // bytes to 17408 and fail here.
                require(output.size() + read <= 16 * 1024)
                output.write(buffer, 0, read)
            }
        }
        ApkReleaseMetadata.fromApi(JSONObject(output.toString("UTF-8")), channel)
    }

    private suspend fun downloadBytes(
        release: ApkReleaseMetadata,
        target: File,
        ownerJob: Job,
    ) {
        release.requireValid()
        http(
            Request.Builder()
                .url(release.downloadUrl)
                .header("Accept", "application/vnd.android.package-archive")
                .header("Accept-Encoding", "identity")
                .get()
                .build()
        ) { response, active ->
            require(response.code == 200)
            // Compressed responses are refused, so the bytes hashed and written are the archive
            // bytes themselves.
            require(
                response.header("Content-Encoding") in setOf(null, "identity")
            )
            val body = requireNotNull(response.body)
            // An unknown length (-1) is accepted here, and the loop enforces the size instead.
            require(
                body.contentLength() == -1L ||
                    body.contentLength() == release.sizeBytes
            )
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            var lastProgress = 0L
            require(active())
            target.outputStream().use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        require(active())
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Stops as soon as the server sends more than the announced size, rather
                        // than writing the excess.
                        require(total <= release.sizeBytes)
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        val now = System.nanoTime()
                        // Publishes progress at most once every 150 ms (150_000_000 ns).
                        if (now - lastProgress >= 150_000_000L) {
                            // Only the task that owns this download may publish progress.
                            synchronized(taskLock) {
                                if (ownerJob.isActive && task === ownerJob) {
                                    mutableState.value = ApkUpdateState(
                                        phase = ApkUpdatePhase.DOWNLOADING,
                                        release = release,
                                        downloadedBytes = total,
                                    )
                                }
                            }
                            lastProgress = now
                        }
                    }
                }
                // Flushes the file to storage before it is verified and moved.
                output.fd.sync()
            }
            // A short stream fails here: with sizeBytes 10_000_000, a body that ends at 9_999_000
            // bytes throws even when the declared length was unknown.
            require(total == release.sizeBytes)
            require(digest.digest().hex() == release.sha256)
        }
    }

    /**
     * Bridges an OkHttp enqueue into a suspension. The read runs on OkHttp's callback thread and
     * gets an active() check that reflects whether the continuation is active. Errors from read
     * resume the caller with that exception, and use closes the response in every case.
     */
    private suspend fun <T> http(
        request: Request,
        read: (Response, () -> Boolean) -> T,
    ): T {
        val callbackFinished = CompletableDeferred<Unit>()
        try {
            return suspendCancellableCoroutine { continuation ->
                val call = client.newCall(request)
                // Incremented before the call is enqueued, so the count is never low while a call
                // is pending.
                httpWorkers.incrementAndGet()
                // Cancelling the coroutine cancels the HTTP call, which makes OkHttp report a
                // failure or stop a read in progress.
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(
                    object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            httpWorkers.decrementAndGet()
                            callbackFinished.complete(Unit)
                            continuation.resumeWithException(e)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            try {
                                val value = response.use { read(it) { continuation.isActive } }
                                continuation.resume(value)
                            } catch (error: Throwable) {
                                continuation.resumeWithException(error)
                            } finally {
                                httpWorkers.decrementAndGet()
                                callbackFinished.complete(Unit)
                            }
                        }
                    }
                )
            }
        } finally {
            // Waits, even when cancelled, until the OkHttp callback has finished and lowered
            // httpWorkers, so no caller sees the count drop only after it returns. On a cancel
            // before the callback runs, call.cancel() still drives onFailure, which completes
            // callbackFinished.
            withContext(NonCancellable) { callbackFinished.await() }
        }
    }

}
