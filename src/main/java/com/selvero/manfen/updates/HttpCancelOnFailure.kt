/*
 * Cancels the wrapped OkHttp call on any failure, ignoring the error passed in.
 */
package com.selvero.manfen.updates

import okhttp3.Call

internal class HttpCancelOnFailure(
    private val call: Call,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = call.cancel()
}
