package com.telbelia.mobil.yonetim

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputLayout
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import org.json.JSONObject
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the management tests share: start a screen as the app does, wait for its load, fill dialogs. */
object Ym {
    val c: Context get() = RuntimeEnvironment.getApplication()

    fun <T : Activity> ac(sinif: Class<T>, i: Intent = Intent(c, sinif)): T {
        val a = Robolectric.buildActivity(sinif, i).setup().get()
        bekle(a)
        return a
    }

    fun bekle(a: Activity) = Harness.bekle { !a.findViewById<SwipeRefreshLayout>(R.id.yenile).isRefreshing }

    fun kok(a: Activity): View = a.window.decorView
    fun liste(a: Activity): View = a.findViewById(R.id.liste)
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    fun dialogKok(): View = dialog().window!!.decorView

    /** Waits for a dialog that shows this text. */
    fun dialogde(metin: String) = Harness.bekle {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { Harness.bul(it.window!!.decorView, metin) } != null
    }

    /** Waits for a view with this text under the activity. */
    fun gor(a: Activity, metin: String) = Harness.bekle { Harness.bul(kok(a), metin) != null }

    /** Waits for a text view under the activity whose text holds [parca]. */
    fun icerir(a: Activity, parca: String) = Harness.bekle { metinler(kok(a)).any { parca in it } }

    fun metinler(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The edit text of the field whose hint is [ipucu]. */
    fun alan(kok: View, ipucu: String): EditText = bulAlan(kok, ipucu) ?: throw AssertionError("alan yok: $ipucu")

    private fun bulAlan(v: View, ipucu: String): EditText? = when {
        v is TextInputLayout && v.hint?.toString() == ipucu -> v.editText
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { bulAlan(v.getChildAt(it), ipucu) }
        else -> null
    }

    fun yaz(kok: View, ipucu: String, metin: String) = alan(kok, ipucu).setText(metin)

    /** Taps a chooser field and picks the item with this label from its list. */
    fun sec(kok: View, ipucu: String, secenek: String) {
        alan(kok, ipucu).performClick()
        val d = dialog()
        val l = d.listView
        val i = (0 until l.adapter.count).first { l.adapter.getItem(it).toString() == secenek }
        l.performItemClick(null, i, i.toLong())
    }

    /** Picks [n] photos from the gallery through the photo field's button, as a user does. */
    fun foto(a: Activity, kok: View, n: Int, dugme: String = "Fotoğraf ekle") {
        val once = resimler(kok)
        Harness.tikla(kok, dugme)
        dialog().listView.performItemClick(null, 1, 1)
        val istek = shadowOf(a).nextStartedActivityForResult
        val uriler = (1..n).map { i ->
            val f = File(a.cacheDir, "deneme_$i.jpg")
            f.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
            Uri.fromFile(f)
        }
        val clip = ClipData.newRawUri("", uriler[0]).apply { uriler.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(a).receiveResult(istek.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        Harness.bekle { resimler(kok) == once + n }
    }

    /** How many photo thumbnails stand under [v]. */
    fun resimler(v: View): Int = when (v) {
        is ImageView -> if (v.contentDescription == "Fotoğraf (kaldırmak için dokunun)") 1 else 0
        is ViewGroup -> (0 until v.childCount).sumOf { resimler(v.getChildAt(it)) }
        else -> 0
    }

    /** The stand-in's row of this table whose field [k] equals [v]. */
    fun satir(tablo: String, k: String, v: Any): JSONObject? =
        Harness.sunucu.veri.satirlar(tablo).firstOrNull { it.opt(k)?.toString() == v.toString() }
}
