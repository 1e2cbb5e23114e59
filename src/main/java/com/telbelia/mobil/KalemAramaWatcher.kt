/*
 * Reacts to each edit of a SheetKalemBinding search field: trimmed queries of two or more
 * characters go to kalemSheetAra with the shared job, selection and price-permission state, while
 * shorter ones cancel the running search job and clear the result list.
 */
package com.telbelia.mobil

import android.text.Editable
import android.text.TextWatcher

import com.telbelia.mobil.databinding.SheetKalemBinding

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

import org.json.JSONObject

class KalemAramaWatcher(
    private val aramaIs: Ref.ObjectRef<Job?>,
    private val binding: SheetKalemBinding,
    private val activity: ServisActivity,
    private val secili: Ref.ObjectRef<JSONObject?>,
    private val secK: Ref.ObjectRef<String?>,
    private val fiyatYetki: Boolean
) : TextWatcher {

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val q = s?.toString()?.trim() ?: ""
        // Example: " a " trims to "a" (length 1) and clears the results, while "ab" starts a
        // search.
        if (q.length >= 2) {
            kalemSheetAra(aramaIs, activity, binding, secili, secK, fiyatYetki, q, false)
        } else {
            aramaIs.element?.cancel()
            binding.sonuclar.removeAllViews()
        }
    }
}
