/*
 * Shows one Sanal Sekreter file and lets the user act on it. ciz fetches "ss_dosya_detay" for the
 * id read in kur and hands the JSON to goster, which rebuilds the whole list: header card,
 * checklist, optional note form, timeline and a web button. Step and note actions go through
 * gonder, which posts, then redraws with goster from the post's own response, with calisiyor
 * allowing one request at a time. webAc turns the server's link, which may be absolute or
 * relative, into a full URL built on Prefs.sunucu.
 */
package com.telbelia.mobil.yonetim

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputFilter
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.Api
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.dp
import com.telbelia.mobil.girisAlani
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.ilerlemeCubugu
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.renk
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sanal Sekreter işinin kontrol listesini çalıştıran ekran.
 */
class SsDosyaActivity : YmTemel() {

    /**
     * File id taken from the "id" intent extra in kur; it stays 0 when the extra is missing, and
     * ciz then shows the empty state instead of calling the server.
     */
    private var id = 0
    /**
     * True while a post from gonder is in flight; further taps are ignored until the finally block
     * clears it.
     */
    private var calisiyor = false

    override fun kur() { id = intent.getIntExtra("id", 0) }
    override val otomatikYenile = false
    override val baslik = "Dosya"

    /**
     * Reloads the file each time the activity comes back from the stopped state.
     */
    override fun onRestart() {
        super.onRestart()
        yukle()
    }

    override suspend fun ciz() {
        // A non-positive id never reaches the network.
        if (id <= 0) { bos("Dosya bulunamadı."); return }
        goster(Api.get("ss_dosya_detay", mapOf("id" to id.toString())))
    }

    private fun goster(r: JSONObject) {
        // Every earlier card is removed first, because goster also runs again after each post and
        // would otherwise add duplicate cards.
        b.liste.removeAllViews()
        b.bos.visibility = View.GONE

        // A missing "dosya" object becomes an empty one, so the fields below read as blank strings
        // and false.
        val d = r.optJSONObject("dosya") ?: JSONObject()
        val acik = d.optBoolean("acik")
        val renk = renk(d.s("renk"), YM_MAVI)
        supportActionBar?.title = d.s("tur_ad").ifBlank { "Dosya" }
        b.ozet.text = "Sanal Sekreter · " +
            if (acik) "${d.s("gun")}. gün" else "kapandı"

        // "ilerleme" is read as a pair [done, total]; if it is missing, both counts are 0 and the
        // text shows "0/0 adım".
        val il = d.optJSONArray("ilerleme")
        val t = il?.optInt(0) ?: 0
        val n = il?.optInt(1) ?: 0

        // Başlık
        b.liste.addView(
            baslikKart(
                (if (d.optBoolean("kirmizi")) "● " else "") + d.s("baslik"),
                renk,
                listOf(
                    d.s("tur_ad") to renk,
                    d.s("durum_ad") to renk(d.s("durum_renk"), YM_GRI),
                ),
            ).apply {
                val satir = mutableListOf("Sorumlu: " + d.s("sorumlu").ifBlank { "—" })
                if (d.s("termin").isNotBlank()) satir.add("termin ${ymTarih(d.s("termin"))}")
                satir.add("$t/$n adım")
                addView(yazi(satir.joinToString(" · "), 13f, YM_GRI, ust = 6))
                // The n > 0 check avoids division by zero. With integer math, t=3 and n=4 gives
                // 75. The bar uses the file's color while it is open and YM_YESIL once it is
                // closed.
                if (n > 0) addView(
                    ilerlemeCubugu(this@SsDosyaActivity, t * 100 / n,
                        if (acik) renk else YM_YESIL)
                )
                if (d.s("konu").isNotBlank())
                    addView(yazi("Konu: ${d.s("konu")}", 13f, YM_LACIVERT, ust = 6))
                if (d.s("olusturma").isNotBlank())
                    addView(yazi("Açılış: ${ymTarih(d.s("olusturma"))}", 12.5f, YM_GRI, ust = 2))
                if (d.s("kapanis_nedeni").isNotBlank())
                    addView(yazi(d.s("kapanis_nedeni"), 13f, Color.parseColor("#15803D"), ust = 4))
            },
        )

        // === Kontrol listesi ===
        val adimlar = r.optJSONArray("adimlar").nesneler()
        b.liste.addView(beyazKart(10).apply {
            addView(yazi("Kontrol listesi", 15f, YM_LACIVERT, true))
            if (adimlar.isEmpty()) addView(yazi("Adım yok.", 13f, YM_GRI, ust = 4))
            // The index check gives every step except the first a separator line above it.
            adimlar.forEachIndexed { i, a -> addView(adimGorunum(a, i > 0)) }
        })

        // === Not ekle ===
        val izin = r.optJSONObject("izin")
        // The note form appears only when izin.not is true; a missing "izin" object hides it.
        if (izin?.optBoolean("not") == true) {
            b.liste.addView(beyazKart(10).apply {
                addView(yazi("Not ekle", 15f, YM_LACIVERT, true))
                val (alan, metin) = girisAlani("Notunuz", satir = 2)
                metin.filters = arrayOf(InputFilter.LengthFilter(1000))
                addView(alan)
                addView(kucukDugme("Notu kaydet", true) {
                    val n = metin.text.toString().trim()
                    // A note that is blank after trimming is rejected locally and never posted.
                    if (n.isEmpty()) { mesaj("Notu yazın."); return@kucukDugme }
                    // The id is qualified because inside this apply block a bare id would resolve
                    // to the LinearLayout's own View id, not the file id.
                    gonder("ss_dosya_not", mapOf("id" to this@SsDosyaActivity.id.toString(), "metin" to n), "Not eklendi.")
                })
            })
        }

        // === Zaman çizelgesi ===
        val olaylar = r.optJSONArray("olaylar").nesneler()
        b.liste.addView(beyazKart(10).apply {
            addView(yazi("Zaman çizelgesi", 15f, YM_LACIVERT, true))
            if (olaylar.isEmpty()) addView(yazi("Henüz hareket yok.", 13f, YM_GRI, ust = 4))
            for (o in olaylar) {
                val satir = LinearLayout(this@SsDosyaActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, 8.dp, 0, 0)
                }
                satir.addView(View(this@SsDosyaActivity).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(renk(o.s("renk"), YM_GRI))
                    }
                    layoutParams = LinearLayout.LayoutParams(10.dp, 10.dp).apply {
                        topMargin = 5.dp; marginEnd = 10.dp
                    }
                })
                val sutun = LinearLayout(this@SsDosyaActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                // Blank fields are dropped before joining, so a missing name or type leaves no
                // doubled " · " separator.
                val ust = listOf(
                    ymTarih(o.s("zaman")),
                    o.s("kim"),
                    o.s("tur"),
                ).filter { it.isNotBlank() }
                sutun.addView(yazi(ust.joinToString(" · "), 12f, YM_GRI))
                if (o.s("metin").isNotBlank())
                    sutun.addView(yazi(o.s("metin"),
                        13.5f, YM_LACIVERT, ust = 2).apply { setTextIsSelectable(true) })
                satir.addView(sutun)
                addView(satir)
            }
        })

        // Web'de aç
        val web = r.s("web")
        // The button is added only when the response carries a "web" link; webAc resolves relative
        // forms.
        if (web.isNotBlank()) b.liste.addView(
            kucukDugme("Web’de aç", false) { webAc(web) }.apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 46.dp).apply {
                    topMargin = 12.dp; bottomMargin = 16.dp
                }
            },
        )
    }

    /** Bir kontrol adımı satırı. Sekreterin yapabildiği adımda mini eylem var. */
    private fun adimGorunum(a: JSONObject, ustCizgi: Boolean): View {
        val bolum = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 10.dp, 0, 4.dp)
        }
        // The caller passes false only for the first step, so the divider appears between steps
        // and never above the first one.
        if (ustCizgi) bolum.addView(View(this).apply {
            setBackgroundColor(Color.parseColor("#E3E8F0"))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1.dp).apply { bottomMargin = 10.dp }
        })

        val durum = a.s("durum")
        // Only "tamam" and "atlandi" get their own icons; every other state, including "bekliyor",
        // shows the hollow circle.
        val (ikon, ikonRenk) = when (durum) {
            "tamam" -> "✓" to YM_YESIL
            "atlandi" -> "–" to Color.parseColor("#94A3B8")
            else -> "○" to Color.parseColor("#94A3B8")
        }
        bolum.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(yazi(ikon, 15f, ikonRenk, true)
                .apply { layoutParams = LinearLayout.LayoutParams(22.dp, LinearLayout.LayoutParams.WRAP_CONTENT) })
            addView(yazi(
                a.s("ad"), 14.5f,
                if (durum == "atlandi") Color.parseColor("#94A3B8") else YM_LACIVERT, true,
            ).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                // A skipped step is both greyed and struck through, so it stays listed but reads
                // as inactive.
                if (durum == "atlandi") paintFlags = paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
            })
        })

        val alt = buildString {
            // Sahibi açıkça belli olsun: insan işi mi, otomatik mi?
            if (durum == "bekliyor") {
                append(if (a.optBoolean("oto"))
                    "Kayıtlardan otomatik doğrulanır · " else "İnsan işi · ")
            }
            append(a.s("sorumlu").ifBlank { "—" })
            if (a.s("kanit").isNotBlank()) append(" · ${a.s("kanit")}")
        }
        bolum.addView(yazi(alt, 12.5f, YM_GRI, ust = 2).apply {
            setPadding(22.dp, 2.dp, 0, 0)
        })

        // The badge is shown only when the server sets the "sekreter" flag on the step.
        if (a.optBoolean("sekreter"))
            bolum.addView(rozetSatiri(listOf("Sekreter doğruladı" to Color.parseColor("#0F766E")))
                .apply { setPadding(22.dp, 0, 0, 0) })

        // Yalnız yapılabilir adımlarda eylem gösterilir.
        if (a.optBoolean("yapabilir")) {
            // A step that needs a photo gets a hint instead of the form, so it cannot be completed
            // from this screen.
            if (a.optBoolean("foto")) {
                // Fotoğraflı adımı mobilde yapamayız → web'e yönlendir.
                bolum.addView(yazi("Fotoğrafı web’deki dosya sayfasından ekleyin.",
                    12.5f, Color.parseColor("#B45309"), ust = 4).apply {
                    setPadding(22.dp, 4.dp, 0, 0)
                })
            } else {
                // The note is optional; its text is sent even when empty, limited to 500
                // characters.
                val (alan, not) = girisAlani("Kısa not (isteğe bağlı)")
                not.filters = arrayOf(InputFilter.LengthFilter(500))
                alan.setPadding(22.dp, 0, 0, 0)
                bolum.addView(alan)
                bolum.addView(kucukDugme("Tamam", true) {
                    // Passing null as basari lets gonder choose the message from whether the
                    // returned file is still open.
                    gonder("ss_dosya_adim", mapOf(
                        "id" to id.toString(),
                        "adim_id" to a.optInt("id").toString(),
                        "kanit" to not.text.toString(),
                    ), null)
                }.apply {
                    (layoutParams as LinearLayout.LayoutParams).marginStart = 22.dp
                })
            }
        }
        return bolum
    }

    private fun gonder(a: String, p: Map<String, String>, basari: String?) {
        // Reentry guard: a second tap during a pending post returns without doing anything.
        if (calisiyor) return
        calisiyor = true; b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r = Api.post(a, p)
                // A response without "dosya" counts as still open, so the plain completion message
                // is shown.
                val acik = r.optJSONObject("dosya")?.optBoolean("acik") ?: true
                mesaj(basari ?: if (acik) "Adım tamamlandı." else "Adım tamamlandı; dosya kapandı.")
                // The post response is rendered directly, so the endpoint must return the same
                // shape as "ss_dosya_detay"; goster clears and rebuilds everything.
                goster(r)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the generic Exception handler below does not
                // swallow the coroutine being cancelled.
                throw e
            } catch (e: Exception) {
                // When oturumBitti(e) returns true, no error message is shown here.
                if (!oturumBitti(e)) mesaj(hataMetni(e))
            } finally {
                // Runs on success, error and cancellation alike, so the guard and the refresh
                // spinner never stay stuck on.
                calisiyor = false; b.yenile.isRefreshing = false
            }
        }
    }

    private fun webAc(u: String) {
        val tam = when {
            u.startsWith("http") -> u
            u.startsWith("/") -> {
                val k = Uri.parse(Prefs.sunucu)
                "${k.scheme ?: "https"}://${k.authority}$u"
            }
            else -> "${Prefs.sunucu.trimEnd('/')}/$u"
        }
        try {
            // If no app can handle the view intent, the exception is caught and only a short
            // message is shown.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tam)))
        } catch (e: Exception) { mesaj("Tarayıcı açılamadı.") }
    }
}
