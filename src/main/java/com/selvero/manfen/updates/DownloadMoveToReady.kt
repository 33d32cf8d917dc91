/*
 * Moves a downloaded part file onto the release's ready-APK path with an atomic rename.
 */
package com.selvero.manfen.updates

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal class DownloadMoveToReady(
    private val controller: ApkUpdateController,
    private val release: ApkReleaseMetadata,
    private val part: File,
) : suspend () -> File {
    override suspend fun invoke(): File {
        val ready = controller.store.apk(release)
        // If a ready file already exists, this throws IllegalArgumentException and the file is
        // left in place.
        require(!ready.exists())
        Files.move(part.toPath(), ready.toPath(), StandardCopyOption.ATOMIC_MOVE)
        return ready
    }
}
