/*
 * Writes one fixed state to the controller's store on each call.
 */
package com.selvero.manfen.updates

private class ApkUpdateStoreWriter(
  private val controller: ApkUpdateController,
  private val next: ApkUpdateState,
) {
  fun write() {
    controller.store.write(next)
  }
}
