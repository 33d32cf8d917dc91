/*
 * Verifies the ready APK against the release with the controller's verifier, letting any exception
 * propagate uncaught.
 */
package com.selvero.manfen.updates

import java.io.File

internal class DownloadVerifyReady(
    private val controller: ApkUpdateController,
    private val ready: File,
    private val release: ApkReleaseMetadata,
) : suspend () -> ApkIdentity {
    override suspend fun invoke(): ApkIdentity = controller.verifier.verify(ready, release)
}
