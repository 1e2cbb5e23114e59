/*
 * Shows one past patrol, read-only, from the server. yukle fetches devriye_gecmis_detay for the
 * intent's id and passes the JSON to ciz. ciz rebuilds b.liste with a summary card, an optional
 * route map and one card per point. Each point card builds its media thumbnails through
 * medyaGorunum, which downloads photos into a cache file and downsamples them. A tap runs ac,
 * which reuses or downloads that same cache file, copies it and opens it in an external viewer.
 * All network work runs in lifecycleScope, so it is cancelled together with the activity.
 */
package com.telbelia.mobil.saha

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.telbelia.mobil.Api
import com.telbelia.mobil.Prefs
import com.telbelia.mobil.beyazKart
import com.telbelia.mobil.bolumBaslik
import com.telbelia.mobil.databinding.ActivityRotaBinding
import com.telbelia.mobil.dp
import com.telbelia.mobil.ekranKur
import com.telbelia.mobil.hataMetni
import com.telbelia.mobil.mesaj
import com.telbelia.mobil.rozet
import com.telbelia.mobil.s
import com.telbelia.mobil.yazi
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bir devriyenin ayrıntısı (salt okunur, çevrimiçi).
 * Özet + uyum + süre/adım + mesafe, görselli nokta listesi (foto/video açılır) ve
 * iz üzerinde rota haritası (Leaflet; çevrimiçi döşeme).
 */
class DevriyeGecmisDetayActivity : AppCompatActivity() {

    private lateinit var b: ActivityRotaBinding
    /**
     * Patrol id taken from the intent's "id" extra. It is 0 when the extra is missing and is sent
     * to the server as it is.
     */
    private var id = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both preference stores are initialised before yukle starts any request.
        Prefs.init(this)
        SahaPrefs.init(this)
        id = intent.getIntExtra("id", 0)
        b = ActivityRotaBinding.inflate(layoutInflater)
        // yukle is handed to ekranKur as a callback and is also called once directly below for the
        // first load.
        ekranKur(b, "Devriye ayrıntısı") { yukle() }
        b.bos.text = "Devriye bulunamadı."
        yukle()
    }

    private fun yukle() {
        // The refresh indicator is switched on before launching and cleared in finally, so it
        // stops on success, failure and cancellation alike.
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r = Api.get("devriye_gecmis_detay", mapOf("id" to id.toString()))
                ciz(r)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors are shown only when sahaOturumBitti returns false. The devriye_bulunamadi
                // error code also closes the screen, because there is nothing to display.
                if (!sahaOturumBitti(e)) {
                    mesaj(hataMetni(e))
                    if (SahaApi.kod(e) == "devriye_bulunamadi") finish()
                }
            } finally { b.yenile.isRefreshing = false }
        }
    }

    private fun ciz(r: JSONObject) {
        // Cleared first so that a reload replaces the cards instead of appending a second copy.
        b.liste.removeAllViews()
        // A missing devriye object falls back to an empty one, so the optInt reads below yield 0.
        val d = r.optJSONObject("devriye") ?: JSONObject()
        b.ozet.text = d.s("proje_ad")

        val k = beyazKart(6)
        val bitis = d.s("bitis")
        // A blank bitis is shown as a patrol still running, with only the start time and the
        // running note.
        k.addView(yazi("${trTarih(d.s("baslangic"))}${if (bitis.isNotBlank()) " – " + trTarih(d.s("bitis")) else "  (sürüyor)"}", 14f, SAHA_LACIVERT, true))
        // Example: okunan 8, nokta_sayisi 10, uyum_yuzde 80, mesafe_m 1200 and adim 0 give "Okunan
        // 8 / 10  ·  uyum %80  ·  1200 m". uyum is added whenever it is not null, even at 0, while
        // the other parts need values above 0.
        val satir = mutableListOf("Okunan ${d.optInt("okunan")} / ${d.optInt("nokta_sayisi")}")
        if (!d.isNull("uyum_yuzde")) satir.add("uyum %${d.optInt("uyum_yuzde")}")
        if (d.optInt("sure_dk") > 0) satir.add(dkMetin(d.optInt("sure_dk")))
        if (d.optInt("adim") > 0) satir.add("${d.optInt("adim")} adım")
        if (d.optInt("mesafe_m") > 0) satir.add("${d.optInt("mesafe_m")} m")
        k.addView(yazi(satir.joinToString("  ·  "), 13f, SAHA_GRI, ust = 4))
        b.liste.addView(k)

        // Rota haritası
        val iz = r.optJSONArray("iz")
        // A polyline needs at least two points, so a track with zero or one entry gets no map.
        if (iz != null && iz.length() > 1) harita(iz)

        b.liste.addView(bolumBaslik("Noktalar"))
        val noktalar = r.optJSONArray("noktalar")?.nesneler().orEmpty()
        for (n in noktalar) b.liste.addView(noktaKarti(n))
        // The empty message appears only when there are no point cards and the devriye object has
        // no keys.
        b.bos.visibility = if (noktalar.isNotEmpty() || d.length() != 0) View.GONE else View.VISIBLE
    }

    private fun noktaKarti(n: JSONObject): View {
        val k = beyazKart(6)
        val okundu = n.optBoolean("okundu")
        // An unread point is grey. A read point is red only when gecerli is present and false. A
        // null or missing gecerli counts as valid and shows green.
        val (etiket, renk) = when {
            !okundu -> "Okutulmadı" to SAHA_GRI
            !n.isNull("gecerli") && !n.optBoolean("gecerli") -> "Geçersiz" to SAHA_KIRMIZI
            else -> "Okundu" to SAHA_YESIL
        }
        val sira = n.optInt("sira")
        // A sira of 0 or less, which includes a missing value, drops the numeric prefix.
        k.addView(yazi("${if (sira > 0) "$sira. " else ""}${n.s("ad")}", 15f, SAHA_LACIVERT, true))
        k.addView(LinearLayout(k.context).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, 4.dp, 0, 0)
            addView(rozetTv(etiket, renk))
            if (n.optBoolean("manuel")) addView(rozetTv("Elle", SAHA_TURUNCU))
            if (n.optBoolean("cevrimdisi")) addView(rozetTv("Çevrimdışı", SAHA_MAVI))
        })
        if (n.s("okutma_zamani").isNotBlank()) k.addView(yazi(trTarih(n.s("okutma_zamani")), 12.5f, SAHA_GRI, ust = 4))
        if (n.s("not").isNotBlank()) k.addView(yazi("Not: ${n.s("not")}", 13f, SAHA_LACIVERT, ust = 4))

        val medya = n.optJSONArray("medya")?.nesneler().orEmpty()
        if (medya.isNotEmpty()) {
            k.addView(android.widget.HorizontalScrollView(k.context).apply {
                addView(LinearLayout(k.context).apply {
                    orientation = LinearLayout.HORIZONTAL; setPadding(0, 6.dp, 0, 0)
                    for (x in medya) addView(medyaGorunum(x))
                })
            })
        }
        return k
    }

    private fun rozetTv(t: String, r: Int) = TextView(this).also {
        rozet(it, t, r); it.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = 6.dp }
    }

    /**
     * Dokunulunca sistem görüntüleyicide açılan küçük önizleme.
     * Önce önbelleğe indirilir; dosya FileProvider ile (content://) açılır.
     */
    private fun medyaGorunum(x: JSONObject): View {
        val kayitId = x.optInt("id")
        val video = x.s("tip") == "video"
        val iv = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(84.dp, 84.dp).apply { marginEnd = 6.dp }
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.parseColor("#EEF2F8"))
            contentDescription = if (video) "Video" else "Fotoğraf"
        }
        // The preview and ac share this path, so a file fetched by either one is reused by the
        // other. Videos are stored as .mp4 and every other type as .jpg.
        val hedef = File(cacheDir, "dvmedya/" + kayitId + (if (video) ".mp4" else ".jpg"))
        iv.setOnClickListener { ac(kayitId, video, hedef) }
        if (!video) {
            // Önizleme yalnızca fotoğrafta; kısa kenara göre örnekleyerek belleği korur.
            // Tam çözünürlük, dokununca açılan dosyadan gösterilir.
            lifecycleScope.launch {
                try {
                    // An existing non-empty file counts as cached. A zero-length file is
                    // downloaded again.
                    val f = if (hedef.exists() && hedef.length() > 0) hedef
                            else Api.indir("devriye_medya", mapOf("id" to kayitId.toString()), hedef)
                    val bmp = withContext(Dispatchers.IO) {
                        // The first decode reads only the dimensions and allocates no pixels.
                        val s = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeFile(f.path, s)
                        var ornek = 1
                        // Doubles the sample size while both sides stay at least 200 after the
                        // next halving. Example with 1600x1200: the size goes 1 → 2 (800x600) → 4
                        // (400x300), then stops because 1200/8 = 150. The preview decodes at
                        // 400x300.
                        while (s.outWidth / (ornek * 2) >= 200 && s.outHeight / (ornek * 2) >= 200) ornek *= 2
                        val o = BitmapFactory.Options().apply { inSampleSize = ornek }
                        BitmapFactory.decodeFile(f.path, o)
                    }
                    // decodeFile returns null for an undecodable file, and the tile then keeps its
                    // plain background.
                    if (bmp != null) iv.setImageBitmap(bmp)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) { /* önizleme boş kalır */ }
            }
        } else {
            // Videos get no preview and are not downloaded until they are tapped.
            iv.setImageResource(android.R.drawable.ic_media_play)
        }
        return iv
    }

    /** Medyayı (önbellek/indir) FileProvider ile paylaşılabilir uri'ye çevirip sistem görüntüleyicide açar. */
    private fun ac(kayitId: Int, video: Boolean, hedef: File) {
        lifecycleScope.launch {
            try {
                val f = if (hedef.exists() && hedef.length() > 0) hedef
                        else Api.indir("devriye_medya", mapOf("id" to kayitId.toString()), hedef)
                // Paylaşım için önbellekteki foto klasörüne kopyalanır.
                val fotoDir = File(cacheDir, "foto").apply { mkdirs() }
                // The copy goes into cacheDir/foto under a dvgoster_ prefix and replaces any
                // earlier copy of the same media.
                val paylas = File(fotoDir, "dvgoster_" + f.name)
                withContext(Dispatchers.IO) { f.copyTo(paylas, overwrite = true) }
                // getUriForFile throws if the provider's configured paths do not cover this
                // folder. That error is caught below as "Dosya açılamadı".
                val uri = androidx.core.content.FileProvider.getUriForFile(this@DevriyeGecmisDetayActivity, packageName + ".dosya", paylas)
                // The read grant lets the external viewer open the content URI without storage
                // access.
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, if (video) "video/*" else "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The same session check as in yukle decides whether the failure is shown at all.
                if (!sahaOturumBitti(e)) mesaj("Dosya açılamadı: ${hataMetni(e)}")
            }
        }
    }

    /** Leaflet rota haritası (çevrimiçi döşeme; Leaflet varlıkları sayfaya gömülü). Çizgi iz üzerinden. */
    private fun harita(iz: JSONArray) {
        // The heading is added before the HTML is built, so it stays even when the map itself is
        // skipped.
        b.liste.addView(bolumBaslik("Devriye izi", ust = 10))
        val w = android.webkit.WebView(this)
        w.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 260.dp).apply { topMargin = 6.dp }
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        w.webViewClient = android.webkit.WebViewClient()
        // If either bundled Leaflet asset cannot be read, the method returns without adding a
        // WebView. Otherwise the track JSON is written straight into the page as the iz array, and
        // Leaflet treats each entry as a point. The map fits the polyline's bounds, marks iz[0]
        // green and marks the last entry red. Map tiles are loaded online from OpenStreetMap.
        val html = try {
            val css = assets.open("leaflet/leaflet.css").bufferedReader().use { it.readText() }
            val js = assets.open("leaflet/leaflet.js").bufferedReader().use { it.readText() }
            "<!doctype html><html><head><meta name=viewport content='width=device-width,initial-scale=1'>" +
            "<style>${css}html,body,#h{margin:0;height:100%;}</style></head><body><div id=h></div>" +
            "<script>$js</script><script>" +
            "var iz=$iz;var m=L.map('h',{zoomControl:true,attributionControl:false});" +
            "L.tileLayer('https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19}).addTo(m);" +
            "var p=L.polyline(iz,{color:'#1F5EFF',weight:4}).addTo(m);m.fitBounds(p.getBounds(),{padding:[16,16]});" +
            "L.circleMarker(iz[0],{radius:6,color:'#12A150',fillOpacity:1}).addTo(m);" +
            "L.circleMarker(iz[iz.length-1],{radius:6,color:'#E5484D',fillOpacity:1}).addTo(m);" +
            "</script></body></html>"
        } catch (e: Exception) { return }
        // The page is loaded with an https base URL, so the inline HTML has that origin rather
        // than a blank one.
        w.loadDataWithBaseURL("https://appassets.androidplatform.net/", html, "text/html", "utf-8", null)
        b.liste.addView(w)
        // The legend text matches the start and end marker colours set in the script.
        b.liste.addView(yazi("Yeşil: başlangıç · kırmızı: bitiş", 12f, SAHA_GRI, ust = 4))
    }
}
