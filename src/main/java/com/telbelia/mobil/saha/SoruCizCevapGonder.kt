/*
 * Wraps activity.cevapGonder(q) as a no-argument function value that can be stored and invoked
 * later as a callback.
 */
package com.telbelia.mobil.saha

import org.json.JSONObject

    internal class SoruCizCevapGonder(
        private val activity: DenetimFormActivity,
        private val q: JSONObject
    ) : () -> Unit {
        override fun invoke() {
            activity.cevapGonder(q)
        }
    }
