/*
 * Watches the part name field and drops the linked stock card once the user edits the name.
 */
package com.telbelia.mobil

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

/** Stoktan seçilen parça, isme sonradan dokunulunca artık o kartla eşleşmez —
 *  bağlamı temizle. */
class ParcaDialogWatcher(
    private val ad: TextInputEditText,
    private val stokId: Ref.IntRef,
    private val stokBilgi: TextView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        // Only edits made while the name field has focus reset the link; text set while it is
        // unfocused keeps stokId and the info line.
        if (ad.hasFocus()) {
            stokId.element = 0
            stokBilgi.visibility = View.GONE
        }
    }
}
