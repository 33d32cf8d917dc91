/*
 * Decides whether a remote release is newer than the installed app. It also checks that a
 * downloaded archive matches both the release metadata and the installed app.
 */
package com.selvero.manfen.updates

object ApkUpdateIdentityPolicy {
  fun isNewer(release: ApkReleaseMetadata, installed: ApkIdentity): Boolean {
    require(release.packageName == installed.packageName)
    // When the release has a version code, that code alone decides.
    release.versionCode?.let { remoteCode ->
      return remoteCode > installed.versionCode
    }
    // Any non-numeric segment returns false, and so does a segment count other than three. For
    // example, "1.2.10" is newer than "1.2.9", but "1.2" is never newer.
    val remoteSegments = release.versionName.split('.').map { it.toLongOrNull() ?: return false }
    val installedSegments = installed.versionName.split('.').map { it.toLongOrNull() ?: return false }
    if (remoteSegments.size != 3 || installedSegments.size != 3) return false
    for (index in 0..2) {
      if (remoteSegments[index] != installedSegments[index]) {
        return remoteSegments[index] > installedSegments[index]
      }
    }
    return false
  }

  fun requireMatches(
    release: ApkReleaseMetadata,
    installed: ApkIdentity,
    archive: ApkIdentity,
  ) {
    release.requireValid()
    require(installed.packageName == release.packageName)
    require(archive.packageName == release.packageName)
    require(!installed.debuggable && !archive.debuggable)
    require(archive.versionName == release.versionName)
    require(archive.versionCode > installed.versionCode)
    release.versionCode?.let { requiredCode -> require(archive.versionCode == requiredCode) }
    // The archive must be signed with the installed app's signer digest.
    require(archive.signerSha256 == installed.signerSha256)
    release.signerSha256?.let { requiredSignature -> require(installed.signerSha256 == requiredSignature) }
  }
}
