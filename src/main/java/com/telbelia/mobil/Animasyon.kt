package com.telbelia.mobil

import android.animation.AnimatorInflater
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView

/**
 * Görünümler için yumuşak giriş, geçiş ve vurgu animasyonları (translation/alpha/scale/rotation).
 */

private val yumusak = DecelerateInterpolator(2.2f)

/** Görünümü alttan yumuşakça kaydırıp belirginleştir. Listelerde gecikmeyle sıralanır. */
fun View.girisAnim(gecikme: Long = 0, mesafe: Int = 14) {
    // The start state is set before animate() so the view never shows at its final place first.
    // Any earlier alpha or translationY is overwritten.
    alpha = 0f
    translationY = mesafe.dp.toFloat()
    animate().alpha(1f).translationY(0f)
        .setStartDelay(gecikme).setDuration(460)
        .setInterpolator(yumusak).start()
}

/** Paneldeki görünür çocukları hafif gecikmeyle aşağıdan yukarı süzdür. */
fun ViewGroup.sirayla(baslangic: Long = 0, adim: Long = 55, enFazla: Int = 12) {
    // The index counts hidden children too. With adim 55, a visible child at index 3 that follows
    // one hidden child waits 165 ms, not 110 ms. From index 12 on, every child waits 660 ms plus
    // baslangic.
    for (i in 0 until childCount) {
        val c = getChildAt(i)
        if (c.visibility != View.VISIBLE) continue
        // enFazla'dan sonraki çocuklar aynı gecikmeyle girer
        c.girisAnim(minOf(i, enFazla) * adim + baslangic)
    }
}

/** Dinamik eklenen görünümlere (satırlar, etiketler) yumuşak bir giriş geçişi verir. */
fun ViewGroup.eklemeAnimasyonu() {
    // The target is null because LayoutTransition sets each appearing child as the target itself.
    val giris = ObjectAnimator.ofPropertyValuesHolder(
        null as Any?,
        PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 12.dp.toFloat(), 0f)
    ).apply { duration = 320; interpolator = yumusak }
    val lt = LayoutTransition()
    lt.setAnimator(LayoutTransition.APPEARING, giris)
    lt.setDuration(LayoutTransition.APPEARING, 320)
    lt.setStagger(LayoutTransition.APPEARING, 35)
    // Removed children vanish at once, and their siblings move into place without animation.
    lt.disableTransitionType(LayoutTransition.DISAPPEARING)
    lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING)
    lt.setDuration(LayoutTransition.CHANGE_APPEARING, 200)
    layoutTransition = lt
}

/** Basınca tepki; durum listesini res/animator/bas.xml'den yükler. */
fun View.basincaKucul() {
    // Any failure loading the animator is swallowed, so the view is simply left without a press
    // effect.
    try { stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.animator.bas) }
    catch (_: Exception) {}
}
@JvmName("basincaKuculC") fun basincaKucul(v: View) = v.basincaKucul()

/** Sürekli, çok hafif yukarı-aşağı süzülme. Hafif; yalnızca transform. */
fun View.suzul(mesafe: Int = 6, sure: Long = 3000) {
    // The animator is neither returned nor kept, so this repeating animation cannot be stopped
    // from here. Calling it twice starts a second one.
    ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, 0f, -mesafe.dp.toFloat()).apply {
        duration = sure; repeatMode = ObjectAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE
        interpolator = AccelerateDecelerateInterpolator(); start()
    }
}

/** İkon/rozet için dikkat çeken nazik, sürekli nabız. */
fun View.nabiz() {
    // Like suzul, this repeats forever and no handle to it is returned.
    ObjectAnimator.ofPropertyValuesHolder(
        this,
        PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.07f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.07f)
    ).apply {
        duration = 900; repeatMode = ObjectAnimator.REVERSE
        repeatCount = ObjectAnimator.INFINITE; startDelay = 800
        interpolator = AccelerateDecelerateInterpolator(); start()
    }
}

/** Bir kerelik sallama (ikonu üst kenarına yakın bir noktadan döndürür). */
fun View.salla() {
    // The width is read at call time. Before layout it is 0, so the pivot sits on the left edge.
    pivotY = 4.dp.toFloat(); pivotX = width / 2f
    ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 14f, -12f, 8f, -4f, 0f).apply {
        duration = 900; startDelay = 600; start()
    }
}

/** Sayıyı 0'dan hedefe yumuşakça saydır (istatistikler/sayaçlar). */
fun TextView.say(hedef: Int, son: String = "") {
    // Zero or a negative target shows "0" plus the suffix at once, without animation.
    if (hedef <= 0) { text = "0$son"; return }
    ValueAnimator.ofInt(0, hedef).apply {
        duration = 700; interpolator = yumusak
        addUpdateListener { text = "${it.animatedValue}$son" }
        start()
    }
}

/** Kartı küçükten, yaylı bir büyümeyle belirginleştir. */
fun View.popGiris(gecikme: Long) {
    // OvershootInterpolator(1.6f) briefly scales past 1 before it settles.
    alpha = 0f; scaleX = 0.85f; scaleY = 0.85f
    animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(gecikme).setDuration(380)
        .setInterpolator(OvershootInterpolator(1.6f)).start()
}
@JvmName("popGirisC") fun popGiris(v: View, gecikme: Long) = v.popGiris(gecikme)
