/*
 * Runs the activity's search with the stored query after a 300 ms pause.
 */
package com.telbelia.mobil

import kotlinx.coroutines.delay

class SayimAramaGecikmeli(private val activity: SayimActivity, private val q: String) {
    suspend fun run() {
        delay(300)
        activity.ara(q)
    }
}
