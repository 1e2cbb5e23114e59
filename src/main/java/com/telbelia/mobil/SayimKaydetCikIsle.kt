package com.telbelia.mobil

class SayimKaydetCikIsle {
    /**
     * Any failure from Kuyruk.isle() is returned as 0 instead of thrown.
     */
    suspend fun run(): Int {
        return try {
            Kuyruk.isle()
        } catch (e: Exception) {
            0
        }
    }
}
