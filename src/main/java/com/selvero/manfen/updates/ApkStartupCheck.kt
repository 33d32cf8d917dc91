/*
 * Decides the update state at startup by fetching release metadata under a timeout and comparing
 * it with the installed identity. The result is FAILED, NO_UPDATE, a kept READY state, or
 * AVAILABLE. canStart allows work only while everything is idle.
 */
package com.selvero.manfen.updates

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

object ApkStartupCheck {
    suspend fun run(
        restored: ApkUpdateState,
        fetch: suspend () -> ApkReleaseMetadata?,
        installed: suspend () -> ApkIdentity,
        timeoutMs: Long = 15_000,
    ): ApkUpdateState {
        val release = try {
            // Only a timeout is caught here, and it keeps the restored fields apart from phase and
            // message; any other exception from fetch propagates to the caller.
            withTimeout(timeoutMs) { fetch() }
        } catch (_: TimeoutCancellationException) {
            return restored.copy(phase = ApkUpdatePhase.FAILED, message = "检查更新超时，可稍后重试。")
        }
        if (release == null) {
            return ApkUpdateState(ApkUpdatePhase.NO_UPDATE, message = "当前暂无可用更新。")
        }
        val current = installed()
        if (!ApkUpdateIdentityPolicy.isNewer(release, current)) {
            return ApkUpdateState(ApkUpdatePhase.NO_UPDATE, message = "已是当前版本。")
        }
        // Keep an already downloaded package for the same release.
        if (restored.phase == ApkUpdatePhase.READY && restored.release == release) {
            return restored
        }
        // This is also reached when the restored state is READY for a different release, so that
        // older state is dropped.
        return ApkUpdateState(ApkUpdatePhase.AVAILABLE, release = release)
    }

    /**
     * Returns true only when all three are idle; for example, httpWorkers = 1 gives false.
     */
    fun canStart(activeTask: Boolean, installPreparing: Boolean, httpWorkers: Int): Boolean =
        !activeTask && !installPreparing && httpWorkers == 0
}
