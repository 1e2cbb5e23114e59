/*
 * Wraps a continuation as a location callback, resuming it with the first location while it is
 * still active.
 */
package com.telbelia.mobil.saha

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

private class KonumBekleCallback(
    private val c: CancellableContinuation<android.location.Location>,
) : (android.location.Location) -> Unit {
    override fun invoke(l: android.location.Location) {
        if (c.isActive) c.resume(l)
    }
}
