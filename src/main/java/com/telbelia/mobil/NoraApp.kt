/*
 * Runs app-wide setup when the process starts: the application context goes to several helpers,
 * and then one callback object is registered for every activity's lifecycle. That object makes
 * each new activity's window draw edge to edge with light bar appearance and pads its content view
 * from the window insets. Each time an activity starts, it sets toolbar overflow icons and passes
 * the activity to Renk.izle.
 */
package com.telbelia.mobil

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.telbelia.mobil.saha.SahaKuyruk

class NoraApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        Kuyruk.init(this)
        Fcm.baslat(this)
        SahaKuyruk.agIzle(this)
        // Registered after the helpers above, so the callbacks run only once those calls have
        // returned.
        registerActivityLifecycleCallbacks(KenardanKenara)
    }

    private object KenardanKenara : ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, s: Bundle?) {
            val w = a.window
            // With decor fitting off, the window draws under the status and navigation bars, so
            // the listener below must add the padding the system no longer applies.
            WindowCompat.setDecorFitsSystemWindows(w, false)
                WindowCompat.getInsetsController(w, w.decorView).apply {
                    isAppearanceLightStatusBars = true
                    isAppearanceLightNavigationBars = true
                }
            // Without a content view, the activity still draws edge to edge but gets no inset
            // padding.
            val icerik = w.decorView.findViewById<View>(android.R.id.content) ?: return
            // Pad content for system bars and cutouts; the bottom also makes room for the keyboard.
            ViewCompat.setOnApplyWindowInsetsListener(icerik) { v, ins ->
                val sis = ins.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                val klavye = ins.getInsets(WindowInsetsCompat.Type.ime())
                // The bottom takes the larger inset rather than the sum: a bar inset of 48 and a
                // keyboard inset of 300 give 300, and with the keyboard closed its inset is 0, so
                // 48 is used.
                v.setPadding(sis.left, sis.top, sis.right, maxOf(sis.bottom, klavye.bottom))
                // Returning CONSUMED keeps child views from receiving these insets, so they are
                // not padded a second time.
                WindowInsetsCompat.CONSUMED
            }
        }
        override fun onActivityStarted(a: Activity) {
            // Any exception during the walk is dropped, so Renk.izle below still runs for the
            // activity.
            try {
                // Sets the overflow icon once on every Toolbar in the view tree; the tag marks toolbars already handled.
                fun bul(v: View) {
                    if (v is Toolbar) {
                        // The tag is keyed by R.id.toolbar, so later starts of the same activity
                        // skip toolbars that already have the icon.
                        if (v.getTag(R.id.toolbar) == null) {
                            v.setTag(R.id.toolbar, true)
                            v.overflowIcon = ContextCompat.getDrawable(a, R.drawable.diger_kutu)
                        }
                    }
                    else if (v is ViewGroup) for (i in 0 until v.childCount) bul(v.getChildAt(i))
                }
                bul(a.window.decorView)
            } catch (_: Exception) {}
            Renk.izle(a)
        }
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, o: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {}
    }
}
