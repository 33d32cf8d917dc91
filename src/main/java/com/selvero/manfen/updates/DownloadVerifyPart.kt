/*
 * Verifies a part file against the release metadata with the controller's verifier and returns the
 * resulting identity.
 */
package com.selvero.manfen.updates

import java.io.File

internal class DownloadVerifyPart(
    private val controller: ApkUpdateController,
    private val part: File,
    private val release: ApkReleaseMetadata,
) : suspend () -> ApkIdentity {
    override suspend fun invoke(): ApkIdentity = controller.verifier.verify(part, release)
}
