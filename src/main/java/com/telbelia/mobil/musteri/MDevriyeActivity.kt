/*
 * Shows a patrol report for a chosen window of days. getir fetches "devriye" with the project and
 * date range and rebuilds the list: range chips, a project picker when there are several projects,
 * a summary card with the point-read percentage, and one card per record. Tapping a record card
 * runs detay, which fetches that patrol's points into a dialog; each media button there runs
 * medya, which downloads the file and opens a video externally or shows a downsampled photo. The
 * chips and picker change the shared fields proje and gun, then call yukle(1).
 */
package com.telbelia.mobil.musteri

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telbelia.mobil.Api
import com.telbelia.mobil.dp
import com.telbelia.mobil.dugmeSatiri
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.ilerlemeCubugu
import com.telbelia.mobil.kucukDugme
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.oturumBitti
import com.telbelia.mobil.rozet
import com.telbelia.mobil.s
import com.telbelia.mobil.secenekSec
import com.telbelia.mobil.yazi
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Devriye raporu — devriye kayıtları ve nokta okuma özeti (son 7/30/92 gün). */
class MDevriyeActivity : MTemel() {
    override val varsayilanBaslik = "Devriye raporu"
    /**
     * Project id sent as the "proje" filter; the empty value pairs with the "Tüm projeler" entry
     * in the picker.
     */
    private var proje = ""
    /**
     * Window length in days, set only by the chips to 7, 30 or 92.
     */
    private var gun = 7

    override suspend fun getir(sira: Int) {
        val bit = Calendar.getInstance()
        // Start is gun - 1 days before today so the range includes today: with gun = 7 and today
        // the 10th, the range is the 4th to the 10th, seven days.
        val bas = (bit.clone() as Calendar).apply { add(Calendar.DATE, -(gun - 1)) }
        // Locale.US keeps the date digits ASCII whatever the device locale is.
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val g = Api.get("devriye", mapOf(
            "proje" to proje, "bas" to f.format(bas.time), "bit" to f.format(bit.time)))
        devami = false
        // Each fetch rebuilds the whole list, so old views are removed rather than appended to.
        b.liste.removeAllViews()
        val oz = g.optJSONObject("ozet")
        // Integer percent with a zero-total guard; division truncates, so 47 of 50 gives 4700 / 50
        // = 94 and 0 of 0 gives 0.
        val tamOran = if ((oz?.optInt("toplam") ?: 0) > 0)
            (oz!!.optInt("okunan") * 100) / oz.optInt("toplam") else 0

        b.ozet.text = "Son $gun gün"
        // The chip matching the current gun is selected; picking one stores its key as the new day
        // count.
        b.liste.addView(cipler(listOf("7" to "7 gün", "30" to "30 gün", "92" to "3 ay"),
            gun.toString()) { gun = it.toInt(); yukle(1) })

        // Proje filtresi (birden çok projeyse)
        val pl = g.optJSONArray("projeler")
        // With one project or none, no picker is shown and proje stays as it is.
        if (pl != null && pl.length() > 1) {
            val adlar = listOf("Tüm projeler") +
                (0 until pl.length()).map { pl.getJSONObject(it).s("ad") }
            // idler runs parallel to adlar, so the index chosen in secenekSec maps straight to a
            // project id.
            val idler = listOf("") + (0 until pl.length()).map { pl.getJSONObject(it).optInt("id").toString() }
            b.liste.addView(dugmeSatiri(kucukDugme(
                "Proje: " + adlar[idler.indexOf(proje).coerceAtLeast(0)], false) {
                secenekSec("Proje", adlar) { i -> proje = idler[i]; yukle(1) }
            }))
        }

        // Özet kartı
        if (oz != null) {
            val k = kart(ust = 8)
            // Colour thresholds: 95 and above green, 80 to 94 amber, below 80 red; for example 94
            // is amber.
            k.addView(yazi("Nokta okuma %$tamOran", 22f,
                Color.parseColor(when { tamOran >= 95 -> "#12A150"; tamOran >= 80 -> "#D97706"; else -> "#DC2626" }), true))
            k.addView(ilerlemeCubugu(tamOran,
                Color.parseColor(when { tamOran >= 95 -> "#12A150"; tamOran >= 80 -> "#D97706"; else -> "#DC2626" })))
            k.addView(yazi(
                "${oz.optInt("devriye")} devriye · ${oz.optInt("tamam")} tamamlandı · " +
                "${oz.optInt("okunan")}/${oz.optInt("toplam")} nokta",
                13f, gri, ust = 6))
            b.liste.addView(k)
        }

        val l = g.optJSONArray("kayitlar")
        l?.let { for (i in 0 until it.length()) b.liste.addView(satir(it.getJSONObject(i))) }
        // The empty message depends only on the record list, so the summary card can still show
        // above it.
        bosGoster("Bu dönemde devriye kaydı yok.", (l?.length() ?: 0) == 0)
    }

    private fun satir(x: JSONObject): View {
        val k = kart(ust = 8) { detay(x.optInt("id")) }
        // Requiring toplam > 0 keeps a 0/0 record from counting as complete.
        val tam = x.optInt("okunan") >= x.optInt("toplam") && x.optInt("toplam") > 0
        val satir = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        satir.addView(yazi(x.s("tarih"), 15f, koyu, true)
            .apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
        satir.addView(TextView(this).apply {
            // An ongoing patrol shows a blue "Sürüyor" badge in place of the count; otherwise the
            // count is green when complete and amber when not.
            rozet(this,
                if (x.optBoolean("suruyor")) "Sürüyor" else "${x.optInt("okunan")}/${x.optInt("toplam")}",
                Color.parseColor(if (x.optBoolean("suruyor")) "#1F5EFF" else if (tam) "#12A150" else "#D97706"))
        })
        k.addView(satir)
        // Blank parts are dropped so the separator never appears doubled or at an end.
        k.addView(yazi(listOf(x.s("proje"), x.s("personel"), x.s("sure"))
            .filter { it.isNotBlank() }.joinToString("  ·  "), 12f, gri, ust = 4))
        return k
    }

    private fun detay(id: Int) {
        // Runs in lifecycleScope so the request is cancelled with the activity.
        lifecycleScope.launch {
            try {
                val g = Api.get("devriye_detay", mapOf("id" to id.toString()))
                val d = g.getJSONObject("devriye")
                val ic = LinearLayout(this@MDevriyeActivity).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(20.dp, 4.dp, 20.dp, 12.dp) }
                ic.addView(yazi(listOf(d.s("proje"), d.s("personel"))
                    .filter { it.isNotBlank() }.joinToString("  ·  "), 14f, koyu, true))
                // End time and duration are appended only when non-blank, giving either "start" or
                // "start – end  ·  duration".
                ic.addView(yazi(
                    d.s("baslangic") + (if (d.s("bitis").isBlank()) "" else " – " + d.s("bitis")) +
                    (if (d.s("sure").isBlank()) "" else "  ·  " + d.s("sure")),
                    12f, gri, ust = 2))
                d.optJSONArray("noktalar")?.let { np ->
                    for (i in 0 until np.length()) {
                        val p = np.getJSONObject(i)
                        val ok = p.optBoolean("okundu")
                        // A warning applies only to read points flagged invalid (gecerli defaults
                        // to true when absent) or off-location; unread points get ○ in red, warned
                        // ones ⚠ in amber, others ✓ in green.
                        val uyari = ok && (!p.optBoolean("gecerli", true) || p.optBoolean("konum_disi"))
                        ic.addView(yazi(
                            (if (!ok) "○  " else if (uyari) "⚠  " else "✓  ") + p.s("nokta"),
                            15f, Color.parseColor(if (!ok) "#DC2626" else if (uyari) "#D97706" else "#12A150"), true, 10))
                        // For read points the time is followed by each flag that applies; unread
                        // points just say "Okutulmadı".
                        ic.addView(yazi(
                            if (ok) (p.s("zaman") +
                                (if (p.optBoolean("konum_disi")) "  ·  konum dışı" else "") +
                                (if (!p.optBoolean("gecerli", true)) "  ·  geçersiz" else "")) else "Okutulmadı",
                            12f, gri))
                        p.optJSONArray("medya")?.let { m ->
                            if (m.length() > 0) ic.addView(dugmeSatiri(*(0 until m.length()).map { j ->
                                val md = m.getJSONObject(j)
                                // One button per media item, numbered from 1 within that point.
                                kucukDugme(if (md.s("tip") == "video") "Video ${j + 1}" else "Fotoğraf ${j + 1}", false) {
                                    medya(md.optInt("id"), md.s("tip")) }
                            }.toTypedArray()))
                        }
                    }
                }
                MaterialAlertDialogBuilder(this@MDevriyeActivity).setTitle("Devriye ayrıntısı")
                    .setView(NestedScrollView(this@MDevriyeActivity).apply { addView(ic) })
                    .setPositiveButton("Kapat", null).show()
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                // Cancellation is rethrown above so it is not reported as an error; other failures
                // show a message unless oturumBitti handles the ended session.
                if (!oturumBitti(e)) mesaj(hataMetni(e)) }
        }
    }

    private fun medya(id: Int, tip: String) {
        lifecycleScope.launch {
            try {
                val video = tip == "video"
                // The cache path depends only on id and type, so a repeat view of the same item
                // writes to the same file.
                val f = Api.indir("devriye_medya", mapOf("id" to id.toString()),
                    File(File(cacheDir, "belge"), "devriye_$id.${if (video) "mp4" else "jpg"}"))
                if (video) {
                    // The external player gets a content URI for the file plus a read grant.
                    val u = FileProvider.getUriForFile(this@MDevriyeActivity, "$packageName.dosya", f)
                    // If no app can play video, a message is shown instead of failing.
                    try { startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(u, "video/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
                    catch (_: Exception) { mesaj("Video oynatıcı bulunamadı.") }
                    return@launch
                }
                val bmp = withContext(Dispatchers.IO) {
                    // The first decode reads only the dimensions, without loading pixels.
                    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(f.path, o)
                    var ornek = 1
                    // The sample size doubles until both sides fit 1600: a 4000x3000 image goes 1
                    // → 2 (2000 still too wide) → 4, decoding at 1000x750.
                    while (o.outWidth / ornek > 1600 || o.outHeight / ornek > 1600) ornek *= 2
                    BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = ornek })
                }
                // decodeFile returns null when the download is not a readable image.
                if (bmp == null) { mesaj("Fotoğraf açılamadı."); return@launch }
                MaterialAlertDialogBuilder(this@MDevriyeActivity)
                    .setView(ImageView(this@MDevriyeActivity).apply {
                        setImageBitmap(bmp); adjustViewBounds = true; setPadding(8.dp, 8.dp, 8.dp, 8.dp) })
                    .setPositiveButton("Kapat", null).show()
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                if (!oturumBitti(e)) mesaj(hataMetni(e)) }
        }
    }
}
