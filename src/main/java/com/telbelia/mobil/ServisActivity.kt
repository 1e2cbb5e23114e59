/*
 * Holds the message shown when an action is saved for later sending.
 */
package com.telbelia.mobil

private const val CEVRIMDISI =
    "İnternet yok: işlem telefona kaydedildi, bağlantı gelince otomatik gönderilecek."
