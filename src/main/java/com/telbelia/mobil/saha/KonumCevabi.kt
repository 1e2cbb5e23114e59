/*
 * Adapts a waiting coroutine into a location callback that resumes it with the received location
 * or null.
 */
package com.telbelia.mobil.saha

import android.location.Location
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class KonumCevabi(private val c: CancellableContinuation<Location?>) : (Location?) -> Unit {
    /**
     * The isActive check ignores callbacks that arrive after cancellation or after the first
     * resume.
     */
    override fun invoke(l: Location?) { if (c.isActive) c.resume(l) }
}
