/*
 * Binds a list of JSON service records into RecyclerView rows, each showing a device-type icon
 * tinted with the record's colour, a joined ticket/device/serial line, badges and a summary line.
 * A tap hands the row's record to the tikla callback. sonAnim keeps entrance animations to one per
 * position until animSifirla resets it.
 */
package com.telbelia.mobil

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.telbelia.mobil.databinding.ItemServisBinding
import org.json.JSONObject
import java.util.Locale

class ServisAdapter(private val liste: List<JSONObject>, private val tikla: (JSONObject) -> Unit)
    : RecyclerView.Adapter<ServisAdapter.VH>() {

    class VH(val b: ItemServisBinding) : RecyclerView.ViewHolder(b.root)

    /**
     * Highest position that has already played its entrance animation; -1 means none, so position
     * 0 animates on the first bind.
     */
    private var sonAnim = -1
    /**
     * Lets every row animate again from the top on the next binds.
     */
    fun animSifirla() { sonAnim = -1 }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemServisBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = liste.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val s = liste[position]
        val renk = renk(s.s("renk"))
        with(h.b) {
            cari.text = s.s("cari")

            // Avatar — cihaz türüne göre ikon
            val cihaz = (s.s("cihaz_turu") + " " + s.s("cihaz")).lowercase(Locale("tr"))
            // Type and model are lowercased with the Turkish locale so dotted and dotless i match
            // keywords like "yazıcı"; printer words are checked first, so text matching both
            // groups gets the printer icon.
            avatar.setImageResource(when {
                listOf("yazıcı", "yazici", "fotokopi", "printer").any { cihaz.contains(it) } ->
                    R.drawable.ic_cihaz_yazici
                listOf("bilgisayar", "laptop", "notebook", "telefon", "tablet",
                       "monitör", "tv", "televizyon", "ekran").any { cihaz.contains(it) } ->
                    R.drawable.ic_cihaz_ekran
                else -> R.drawable.ic_cihaz_alet
            })
            avatar.imageTintList = ColorStateList.valueOf(renk)
            avatar.background = GradientDrawable().apply {
                cornerRadius = 14.dp.toFloat()
                // Alpha 30 of 255 gives a faint wash of the row colour behind the icon.
                setColor(ColorUtils.setAlphaComponent(renk, 30))
            }

            // FIŞ NO · CİHAZ · SN
            fisNo.text = listOf(
                s.s("fis_no"),
                s.s("cihaz").let { if (it == "-") "" else it },
                if (s.s("seri_no").isNotBlank()) "SN " + s.s("seri_no") else ""
            ).filter { it.isNotBlank() }.joinToString(" · ")

            rozet(durum, s.s("durum"), renk)
            ariza.text = s.s("ariza")
            // Hidden when blank so the row leaves no empty gap.
            ariza.visibility = if (s.s("ariza").isBlank()) View.GONE else View.VISIBLE

            // Blank parts are filtered out, so with no technician and foto 2 the line is the date,
            // "  ·  ", then "2 foto".
            bilgi.text = buildList {
                add(s.s("tarih"))
                if (s.s("teknisyen").isNotBlank()) add(s.s("teknisyen"))
                if (s.optInt("foto") > 0) add("${s.optInt("foto")} foto")
            }.filter { it.isNotBlank() }.joinToString("  ·  ")

            // The else branch hides the view, since holders are reused and a badge from an earlier
            // row would otherwise remain.
            if (s.optBoolean("gecikti")) rozet(gecikti, "Gecikti", Color.parseColor("#E5484D"))
            else gecikti.visibility = View.GONE

            val oncelik = s.s("oncelik")
            // Only these two priorities get a badge, coloured from oncelik_renk rather than the
            // row colour.
            if (oncelik == "Acil" || oncelik == "Yüksek")
                rozet(this.oncelik, oncelik, renk(s.s("oncelik_renk")))
            else this.oncelik.visibility = View.GONE
        }
        // Yeni görünen satırlara giriş animasyonu; ilk 8 satırda kademeli gecikme
        if (position > sonAnim) {
            sonAnim = position
            // Rows 0 to 7 start after 0, 45, up to 315 ms; later rows start at once.
            h.b.root.girisAnim(if (position < 8) position * 45L else 0L)
        }
        // Set on every bind so a reused holder reports its current record.
        h.b.root.setOnClickListener { tikla(s) }
    }
}
