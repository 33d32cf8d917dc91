/*
 * Snapshot of update progress. The defaults describe an idle state with no release and nothing
 * downloaded.
 */
package com.selvero.manfen.updates

data class ApkUpdateState(
    val phase: ApkUpdatePhase = ApkUpdatePhase.IDLE,
    val release: ApkReleaseMetadata? = null,
    val downloadedBytes: Long = 0,
    val archiveVersionCode: Long? = null,
    val message: String? = null,
    val archiveSignerSha256: String? = null,
)
