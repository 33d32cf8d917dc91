/*
 * Returns the store's ready-APK file for a release, which may not exist on disk yet.
 */
package com.selvero.manfen.updates

import java.io.File

internal class DownloadExistingApk(
    private val controller: ApkUpdateController,
    private val release: ApkReleaseMetadata,
) : suspend () -> File {
    override suspend fun invoke(): File = controller.store.apk(release)
}
