/*
 * Waits 450 ms without blocking the thread, then calls yukle(1).
 */
package com.telbelia.mobil

import kotlinx.coroutines.delay

internal suspend fun MainActivity.yukleGecikmeli() {
    delay(450)
    yukle(1)
}
