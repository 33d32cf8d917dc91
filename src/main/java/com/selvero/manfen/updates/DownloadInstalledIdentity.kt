/*
 * Suspend wrapper that returns the installed APK's identity from the controller's verifier.
 */
package com.selvero.manfen.updates

internal class DownloadInstalledIdentity(
    private val controller: ApkUpdateController,
) : suspend () -> ApkIdentity {
    override suspend fun invoke(): ApkIdentity = controller.verifier.installedIdentity()
}
