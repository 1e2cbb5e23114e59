/*
 * Runs Kuyruk.isle, returning 0 instead of throwing on any Exception.
 */
package com.telbelia.mobil

internal fun kuyrukIsle(): Int =
    try {
        Kuyruk.isle()
    } catch (e: Exception) {
        0
    }
