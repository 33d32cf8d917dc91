/*
 * Exposes the verifier's installedIdentity as a suspend function returning the installed APK's
 * identity.
 */
package com.selvero.manfen.updates

internal class CheckOnStartupInstalledIdentity(
    private val controller: ApkUpdateController,
) : suspend () -> ApkIdentity {
    override suspend fun invoke(): ApkIdentity = controller.verifier.installedIdentity()
}
