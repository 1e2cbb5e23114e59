/*
 * Each edit of the search box passes the trimmed text to tedarikciSecYukle, which cancels the job
 * held in the shared reference and stores a new lifecycle-scoped one, so only the latest query can
 * finish and update the list.
 */
package com.telbelia.mobil

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// Tedarikçi arama kutusuna yazıldıkça listeyi kırpılmış metinle yeniden yükler.
class TedarikciSecTextWatcher(
    private val jobRef: Ref.ObjectRef<Job?>,
    private val activity: AppCompatActivity,
    private val idler: MutableList<Int>,
    private val adlar: MutableList<String>,
    private val adapter: ArrayAdapter<String>,
    private val bilgi: TextView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * A null Editable becomes an empty query, which still starts a search.
     */
    override fun afterTextChanged(s: Editable?) { tedarikciSecYukle(jobRef, activity, idler, adlar, adapter, bilgi, s?.toString()?.trim().orEmpty()) }
}

/** Önceki aramayı bırakır, cari aramasını yeniden başlatır. */
fun tedarikciSecYukle(jobRef: Ref.ObjectRef<Job?>, activity: AppCompatActivity, idler: MutableList<Int>,
                      adlar: MutableList<String>, adapter: ArrayAdapter<String>, bilgi: TextView, q: String) {
    // Cancelling here, together with the pause inside cariAramaYap, debounces typing: typing "a"
    // then "b" within 350 ms sends only the "ab" request.
    jobRef.element?.cancel()
    jobRef.element = activity.lifecycleScope.launch { cariAramaYap(q, idler, adlar, adapter, bilgi) }
}
