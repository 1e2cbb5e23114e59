/*
 * Holds the message shown when an action is saved for later sending.
 */
package com.telbelia.mobil

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ArrayAdapter
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.telbelia.mobil.databinding.ActivityServisBinding
import com.telbelia.mobil.databinding.DialogDurumBinding
import com.telbelia.mobil.databinding.DialogFotoBinding
import com.telbelia.mobil.databinding.SheetKalemBinding
import com.telbelia.mobil.databinding.SheetNotBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private const val CEVRIMDISI =
    "İnternet yok: işlem telefona kaydedildi, bağlantı gelince otomatik gönderilecek."

/** Tek servis kaydı: başlık, işlemler, notlar, fotoğraf/belge, geçmiş; durum, teslim, yapay zekâ. */
class ServisActivity : AppCompatActivity() {

    lateinit var b: ActivityServisBinding
    var id = 0
    val servisId: Int get() = id
    private var veri = JSONObject()
    private var yetki = JSONObject()
    private var duz = false

    val gri = Color.parseColor("#5B6B86")
    val kirmizi = Color.parseColor("#DC2626")
    val mor = Color.parseColor("#7C3AED")
    private val koyu = Color.parseColor("#0B1B3F")

    private var fotoUri: Uri? = null
    private val kameraSonuc = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val u = fotoUri; if (ok && u != null) fotoSor(listOf(u))
    }
    private val galeriSonuc = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { l ->
        if (l.isNotEmpty()) fotoSor(l)
    }
    private val belgeSonuc = registerForActivityResult(ActivityResultContracts.OpenDocument()) { u ->
        if (u != null) belgeSor(u)
    }
    // Teslim ve kontrol listesi dönüşünde kayıt yenilenir.
    private val donusSonuc = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { yukle() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityServisBinding.inflate(layoutInflater)
        setContentView(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        b.toolbar.setNavigationOnClickListener { finish() }
        id = intent.getIntExtra("id", 0)
        savedInstanceState?.getString("fotoUri")?.let { fotoUri = Uri.parse(it) }
        b.yenile.setColorSchemeResources(R.color.marka)
        b.yenile.setOnRefreshListener { yukle() }

        b.btnDurum.setOnClickListener { durumSor() }
        b.btnKamera.setOnClickListener { kamera() }
        b.btnGaleri.setOnClickListener {
            try { galeriSonuc.launch("image/*") } catch (e: Exception) { mesaj("Galeri açılamadı.") }
        }
        b.btnTeslim.setOnClickListener {
            donusSonuc.launch(Intent(this, TeslimActivity::class.java).putExtra("veri", veri.toString()))
        }
        b.btnKalem.setOnClickListener { kalemSheet() }
        b.btnNot.setOnClickListener { notSheet() }
        b.btnAi.setOnClickListener { aiSheet() }
        yukle()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fotoUri?.let { outState.putString("fotoUri", it.toString()) }
    }

    /** Kaydı sunucudan okur; internet yoksa telefondaki son kopyayı gösterir. */
    fun yukle() {
        b.yenile.isRefreshing = true
        lifecycleScope.launch {
            try {
                val r = Api.get("servis", mapOf("id" to id.toString()))
                Prefs.onbellekYaz("servis_$id", r.toString())
                goster(r)
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                val eski = Prefs.onbellekOku("servis_$id")
                if (Kuyruk.agHatasi(e) && eski != null) {
                    goster(JSONObject(eski))
                    val z = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("tr")).format(Date(Prefs.onbellekZaman("servis_$id")))
                    mesaj("İnternet yok: $z tarihli kayıtlı kopya gösteriliyor.")
                } else if (!oturumBitti(e)) mesaj(hataMetni(e))
            } finally { b.yenile.isRefreshing = false }
        }
    }

    fun ilerleme(acik: Boolean) {
        b.ilerlemeMetin.text = if (acik) "Lütfen bekleyin…" else ""
        b.ilerleme.visibility = if (acik) VISIBLE else GONE
    }

    private fun goster(r: JSONObject) {
        veri = r
        val s = r.optJSONObject("servis") ?: JSONObject()
        yetki = r.optJSONObject("yetki") ?: JSONObject()
        val kapali = s.optBoolean("kapali")
        duz = yetki.optBoolean("duzenle") && !kapali
        supportActionBar?.title = s.s("fis_no").ifBlank { "Servis kaydı" }
        b.fisNo.text = s.s("fis_no")
        b.cari.text = s.s("cari")
        b.cihaz.text = s.s("cihaz")
        b.durum.rozet(s.s("durum"), renk(s.s("renk")))
        b.kapaliUyari.text = "Kayıt kapalı: değişiklik yapılamaz."
        b.kapaliUyari.visibility = if (kapali) VISIBLE else GONE
        b.limitBilgi.text = "Onay limiti: " + s.s("onay_limiti")
        b.limitBilgi.visibility = if (s.s("onay_limiti").isBlank()) GONE else VISIBLE
        b.btnDurum.visibility = if (duz && yetki.optBoolean("durum")) VISIBLE else GONE
        b.btnTeslim.visibility = if (duz && yetki.optBoolean("teslim")) VISIBLE else GONE
        for (v in listOf(b.btnKamera, b.btnGaleri, b.btnKalem, b.btnNot)) v.visibility = if (duz) VISIBLE else GONE
        b.btnAi.visibility = if (yetki.optBoolean("ai")) VISIBLE else GONE

        // Bilgiler: kayıt alanları, cihaz kartı ve kontrol listeleri, hata kodları.
        b.bilgiler.removeAllViews()
        for ((e, k) in listOf("Seri no" to "seri_no", "Arıza" to "ariza", "Kabul" to "tarih",
                "Teknisyen" to "teknisyen", "Öncelik" to "oncelik", "Teslim" to "teslim")) {
            if (s.s(k).isNotBlank()) b.bilgiler.addView(bilgiSatiri(e, s.s(k)))
        }
        kontrolCihazGorunum(r, { donusSonuc.launch(Intent(this, KontrolActivity::class.java).putExtra("id", it)) }) { sablon ->
            ilerleme(true)
            lifecycleScope.launch { gonder("kontrol_ekle", mapOf("id" to id.toString(), "sablon" to sablon.toString()), null) }
        }?.let { b.bilgiler.addView(it) }
        val hatalar = r.optJSONArray("hatalar") ?: JSONArray()
        for (i in 0 until hatalar.length()) {
            val h = hatalar.getJSONObject(i)
            val k = aiKutu(kirmizi)
            hataIcerik(k, h)
            if (h.optBoolean("dogrulandi")) k.addView(aiMetin("✓ Doğrulandı", 12f, Color.parseColor("#12A150"), true, 4.dp))
            else if (duz) k.addView(hataDugme("Doğrula", kirmizi, false) { lifecycleScope.launch { hataDogrula(h) } })
            b.bilgiler.addView(k)
        }
        b.bilgiBaslik.visibility = if (b.bilgiler.childCount > 0) VISIBLE else GONE

        // İşlemler (parça / işçilik); fiyat yetkisiyle dokununca fiyat düzenlenir.
        b.islemler.removeAllViews()
        val isl = r.optJSONArray("islemler") ?: JSONArray()
        for (i in 0 until isl.length()) {
            val x = isl.getJSONObject(i)
            val satir = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 6.dp, 0, 6.dp)
                addView(yazi(x.s("aciklama") + "  ·  " + x.s("miktar"), 14f, koyu, false).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(yazi(x.s("tutar"), 14f, koyu, true))
            }
            if (duz && yetki.optBoolean("fiyat")) satir.setOnClickListener { fiyatSor(x) }
            b.islemler.addView(satir)
        }
        if (duz) b.islemler.addView(dugmeSatiri(kucukDugme("TNY teklifi", false) { tnySor() }))
        b.islemBos.visibility = if (isl.length() == 0) VISIBLE else GONE
        b.toplam.text = "Toplam: " + s.s("tutar")
        b.toplam.visibility = if (s.s("tutar").isBlank()) GONE else VISIBLE

        // Teknik notlar.
        b.notlar.removeAllViews()
        val n = r.optJSONObject("notlar") ?: JSONObject()
        for ((e, k) in NOT_ALANLARI) if (n.s(k).isNotBlank()) b.notlar.addView(bilgiSatiri(e, n.s(k)))
        b.notBos.visibility = if (b.notlar.childCount == 0) VISIBLE else GONE

        // Fotoğraflar ve belgeler.
        b.fotolar.removeAllViews()
        val f = r.optJSONArray("fotolar") ?: JSONArray()
        val bel = r.optJSONArray("belgeler") ?: JSONArray()
        b.fotoBaslik.text = "Fotoğraflar (${f.length()}) · Belgeler (${bel.length()})"
        if (f.length() > 0) {
            val sira = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            for (i in 0 until f.length()) sira.addView(ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(72.dp, 72.dp).apply { marginEnd = 6.dp }
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = f.getJSONObject(i).let { it.s("asama") + " " + it.s("aciklama") }
                Resim.yukle(this, f.getJSONObject(i).s("url"), lifecycleScope, 200)
            })
            b.fotolar.addView(HorizontalScrollView(this).apply { addView(sira) })
        }
        for (i in 0 until bel.length()) {
            val x = bel.getJSONObject(i)
            b.fotolar.addView(yazi("📄 " + x.s("ad") + (if (x.s("tur").isNotBlank()) "  ·  " + x.s("tur") else ""), 14f,
                Color.parseColor("#1F5EFF"), false).apply {
                setPadding(0, 8.dp, 0, 8.dp)
                setOnClickListener { ilerleme(true); lifecycleScope.launch { belgeAcIslem(x) } }
            })
        }
        if (duz) b.fotolar.addView(dugmeSatiri(kucukDugme("Belge ekle", false) {
            try { belgeSonuc.launch(arrayOf("*/*")) } catch (e: Exception) { mesaj("Dosya seçici açılamadı.") }
        }))
        b.fotoBos.visibility = if (f.length() + bel.length() == 0) VISIBLE else GONE

        // Geçmiş.
        b.gecmis.removeAllViews()
        val g = r.optJSONArray("gecmis") ?: JSONArray()
        for (i in 0 until g.length()) {
            val o = g.getJSONObject(i)
            b.gecmis.addView(yazi(o.s("durum"), 14f, renk(o.s("renk")), true))
            b.gecmis.addView(yazi(listOf(o.s("zaman"), o.s("aciklama")).filter { it.isNotBlank() }.joinToString("  ·  "), 12f, gri, false))
        }
        b.gecmisBaslik.text = "Geçmiş (${g.length()})"
        b.gecmisBos.visibility = if (g.length() == 0) VISIBLE else GONE
    }

    // ----- Durum değişikliği -----

    private fun durumSor() {
        val d = DialogDurumBinding.inflate(layoutInflater)
        val idler = HashMap<Int, Int>()
        val dl = veri.optJSONArray("durumlar") ?: JSONArray()
        d.baslik.text = "Durum değiştir"
        for (i in 0 until dl.length()) {
            val x = dl.getJSONObject(i)
            val rb = MaterialRadioButton(this).apply { id = View.generateViewId(); text = x.s("ad"); setTextColor(renk(x.s("renk"), koyu)) }
            d.grup.addView(rb)
            idler[rb.id] = x.optInt("id")
        }
        val dialog = MaterialAlertDialogBuilder(this).setView(d.root).show()
        d.btnKaydet.setOnClickListener {
            val durum = idler[d.grup.checkedRadioButtonId] ?: return@setOnClickListener mesaj("Yeni durumu seçin.")
            dialog.dismiss()
            ilerleme(true)
            lifecycleScope.launch {
                gonder("durum", mapOf("id" to id.toString(), "durum_id" to durum.toString(),
                    "aciklama" to d.aciklama.text.toString().trim(),
                    "musteri_gorur" to (if (d.musteriGorur.isChecked) "1" else "0"),
                    "bildir" to (if (d.bildir.isChecked) "1" else "0")), "Durum değişikliği")
            }
        }
    }

    // ----- Fotoğraf ve belge -----

    private fun kamera() {
        val dir = File(cacheDir, "foto").apply { mkdirs() }
        val u = FileProvider.getUriForFile(this, "$packageName.dosya", File(dir, "servis_${System.currentTimeMillis()}.jpg"))
        fotoUri = u
        try { kameraSonuc.launch(u) } catch (e: Exception) { mesaj("Kamera açılamadı.") }
    }

    private fun fotoSor(uriler: List<Uri>) {
        val d = DialogFotoBinding.inflate(layoutInflater)
        d.baslik.text = "${uriler.size} fotoğraf yüklenecek"
        d.asama.check(d.aIslem.id)
        val dialog = MaterialAlertDialogBuilder(this).setView(d.root).show()
        d.btnYukle.setOnClickListener {
            val asama = when (d.asama.checkedRadioButtonId) {
                d.aKabul.id -> "kabul"; d.aTeslim.id -> "teslim"; else -> "islem"
            }
            dialog.dismiss()
            ilerleme(true)
            lifecycleScope.launch {
                fotoYukle(this@ServisActivity, uriler, asama, d.aciklama.text.toString().trim(), d.musteriGorur.isChecked)
            }
        }
    }

    private fun belgeSor(u: Uri) {
        var ad = u.lastPathSegment ?: "belge"
        contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) ad = it.getString(0)
        }
        val mime = contentResolver.getType(u) ?: "application/octet-stream"
        val kutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(20.dp, 8.dp, 20.dp, 0) }
        kutu.addView(yazi(ad, 14f, koyu, true))
        val turler = ChipGroup(this).apply { isSingleSelection = true; isSelectionRequired = true }
        for (t in BELGE_TURLERI) turler.addView(Chip(this).apply { id = View.generateViewId(); text = t; isCheckable = true })
        turler.check(turler.getChildAt(turler.childCount - 1).id)
        kutu.addView(turler)
        val (acK, ac) = girisAlani("Açıklama", "")
        kutu.addView(acK)
        val mg = MaterialCheckBox(this).apply { text = "Müşteri görebilir" }
        kutu.addView(mg)
        MaterialAlertDialogBuilder(this).setTitle("Belge yükle").setView(kutu)
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton("Yükle") { _, _ ->
                val tur = turler.findViewById<Chip>(turler.checkedChipId)?.text?.toString() ?: ""
                ilerleme(true)
                lifecycleScope.launch { belgeYukle(this@ServisActivity, tur, ac, mg, ad, mime, u) }
            }.show()
    }

    // ----- Parça / işçilik -----

    private fun kalemSheet() {
        val sayfa = BottomSheetDialog(this)
        val k = SheetKalemBinding.inflate(layoutInflater)
        sayfa.setContentView(k.root)
        val fiyatYetki = yetki.optBoolean("fiyat")
        val secili = Ref.ObjectRef<JSONObject?>()
        val secK = Ref.ObjectRef<String?>()
        val aramaIs = Ref.ObjectRef<Job?>()
        k.fiyatKutu.visibility = if (fiyatYetki) VISIBLE else GONE
        k.secili.visibility = GONE
        k.kTur.setOnCheckedStateChangeListener { _, l ->
            k.aramaKutu.visibility = if (l.contains(k.cParca.id)) VISIBLE else GONE
        }
        k.kTur.check(k.cParca.id)
        k.stokAra.addTextChangedListener(KalemAramaWatcher(aramaIs, k, this, secili, secK, fiyatYetki))
        k.btnStokTara.setOnClickListener { tara { kod -> kalemSheetAra(aramaIs, this, k, secili, secK, fiyatYetki, kod, true) } }
        (k.secili.parent as ViewGroup).addView(dugmeSatiri(kucukDugme("Tedarikçiden iste", false) { sayfa.dismiss(); parcaSor(secili.element) }),
            (k.secili.parent as ViewGroup).indexOfChild(k.secili) + 1)
        k.btnKaydet.setOnClickListener {
            val aciklama = k.aciklama.text.toString().trim()
            if (aciklama.isEmpty()) { k.aciklamaKutu.error = "Açıklama yazın."; return@setOnClickListener }
            val tur = when (k.kTur.checkedChipId) { k.cIscilik.id -> "iscilik"; k.cDiger.id -> "diger"; else -> "parca" }
            val x = if (tur == "parca") secili.element else null
            val p = mutableMapOf("id" to id.toString(), "tur" to tur, "aciklama" to aciklama,
                "miktar" to k.miktar.text.toString().trim().replace(',', '.').ifEmpty { "1" },
                "stok_id" to (x?.optInt("id") ?: 0).toString(), "secenek" to (if (x != null) secK.element ?: "" else ""))
            if (fiyatYetki) k.fiyat.text.toString().trim().replace(',', '.').takeIf { it.isNotEmpty() }?.let { p["birim_fiyat"] = it }
            sayfa.dismiss()
            ilerleme(true)
            lifecycleScope.launch { KalemEkleIslem(p, this@ServisActivity, x).calistir() }
        }
        sayfa.show()
    }

    private fun fiyatSor(x: JSONObject) {
        val kutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(20.dp, 8.dp, 20.dp, 0) }
        val alanlar = listOf("Birim fiyat (KDV hariç)" to x.s("birim_fiyat"), "İskonto %" to x.s("iskonto"), "KDV %" to x.s("kdv_orani"))
            .map { (e, v) -> girisAlani(e, v).also { (l, g) -> g.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL; kutu.addView(l) } }
        val d = MaterialAlertDialogBuilder(this).setTitle(x.s("aciklama")).setView(kutu)
            .setNegativeButton("Vazgeç", null).setPositiveButton("Kaydet", null).show()
        d.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            val fiyat = alanlar[0].second.text.toString().trim().replace(',', '.')
            if (fiyat.toDoubleOrNull() == null) { alanlar[0].first.error = "Birim fiyat girin."; return@setOnClickListener }
            d.dismiss()
            ilerleme(true)
            lifecycleScope.launch { KalemFiyatIslem(this@ServisActivity, x, fiyat, alanlar[1].second, alanlar[2].second).calistir() }
        }
    }

    /** Tedarikçiden parça talebi; stoktan seçilen kart, ad değişince bırakılır. */
    private fun parcaSor(x: JSONObject?) {
        val kutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(20.dp, 8.dp, 20.dp, 0) }
        val (adK, ad) = girisAlani("Parça", x?.s("ad") ?: "")
        kutu.addView(adK)
        val stokId = Ref.IntRef().apply { element = x?.optInt("id") ?: 0 }
        val stokBilgi = yazi("Stok kartı: " + (x?.s("kod") ?: ""), 12f, gri, false)
        stokBilgi.visibility = if (stokId.element > 0) VISIBLE else GONE
        kutu.addView(stokBilgi)
        ad.addTextChangedListener(ParcaDialogWatcher(ad, stokId, stokBilgi))
        val (mK, miktar) = girisAlani("Miktar", "1")
        kutu.addView(mK)
        val (tK, tAra) = girisAlani("Tedarikçi ara", "")
        kutu.addView(tK)
        val idler = mutableListOf<Int>(); val adlar = mutableListOf<String>()
        val adp = ArrayAdapter(this, android.R.layout.simple_list_item_1, adlar)
        val bilgi = yazi("", 12f, gri, false)
        val secilen = Ref.IntRef()
        val lv = ListView(this).apply {
            adapter = adp
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 160.dp)
            setOnItemClickListener { _, _, i, _ -> secilen.element = idler[i]; bilgi.text = "Tedarikçi: " + adlar[i] }
        }
        tAra.addTextChangedListener(TedarikciSecTextWatcher(Ref.ObjectRef(), this, idler, adlar, adp, bilgi))
        kutu.addView(bilgi); kutu.addView(lv)
        val d = MaterialAlertDialogBuilder(this).setTitle("Parça talebi").setView(ScrollView(this).apply { addView(kutu) })
            .setNegativeButton("Vazgeç", null).setPositiveButton("Talep et", null).show()
        d.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            if (ad.text.toString().isBlank()) { adK.error = "Parça adını yazın."; return@setOnClickListener }
            d.dismiss()
            ilerleme(true)
            lifecycleScope.launch {
                gonder("parca_talep", mapOf("id" to id.toString(), "ad" to ad.text.toString().trim(),
                    "stok_id" to stokId.element.toString(), "miktar" to miktar.text.toString().trim().ifEmpty { "1" },
                    "tedarikci_id" to secilen.element.toString()), "Parça talebi")
            }
        }
    }

    /** Tamir yerine yeni ürün (TNY) teklifi: stoktan ürünler ve takas bedeli. */
    private fun tnySor() {
        val kutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(20.dp, 8.dp, 20.dp, 0) }
        val (araK, ara) = girisAlani("Ürün ara", "")
        kutu.addView(araK)
        val liste = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        kutu.addView(liste)
        val (takasK, takas) = girisAlani("Takas bedeli", "")
        takas.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        kutu.addView(takasK)
        val secilen = LinkedHashSet<Int>()
        var is_: Job? = null
        ara.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(e: android.text.Editable?) {
                val q = e?.toString()?.trim().orEmpty()
                is_?.cancel()
                if (q.length < 2) return
                is_ = lifecycleScope.launch {
                    try {
                        delay(350)
                        val l = Api.get("stok_ara", mapOf("q" to q, "tam" to "0", "servis_id" to id.toString())).getJSONArray("kayitlar")
                        liste.removeAllViews()
                        for (i in 0 until minOf(l.length(), 12)) {
                            val x = l.getJSONObject(i)
                            liste.addView(MaterialCheckBox(this@ServisActivity).apply {
                                text = x.s("ad") + (if (x.s("fiyat").isNotBlank()) "  ·  " + x.s("fiyat") else "")
                                isChecked = x.optInt("id") in secilen
                                setOnCheckedChangeListener { _, c -> if (c) secilen += x.optInt("id") else secilen -= x.optInt("id") }
                            })
                        }
                    } catch (e: CancellationException) { throw e } catch (e: Exception) { mesaj(hataMetni(e)) }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
        })
        val d = MaterialAlertDialogBuilder(this).setTitle("TNY teklifi").setView(ScrollView(this).apply { addView(kutu) })
            .setNegativeButton("Vazgeç", null).setPositiveButton("Teklif hazırla", null).show()
        d.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            if (secilen.isEmpty()) { mesaj("En az bir ürün seçin."); return@setOnClickListener }
            d.dismiss()
            lifecycleScope.launch { tnyTeklifGonder(this@ServisActivity, secilen.toList(), takas) }
        }
    }

    // ----- Teknik notlar -----

    private fun notSheet() {
        val sayfa = BottomSheetDialog(this)
        val k = SheetNotBinding.inflate(layoutInflater)
        sayfa.setContentView(k.root)
        val n = veri.optJSONObject("notlar") ?: JSONObject()
        val alanlar = listOf(k.tespit, k.yapilan, k.icNot)
        alanlar.forEachIndexed { i, e -> e.setText(n.s(NOT_ALANLARI[i].second)) }
        k.btnKaydet.setOnClickListener {
            val degisen = LinkedHashMap<String, String>()
            alanlar.forEachIndexed { i, e ->
                val t = e.text.toString().trim()
                if (t != n.s(NOT_ALANLARI[i].second)) degisen[NOT_ALANLARI[i].second] = t
            }
            if (degisen.isEmpty()) { mesaj("Değişiklik yok."); return@setOnClickListener }
            sayfa.dismiss()
            ilerleme(true)
            lifecycleScope.launch { notSheetKaydet(degisen, this@ServisActivity) }
        }
        sayfa.show()
    }

    // ----- Yapay zekâ ve hata kodu kütüphanesi -----

    private fun aiSheet() {
        val sayfa = BottomSheetDialog(this)
        val kutu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(16.dp, 16.dp, 16.dp, 24.dp) }
        kutu.addView(yazi("Yapay zekâ yorumu", 17f, koyu, true))
        val (arizaK, ariza) = girisAlani("Arıza", veri.optJSONObject("servis")?.s("ariza") ?: "")
        kutu.addView(arizaK)
        val sonuc = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val btn = MaterialButton(this).apply { text = "Yorumla" }
        btn.setOnClickListener {
            val t = ariza.text.toString().trim()
            if (t.isEmpty()) { arizaK.error = "Arızayı yazın."; return@setOnClickListener }
            arizaK.error = null
            btn.isEnabled = false; btn.text = "Yorumlanıyor…"
            sonuc.removeAllViews()
            lifecycleScope.launch { aiSheetYorumla(t, sonuc, sayfa, btn) }
        }
        kutu.addView(btn)
        val (kutuK, kodE) = girisAlani("Hata kodu", "")
        kutu.addView(kutuK)
        val son = Ref.ObjectRef<JSONObject?>()
        val kod = { kodE.text.toString().trim() }
        kutu.addView(hataDugme("Kütüphanede ara", mor, false) {
            if (kod().isEmpty()) { kutuK.error = "Hata kodunu yazın."; return@hataDugme }
            kutuK.error = null
            son.element = null
            sonuc.removeAllViews()
            lifecycleScope.launch { hataSheetAra(kod, sonuc, duz, kutuK, son, yetki.optBoolean("kutuphane"), sayfa) }
        })
        kutu.addView(sonuc)
        sayfa.setContentView(ScrollView(this).apply { addView(kutu) })
        sayfa.show()
    }

    /** Yorum: özet metin, olası nedenler, öneriler; tespit notuna eklenebilir. */
    fun aiGoster(sonuc: LinearLayout, r: JSONObject, sayfa: BottomSheetDialog) {
        sonuc.removeAllViews()
        val k = aiKutu(mor)
        k.addView(aiMetin(r.s("yorum").ifBlank { "Yorum yok." }, 14f, koyu))
        r.optJSONArray("olasi")?.let { a ->
            if (a.length() > 0) k.addView(aiMetin("Olası nedenler", 13f, mor, true, 8.dp))
            for (i in 0 until a.length()) k.addView(aiMetin("• " + a.optString(i), 13f, koyu))
        }
        r.optJSONArray("oneriler")?.let { a ->
            if (a.length() > 0) k.addView(aiMetin("Öneriler", 13f, mor, true, 8.dp))
            for (i in 0 until a.length()) k.addView(aiMetin("• " + a.optString(i), 13f, koyu))
        }
        sonuc.addView(k)
        if (duz && r.s("yorum").isNotBlank()) sonuc.addView(hataDugme("Tespite ekle", mor, true) {
            val onceki = veri.optJSONObject("notlar")?.s("tespit") ?: ""
            sayfa.dismiss()
            ilerleme(true)
            lifecycleScope.launch { notSheetKaydet(mapOf("tespit" to listOf(onceki, r.s("yorum")).filter { it.isNotBlank() }.joinToString("\n")), this@ServisActivity) }
        })
    }

    fun aiKutu(renk: Int): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(12.dp, 10.dp, 12.dp, 10.dp)
        background = GradientDrawable().apply {
            cornerRadius = 12.dp.toFloat(); setColor(ColorUtils.setAlphaComponent(renk, 26)); setStroke(1.dp, ColorUtils.setAlphaComponent(renk, 90))
        }
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = 8.dp }
    }

    fun aiMetin(metin: String, boyut: Float, renk: Int, kalin: Boolean = false, pad: Int = 0): TextView =
        yazi(metin, boyut, renk, kalin).apply { setPadding(paddingLeft, pad, paddingRight, paddingBottom) }

    /** Bir hata kodu kaydı: kod, başlık, açıklama, nedenler, çözüm. */
    fun hataIcerik(k: LinearLayout, h: JSONObject) {
        k.addView(aiMetin(listOf(h.s("kod"), h.s("baslik")).filter { it.isNotBlank() }.joinToString(" — "), 15f, kirmizi, true))
        if (h.s("marka").isNotBlank()) k.addView(aiMetin(h.s("marka"), 12f, gri))
        if (h.s("aciklama").isNotBlank()) k.addView(aiMetin(h.s("aciklama"), 13f, koyu, false, 4.dp))
        for ((e, a) in listOf("Nedenler" to "nedenler", "Çözüm" to "cozum")) {
            val l = h.optJSONArray(a) ?: continue
            if (l.length() > 0) k.addView(aiMetin(e, 13f, gri, true, 6.dp))
            for (i in 0 until l.length()) k.addView(aiMetin("• " + l.optString(i), 13f, koyu))
        }
    }

    fun hataDugme(metin: String, renk: Int, dolu: Boolean, tik: () -> Unit): View = MaterialButton(this).apply {
        text = metin
        if (dolu) { setBackgroundColor(renk); setTextColor(Color.WHITE) }
        else { setBackgroundColor(Color.TRANSPARENT); setTextColor(renk); strokeColor = android.content.res.ColorStateList.valueOf(renk); strokeWidth = 1.dp }
        setOnClickListener { tik() }
    }

    fun hataSheetAiSor(kod: () -> String, sonuc: LinearLayout, duz: Boolean, kutuK: TextInputLayout,
                       son: Ref.ObjectRef<JSONObject?>, kutuphane: Boolean, sayfa: BottomSheetDialog) {
        kutuK.error = null
        sonuc.addView(aiMetin("Yapay zekâya soruluyor…", 13f, gri, false, 8.dp))
        lifecycleScope.launch { hataSheetAiIstegi(kod, sonuc, duz, son, kutuphane, sayfa) }
    }

    fun hataSheetKaydetB(kod: () -> String, son: Ref.ObjectRef<JSONObject?>, kutuphane: Boolean, sayfa: BottomSheetDialog): View =
        hataDugme(if (kutuphane) "Servise kaydet ve kütüphaneye ekle" else "Servise kaydet", kirmizi, true) {
            sayfa.dismiss()
            lifecycleScope.launch { HataKaydetIslem(this@ServisActivity, kod, kutuphane, son).calistir() }
        }

    fun hataSheetHataYaz(sonuc: LinearLayout, e: Exception) {
        if (oturumBitti(e)) return
        val k = aiKutu(kirmizi)
        k.addView(aiMetin(hataMetni(e), 13f, Color.parseColor("#B91C1C")))
        sonuc.addView(k)
    }

    private companion object {
        val NOT_ALANLARI = listOf("Tespit" to "tespit", "Yapılan işlem" to "yapilan", "İç not" to "ic_not")
        val BELGE_TURLERI = listOf("Fatura", "Garanti", "Rapor", "Diğer")
    }
}
