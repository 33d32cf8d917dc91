package com.selvero.manfen.updates

import java.io.File

internal class DownloadVerifyExisting(
    private val controller: ApkUpdateController,
    private val existing: File,
    private val release: ApkReleaseMetadata,
) : suspend () -> ApkIdentity? {
    /**
     * Returns the cached APK's identity, or null after a content mismatch. Other verification
     * errors still propagate.
     */
    override suspend fun invoke(): ApkIdentity? =
        try {
            controller.verifier.verify(existing, release)
        } catch (e: ApkCachedContentMismatchException) {
            // A damaged cached APK is set aside so it gets downloaded again.
            controller.store.quarantineDamagedReady(release)
            null
        }
}
