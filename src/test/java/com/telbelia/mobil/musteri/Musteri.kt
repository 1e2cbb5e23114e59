package com.telbelia.mobil.musteri

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telbelia.mobil.Harness
import com.telbelia.mobil.R
import com.telbelia.mobil.RolAnaActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The customer logs in ([hazirla] then sets the stand-in's state), opens the home and taps the tile with this
 *  title; the screen it starts, loaded. */
internal inline fun <reified T : MTemel> karodan(baslik: String, hazirla: () -> Unit = {}): ActivityController<T> {
    Harness.giris("musteri@firma.test")
    hazirla()
    val ana = Robolectric.buildActivity(RolAnaActivity::class.java).setup().get()
    val l = ana.findViewById<View>(R.id.liste)
    Harness.bekle { Harness.bul(l, baslik) != null }
    Harness.tikla(l, baslik)
    val i = shadowOf(ana).nextStartedActivity
    assertEquals(T::class.java.name, i.component!!.className)
    return Robolectric.buildActivity(T::class.java, i).setup().also { it.get().yuklendi() }
}

internal fun <T : Activity> T.yuklendi(): T = apply {
    Harness.bekle { !findViewById<SwipeRefreshLayout>(R.id.yenile).isRefreshing }
}

internal val Activity.liste: View get() = findViewById(R.id.liste)

/** Leaves the screen and comes back (MTemel reloads page 1 on resume). */
internal fun <T : Activity> ActivityController<T>.donus(): T = pause().resume().get().yuklendi()

internal fun gorunur(kok: View, metin: String) = Harness.bul(kok, metin) != null

/** The dialog shown after [onceki] (a new one), once it is up. */
internal fun pencere(onceki: android.app.Dialog? = null): AlertDialog {
    Harness.bekle { ShadowDialog.getLatestDialog().let { it != null && it !== onceki && it.isShowing } }
    return ShadowDialog.getLatestDialog() as AlertDialog
}

internal fun AlertDialog.kok(): View = window!!.decorView

internal inline fun <reified V : View> View.hepsi(): List<V> = hepsi(V::class.java)

internal fun <V : View> View.hepsi(c: Class<V>): List<V> = when {
    c.isInstance(this) -> listOf(c.cast(this)!!)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).hepsi(c) }
    else -> emptyList()
}

/** A request as another account would send it, without resetting the stand-in (field staff, office). */
internal fun baska(kimlik: String, a: String, p: Map<String, String>): JSONObject {
    fun istek(a: String, p: Map<String, String>, anahtar: String?): JSONObject {
        val c = URL("${Harness.sunucu.adres()}/mobil_api.php?a=$a").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        if (anahtar != null) c.setRequestProperty("Authorization", "Bearer $anahtar")
        c.outputStream.use { o -> o.write(p.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray()) }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText())
    }
    return istek(a, p, istek("giris", mapOf("kimlik" to kimlik, "sifre" to "1234"), null).getString("anahtar"))
}
