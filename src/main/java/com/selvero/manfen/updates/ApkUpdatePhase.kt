/*
 * Phases that the update controller's state moves through.
 */
package com.selvero.manfen.updates

enum class ApkUpdatePhase {
  IDLE,
  CHECKING,
  AVAILABLE,
  DOWNLOADING,
  VERIFYING,
  READY,
  RECHECK_REQUIRED,
  INTERRUPTED,
  CANCELLED,
  NO_UPDATE,
  FAILED,
}
