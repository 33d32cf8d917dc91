package com.selvero.manfen.updates

import java.io.File

internal class DownloadPartFile(
    private val controller: ApkUpdateController,
    private val release: ApkReleaseMetadata,
) : suspend () -> File {
    /**
     * Fails before touching files if space is short. Example: a 50 MiB APK needs 52 MiB usable,
     * then any stale part is removed.
     */
    override suspend fun invoke(): File {
        // Needs room for the whole APK plus 2 MiB of headroom.
        require(controller.store.directory.usableSpace >= release.sizeBytes + 2 * 1024 * 1024)
        controller.store.removeOwnPart(release)
        return controller.store.part(release)
    }
}
