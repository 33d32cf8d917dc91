/*
 * Suspend wrapper that calls the store's removeOwnPart for this release and returns nothing.
 */
package com.selvero.manfen.updates

internal class DownloadRemoveOwnPart(
    private val controller: ApkUpdateController,
    private val release: ApkReleaseMetadata,
) : suspend () -> Unit {
    override suspend fun invoke() {
        controller.store.removeOwnPart(release)
    }
}
