/*
 * Reports whether the wrapped continuation is still active, meaning it is neither resumed nor
 * cancelled.
 */
package com.selvero.manfen.updates

import kotlinx.coroutines.CancellableContinuation

internal class HttpIsActive(
    private val continuation: CancellableContinuation<*>,
) : () -> Boolean {
    override fun invoke(): Boolean = continuation.isActive
}
