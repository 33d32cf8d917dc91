/*
 * Suspends until the finished signal completes, giving up after 35 seconds.
 */
package com.selvero.manfen.updates

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

private class ApkUpdateFinishWaiter(
  private val finished: CompletableDeferred<Unit>,
) {
  suspend fun await() {
    withTimeout(35_000L) {
      finished.await()
    }
  }
}
