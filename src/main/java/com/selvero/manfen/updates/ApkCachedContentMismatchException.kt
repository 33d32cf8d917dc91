/*
 * Thrown when an APK file's size or SHA-256 differs from its release metadata.
 */
package com.selvero.manfen.updates

class ApkCachedContentMismatchException : IllegalArgumentException()
