/*
 * Shows the page from the url extra in a full-height WebView under a toolbar titled by the baslik
 * extra; JavaScript and DOM storage are on, and the toolbar's back arrow closes the screen.
 */
package com.telbelia.mobil.musteri

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

/** Uygulama içi web sayfası (fatura, teklif, fotoğraf, belge, takip ve ödeme sayfaları); extras url, baslik. */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arac = MaterialToolbar(this)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to an outside browser.
        web.webViewClient = WebViewClient()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(arac)
            // A height of 0 with weight 1 lets the WebView fill whatever space the toolbar leaves.
            addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        setSupportActionBar(arac)
        supportActionBar?.title = intent.getStringExtra("baslik") ?: ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        arac.setNavigationOnClickListener { finish() }
        web.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
