/*
 * Runs one update step and maps its outcome to a phase. Cancellation persists CANCELLED and
 * rethrows, while any other Exception sets FAILED in memory only.
 */
package com.selvero.manfen.updates

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private class ApkUpdateNextRunner(
  private val block: suspend () -> Unit,
  private val controller: ApkUpdateController,
) {
  suspend fun run() {
    try {
      block()
    } catch (error: CancellationException) {
      val previous = controller.state.value
      // NonCancellable lets the persist call suspend despite cancellation, and runCatching keeps a
      // persist error from replacing the cancellation.
      withContext(NonCancellable) {
        runCatching {
          controller.persist(
            previous.copy(
              phase = ApkUpdatePhase.CANCELLED,
              message = "下载已取消。",
            ),
          )
        }
      }
      throw error
    } catch (ignored: Exception) {
      controller.mutableState.value = controller.state.value.copy(
        phase = ApkUpdatePhase.FAILED,
        message = "未能完成更新，请重试。",
      )
    }
  }
}
