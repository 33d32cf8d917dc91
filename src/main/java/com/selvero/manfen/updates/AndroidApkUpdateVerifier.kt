/*
 * Checks a downloaded APK against its release metadata, and reads the signing identity of the
 * installed app. verify first validates the metadata. It then streams the file through SHA-256
 * while bounding its size. Only after the bytes match does it parse the archive and pass the
 * release, installed and candidate identities to ApkUpdateIdentityPolicy. Both public methods
 * share identity to reduce a PackageInfo to an ApkIdentity.
 */
package com.selvero.manfen.updates

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest

class AndroidApkUpdateVerifier(private val context: Context) {
    fun installedIdentity(): ApkIdentity {
        // API 28 and later report signers through signingInfo; older releases only fill the
        // deprecated signatures array, which identity reads instead.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val info = context.packageManager.getPackageInfo(context.packageName, flags)
        return identity(info)
    }

    fun verify(file: File, release: ApkReleaseMetadata): ApkIdentity {
        release.requireValid()
        require(context.packageName == release.packageName)
        // Both link checks run before the file is opened, and the open call itself also passes
        // NOFOLLOW_LINKS.
        require(Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS))
        require(!Files.isSymbolicLink(file.toPath()))
        val digest = MessageDigest.getInstance("SHA-256")
        val total =
            Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { input ->
                if (Files.size(file.toPath()) != release.sizeBytes) throw ApkCachedContentMismatchException()
                val buffer = ByteArray(64 * 1024)
                var byteCount = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    byteCount += read
                    // Stops as soon as more bytes arrive than the metadata allows, so a file that
                    // grew after the size check is never hashed past the limit.
                    if (byteCount > release.sizeBytes) throw ApkCachedContentMismatchException()
                    digest.update(buffer, 0, read)
                }
                byteCount
            }
        // The hex digest is lowercase, matching the HASH pattern that requireValid already
        // enforced on release.sha256.
        if (total != release.sizeBytes || digest.digest().hex() != release.sha256) throw ApkCachedContentMismatchException()

        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val installed = identity(context.packageManager.getPackageInfo(context.packageName, flags))
        // When the archive cannot be parsed the result is null, and requireNotNull turns that into
        // IllegalArgumentException.
        val candidate = requireNotNull(context.packageManager.getPackageArchiveInfo(file.absolutePath, flags))
        // The candidate identity is returned only if the policy check does not throw.
        return identity(candidate).also { ApkUpdateIdentityPolicy.requireMatches(release, installed, it) }
    }

    private fun identity(info: PackageInfo): ApkIdentity {
        val signers = if (Build.VERSION.SDK_INT >= 28) {
            val signing = requireNotNull(info.signingInfo)
            // More than one current signer, or any count other than one on older APIs, is
            // rejected, so signerSha256 describes exactly one certificate.
            require(!signing.hasMultipleSigners())
            requireNotNull(signing.apkContentsSigners)
        } else {
            @Suppress("DEPRECATION") requireNotNull(info.signatures)
        }
        require(signers.size == 1)
        return ApkIdentity(
            packageName = info.packageName,
            versionName = requireNotNull(info.versionName),
            versionCode = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong(),
            signerSha256 = MessageDigest.getInstance("SHA-256").digest(signers.single().toByteArray()).hex(),
            debuggable = (requireNotNull(info.applicationInfo).flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
        )
    }
}

/**
 * Gives two lowercase hex digits per byte, with negative bytes in two's complement: bytes 0x0a and
 * -1 give "0aff".
 */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
