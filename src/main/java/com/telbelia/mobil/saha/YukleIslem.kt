package com.telbelia.mobil.saha

import com.telbelia.mobil.Kuyruk

    internal class YukleIslem {
        suspend fun calistir(): Any {
            // Result of processing the queue, or Unit if it failed
            return try {
                Kuyruk.isle()
            } catch (e: Exception) {
                Unit
            }
        }
    }
