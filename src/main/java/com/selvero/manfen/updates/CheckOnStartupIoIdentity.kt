/*
 * Runs the installed-identity lookup from CheckOnStartupInstalledIdentity on Dispatchers.IO and
 * suspends the caller until the identity is returned.
 */
package com.selvero.manfen.updates

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CheckOnStartupIoIdentity(
    private val controller: ApkUpdateController,
) : suspend () -> ApkIdentity {
    override suspend fun invoke(): ApkIdentity =
        withContext(Dispatchers.IO) {
            CheckOnStartupInstalledIdentity(controller).invoke()
        }
}
