/*
 * Wraps controller.fetchCurrent as a suspend function yielding the current release metadata, or
 * null.
 */
package com.selvero.manfen.updates

internal class CheckOnStartupFetchCurrentRef(
    private val controller: ApkUpdateController,
) : suspend () -> ApkReleaseMetadata? {
    override suspend fun invoke(): ApkReleaseMetadata? = controller.fetchCurrent()
}
