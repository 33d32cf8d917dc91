/*
 * Keeps downloaded update APKs and a small JSON progress record in a dedicated folder of the app
 * cache, with one instance per update channel. The constructor creates the root, ready and partial
 * folders. Every path getter first re-checks that each folder is still a real directory directly
 * under its expected parent, and that leaf names are plain files; if not, require throws. Partial
 * and finished APKs are named by the release sha256. read and write round-trip the state through
 * AtomicFile, capped at 32 KiB.
 */
package com.selvero.manfen.updates

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONObject

internal class ApkUpdatePrivateStore(context: Context, private val channel: ApkUpdateChannel) {
    private val cache = context.cacheDir.canonicalFile
    val directory = ownedDirectory(cache, "manfen-apk-updates-v1")
    private val ready = ownedDirectory(directory, "ready")
    private val partial = ownedDirectory(directory, "partial")
    private val stateFile = File(directory, "state.json")

    /**
     * The folders are re-checked on every call, so a folder replaced after construction is
     * rejected before any path is handed out.
     */
    fun apk(release: ApkReleaseMetadata) = guardOwnedDirectories().let { ownedFile(ready, "${release.sha256}.apk") }
    fun part(release: ApkReleaseMetadata) = guardOwnedDirectories().let { ownedFile(partial, "${release.sha256}.part") }
    fun quarantineDamagedReady(release: ApkReleaseMetadata): File {
        val readyApk = apk(release)
        // Only a regular file, never a link, may be quarantined. The random UUID suffix lets
        // repeated quarantines of the same release sit side by side.
        require(Files.isRegularFile(readyApk.toPath(), LinkOption.NOFOLLOW_LINKS))
        val quarantine = ownedFile(
            ownedDirectory(directory, "quarantine"),
            "${release.sha256}-${UUID.randomUUID()}.apk",
        )
        require(!Files.exists(quarantine.toPath(), LinkOption.NOFOLLOW_LINKS))
        // ATOMIC_MOVE makes the move fail rather than fall back to a copy when the filesystem
        // cannot rename atomically.
        Files.move(readyApk.toPath(), quarantine.toPath(), StandardCopyOption.ATOMIC_MOVE)
        return quarantine
    }
    /**
     * A missing part file is a no-op. An entry that exists but is not a regular file, or that
     * fails to delete, throws.
     */
    fun removeOwnPart(release: ApkReleaseMetadata) {
        val part = part(release)
        if (Files.exists(part.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            require(Files.isRegularFile(part.toPath(), LinkOption.NOFOLLOW_LINKS))
            require(part.delete())
        }
    }

    fun read(): ApkUpdateState? {
        guardStateLeaves()
        // No file yet means no saved progress, reported as null rather than an idle state.
        if (!stateFile.exists()) return null
        val raw = AtomicFile(stateFile).readFully()
        require(raw.size <= 32 * 1024)
        val json = JSONObject(String(raw))
        // A record from another schema or channel throws instead of being ignored.
        require(json.getInt("schema") == 1 && json.getString("channel") == channel.wire)
        val release = if (json.isNull("release")) null else ApkReleaseMetadata.fromJson(json.getJSONObject("release"), channel)
        val downloaded = json.getLong("downloaded_bytes")
        // With a release of sizeBytes 1000, values 0..1000 pass. With no release, only 0 passes.
        require(downloaded >= 0 && (release != null || downloaded == 0L) && (release == null || downloaded <= release.sizeBytes))
        val archiveVersionCode = if (json.isNull("archive_version_code")) null else json.getLong("archive_version_code")
        val rawArchiveSignerSha256 = if (!json.has("archive_signer_sha256") || json.isNull("archive_signer_sha256")) null
            else json.get("archive_signer_sha256")
        // The signer digest must be exactly 64 lowercase hex characters.
        require(rawArchiveSignerSha256 == null || (rawArchiveSignerSha256 is String && Regex("[0-9a-f]{64}").matches(rawArchiveSignerSha256)))
        // message is never written, so a restored state always has message null. An unknown phase
        // name makes valueOf throw.
        return ApkUpdateState(
            phase = ApkUpdatePhase.valueOf(json.getString("phase")),
            release = release,
            downloadedBytes = downloaded,
            archiveVersionCode = archiveVersionCode,
            archiveSignerSha256 = rawArchiveSignerSha256,
        )
    }

    fun write(state: ApkUpdateState) {
        guardStateLeaves()
        val bytes = JSONObject()
            .put("schema", 1)
            .put("channel", channel.wire)
            .put("phase", state.phase.name)
            .put("release", state.release?.json() ?: JSONObject.NULL)
            .put("downloaded_bytes", state.downloadedBytes)
            .put("archive_version_code", state.archiveVersionCode ?: JSONObject.NULL)
            .put("archive_signer_sha256", state.archiveSignerSha256 ?: JSONObject.NULL)
            .toString()
            .toByteArray()
        require(bytes.size <= 32 * 1024)
        val target = AtomicFile(stateFile)
        val stream = target.startWrite()
        try {
            stream.write(bytes)
            target.finishWrite(stream)
            guardStateLeaves()
            // Reads the committed bytes back to confirm them. Any failure here calls failWrite and
            // rethrows.
            require(target.readFully().contentEquals(bytes))
        } catch (failure: Exception) {
            target.failWrite(stream)
            throw failure
        }
    }

    // Checks the state file and the backup/new files AtomicFile may create next to it.
    private fun guardStateLeaves() {
        guardOwnedDirectories()
        listOf(stateFile, File(directory, "state.json.bak"), File(directory, "state.json.new")).forEach {
            ownedFile(directory, it.name)
        }
    }

    private fun guardOwnedDirectories() {
        // Each folder is paired with the parent it must sit directly under.
        listOf(directory to cache, ready to directory, partial to directory).forEach { (file, parent) ->
            require(!Files.isSymbolicLink(file.toPath()) && Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS))
            require(file.canonicalFile.parentFile == parent.canonicalFile)
        }
    }

    private fun ownedDirectory(parent: File, name: String) = File(parent, name).also {
        // mkdir, not mkdirs, so the parent must already exist.
        if (!Files.exists(it.toPath(), LinkOption.NOFOLLOW_LINKS)) require(it.mkdir())
        require(!Files.isSymbolicLink(it.toPath()) && Files.isDirectory(it.toPath(), LinkOption.NOFOLLOW_LINKS))
        require(it.canonicalFile.parentFile == parent.canonicalFile)
    }

    private fun ownedFile(parent: File, name: String): File {
        // The name must be a single path component.
        require(!name.contains("/") && !name.contains("\\"))
        require(Files.isDirectory(parent.toPath(), LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(parent.toPath()))
        return File(parent, name).also {
            // An absent entry is allowed. An existing one must be a regular file.
            require(it.canonicalFile.parentFile == parent.canonicalFile && !Files.isSymbolicLink(it.toPath()) &&
                (!Files.exists(it.toPath(), LinkOption.NOFOLLOW_LINKS) ||
                    Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS)))
        }
    }
}
