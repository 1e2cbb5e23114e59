package com.telbelia.mobil.saha

/** Saha kuyruğunu gönderir; oturum düşmesi dışındaki hatalar yutulur. */
internal suspend fun yukleKuyruk(): Any? =
    try {
        SahaKuyruk.gonder()
    } catch (e: Exception) {
        // Only session loss propagates, and any other failure returns Unit instead.
        if (SahaApi.oturumDustu(e)) throw e
        Unit
    }
