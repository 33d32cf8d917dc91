/*
 * Bridges an OkHttp callback to a suspended coroutine. A failure or a response resumes the
 * continuation, but only while it is still active. On either path, one controller HTTP worker is
 * released and the finished signal is completed.
 */
package com.selvero.manfen.updates

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

private class ApkUpdateHttpCallback<T>(
  private val continuation: CancellableContinuation<T>,
  private val controller: ApkUpdateController,
  private val finished: CompletableDeferred<Unit>,
  private val read: (Response, Continuation<T>) -> T,
) : Callback {
  override fun onFailure(call: Call, e: IOException) {
    try {
      if (continuation.isActive) continuation.resumeWithException(e)
    } finally {
      controller.httpWorkers.decrementAndGet()
      finished.complete(Unit)
    }
  }

  override fun onResponse(call: Call, response: Response) {
    try {
      try {
        val result = response.use {
          // If the caller was cancelled, this throws before the body is read, and the catch below
          // then skips resuming.
          require(continuation.isActive)
          read(it, ApkUpdateResponseContinuation(continuation))
        }
        if (continuation.isActive) continuation.resume(result)
      } catch (error: Exception) {
        if (continuation.isActive) continuation.resumeWithException(error)
      }
    } finally {
      controller.httpWorkers.decrementAndGet()
      finished.complete(Unit)
    }
  }
}
