/*
 * Copies a text field's content into the shared deger map under id after each edit, replacing the
 * previous value; null text is stored as an empty string.
 */
package com.telbelia.mobil.saha

import android.text.Editable
import android.text.TextWatcher

internal class SoruFormuTextWatcher(
    private val deger: HashMap<Int, Any>,
    private val id: Int,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        deger[id] = s?.toString() ?: ""
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
