/*
 * Holds direct references to the views of the activity_servis layout so callers do not repeat id
 * lookups. A caller inflates the layout through either inflate method, which both end in bind, or
 * passes an already inflated root to bind directly. bind looks up thirty required ids in a fixed
 * order and stops at the first one not found under the root. It reports that id by resource name
 * and calls the private constructor only when every lookup succeeds. As a result, each public
 * field is set once and is non-null for the life of the object.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.telbelia.mobil.R;

/**
 * Instances never change after construction: every field is final, and only bind reaches the
 * constructor that assigns them.
 */
public final class ActivityServisBinding implements ViewBinding {
  /**
   * The view handed to bind, cast to LinearLayout; getRoot returns it, and every lookup in bind
   * starts below it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bilgiBaslik;

  @NonNull
  public final LinearLayout bilgiler;

  @NonNull
  public final MaterialButton btnAi;

  /**
   * Bound as a LinearLayout rather than a MaterialButton, so the layout must declare this id on a
   * LinearLayout (or subclass) or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout btnDurum;

  @NonNull
  public final LinearLayout btnGaleri;

  @NonNull
  public final MaterialButton btnKalem;

  @NonNull
  public final LinearLayout btnKamera;

  @NonNull
  public final MaterialButton btnNot;

  @NonNull
  public final LinearLayout btnTeslim;

  @NonNull
  public final TextView cari;

  @NonNull
  public final TextView cihaz;

  @NonNull
  public final TextView durum;

  @NonNull
  public final TextView fisNo;

  @NonNull
  public final TextView fotoBaslik;

  @NonNull
  public final TextView fotoBos;

  @NonNull
  public final LinearLayout fotolar;

  @NonNull
  public final LinearLayout gecmis;

  @NonNull
  public final TextView gecmisBaslik;

  @NonNull
  public final TextView gecmisBos;

  @NonNull
  public final LinearLayout ilerleme;

  @NonNull
  public final TextView ilerlemeMetin;

  @NonNull
  public final TextView islemBos;

  @NonNull
  public final LinearLayout islemler;

  @NonNull
  public final TextView kapaliUyari;

  @NonNull
  public final TextView limitBilgi;

  @NonNull
  public final TextView notBos;

  @NonNull
  public final LinearLayout notlar;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView toplam;

  /**
   * Found like every other field by searching below the root, so this SwipeRefreshLayout must be a
   * descendant of the LinearLayout root, not the root itself.
   */
  @NonNull
  public final SwipeRefreshLayout yenile;

  /**
   * Private so that only bind, after all of its null checks, can build an instance; arguments are
   * stored in field order without further checks.
   */
  private ActivityServisBinding(@NonNull LinearLayout rootView, @NonNull TextView bilgiBaslik,
      @NonNull LinearLayout bilgiler, @NonNull MaterialButton btnAi,
      @NonNull LinearLayout btnDurum, @NonNull LinearLayout btnGaleri,
      @NonNull MaterialButton btnKalem, @NonNull LinearLayout btnKamera,
      @NonNull MaterialButton btnNot, @NonNull LinearLayout btnTeslim, @NonNull TextView cari,
      @NonNull TextView cihaz, @NonNull TextView durum, @NonNull TextView fisNo,
      @NonNull TextView fotoBaslik, @NonNull TextView fotoBos, @NonNull LinearLayout fotolar,
      @NonNull LinearLayout gecmis, @NonNull TextView gecmisBaslik, @NonNull TextView gecmisBos,
      @NonNull LinearLayout ilerleme, @NonNull TextView ilerlemeMetin, @NonNull TextView islemBos,
      @NonNull LinearLayout islemler, @NonNull TextView kapaliUyari, @NonNull TextView limitBilgi,
      @NonNull TextView notBos, @NonNull LinearLayout notlar, @NonNull MaterialToolbar toolbar,
      @NonNull TextView toplam, @NonNull SwipeRefreshLayout yenile) {
    this.rootView = rootView;
    this.bilgiBaslik = bilgiBaslik;
    this.bilgiler = bilgiler;
    this.btnAi = btnAi;
    this.btnDurum = btnDurum;
    this.btnGaleri = btnGaleri;
    this.btnKalem = btnKalem;
    this.btnKamera = btnKamera;
    this.btnNot = btnNot;
    this.btnTeslim = btnTeslim;
    this.cari = cari;
    this.cihaz = cihaz;
    this.durum = durum;
    this.fisNo = fisNo;
    this.fotoBaslik = fotoBaslik;
    this.fotoBos = fotoBos;
    this.fotolar = fotolar;
    this.gecmis = gecmis;
    this.gecmisBaslik = gecmisBaslik;
    this.gecmisBos = gecmisBos;
    this.ilerleme = ilerleme;
    this.ilerlemeMetin = ilerlemeMetin;
    this.islemBos = islemBos;
    this.islemler = islemler;
    this.kapaliUyari = kapaliUyari;
    this.limitBilgi = limitBilgi;
    this.notBos = notBos;
    this.notlar = notlar;
    this.toolbar = toolbar;
    this.toplam = toplam;
    this.yenile = yenile;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServisBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater but attachToRoot is always false, so the parent only
    // supplies layout params for the root; attaching, when requested, is done by addView below.
    View root = inflater.inflate(R.layout.activity_servis, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any addView, so if a view is missing the exception is thrown with the
    // root already added to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityServisBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below with its id.
    int id;
    // id is reassigned before every lookup, so after a break it holds exactly the id that failed.
    // Lookups run in the listed order, so if both cihaz and toplam are absent, the message names
    // cihaz.
    missingId: {
      id = R.id.bilgiBaslik;
      // findChildViewById's result is assigned to the declared type, so a view of another class
      // under this id throws ClassCastException here instead of the missing-view error.
      TextView bilgiBaslik = ViewBindings.findChildViewById(rootView, id);
      if (bilgiBaslik == null) {
        break missingId;
      }

      id = R.id.bilgiler;
      LinearLayout bilgiler = ViewBindings.findChildViewById(rootView, id);
      if (bilgiler == null) {
        break missingId;
      }

      id = R.id.btnAi;
      MaterialButton btnAi = ViewBindings.findChildViewById(rootView, id);
      if (btnAi == null) {
        break missingId;
      }

      id = R.id.btnDurum;
      LinearLayout btnDurum = ViewBindings.findChildViewById(rootView, id);
      if (btnDurum == null) {
        break missingId;
      }

      id = R.id.btnGaleri;
      LinearLayout btnGaleri = ViewBindings.findChildViewById(rootView, id);
      if (btnGaleri == null) {
        break missingId;
      }

      id = R.id.btnKalem;
      MaterialButton btnKalem = ViewBindings.findChildViewById(rootView, id);
      if (btnKalem == null) {
        break missingId;
      }

      id = R.id.btnKamera;
      LinearLayout btnKamera = ViewBindings.findChildViewById(rootView, id);
      if (btnKamera == null) {
        break missingId;
      }

      id = R.id.btnNot;
      MaterialButton btnNot = ViewBindings.findChildViewById(rootView, id);
      if (btnNot == null) {
        break missingId;
      }

      id = R.id.btnTeslim;
      LinearLayout btnTeslim = ViewBindings.findChildViewById(rootView, id);
      if (btnTeslim == null) {
        break missingId;
      }

      id = R.id.cari;
      TextView cari = ViewBindings.findChildViewById(rootView, id);
      if (cari == null) {
        break missingId;
      }

      id = R.id.cihaz;
      TextView cihaz = ViewBindings.findChildViewById(rootView, id);
      if (cihaz == null) {
        break missingId;
      }

      id = R.id.durum;
      TextView durum = ViewBindings.findChildViewById(rootView, id);
      if (durum == null) {
        break missingId;
      }

      id = R.id.fisNo;
      TextView fisNo = ViewBindings.findChildViewById(rootView, id);
      if (fisNo == null) {
        break missingId;
      }

      id = R.id.fotoBaslik;
      TextView fotoBaslik = ViewBindings.findChildViewById(rootView, id);
      if (fotoBaslik == null) {
        break missingId;
      }

      id = R.id.fotoBos;
      TextView fotoBos = ViewBindings.findChildViewById(rootView, id);
      if (fotoBos == null) {
        break missingId;
      }

      id = R.id.fotolar;
      LinearLayout fotolar = ViewBindings.findChildViewById(rootView, id);
      if (fotolar == null) {
        break missingId;
      }

      id = R.id.gecmis;
      LinearLayout gecmis = ViewBindings.findChildViewById(rootView, id);
      if (gecmis == null) {
        break missingId;
      }

      id = R.id.gecmisBaslik;
      TextView gecmisBaslik = ViewBindings.findChildViewById(rootView, id);
      if (gecmisBaslik == null) {
        break missingId;
      }

      id = R.id.gecmisBos;
      TextView gecmisBos = ViewBindings.findChildViewById(rootView, id);
      if (gecmisBos == null) {
        break missingId;
      }

      id = R.id.ilerleme;
      LinearLayout ilerleme = ViewBindings.findChildViewById(rootView, id);
      if (ilerleme == null) {
        break missingId;
      }

      id = R.id.ilerlemeMetin;
      TextView ilerlemeMetin = ViewBindings.findChildViewById(rootView, id);
      if (ilerlemeMetin == null) {
        break missingId;
      }

      id = R.id.islemBos;
      TextView islemBos = ViewBindings.findChildViewById(rootView, id);
      if (islemBos == null) {
        break missingId;
      }

      id = R.id.islemler;
      LinearLayout islemler = ViewBindings.findChildViewById(rootView, id);
      if (islemler == null) {
        break missingId;
      }

      id = R.id.kapaliUyari;
      TextView kapaliUyari = ViewBindings.findChildViewById(rootView, id);
      if (kapaliUyari == null) {
        break missingId;
      }

      id = R.id.limitBilgi;
      TextView limitBilgi = ViewBindings.findChildViewById(rootView, id);
      if (limitBilgi == null) {
        break missingId;
      }

      id = R.id.notBos;
      TextView notBos = ViewBindings.findChildViewById(rootView, id);
      if (notBos == null) {
        break missingId;
      }

      id = R.id.notlar;
      LinearLayout notlar = ViewBindings.findChildViewById(rootView, id);
      if (notlar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toplam;
      TextView toplam = ViewBindings.findChildViewById(rootView, id);
      if (toplam == null) {
        break missingId;
      }

      id = R.id.yenile;
      SwipeRefreshLayout yenile = ViewBindings.findChildViewById(rootView, id);
      if (yenile == null) {
        break missingId;
      }

      // Reached only when all thirty lookups found a view; the cast also requires rootView itself
      // to be a LinearLayout.
      return new ActivityServisBinding((LinearLayout) rootView, bilgiBaslik, bilgiler, btnAi,
          btnDurum, btnGaleri, btnKalem, btnKamera, btnNot, btnTeslim, cari, cihaz, durum, fisNo,
          fotoBaslik, fotoBos, fotolar, gecmis, gecmisBaslik, gecmisBos, ilerleme, ilerlemeMetin,
          islemBos, islemler, kapaliUyari, limitBilgi, notBos, notlar, toolbar, toplam, yenile);
    }
    // getResourceName turns the numeric id into its package:type/entry form, such as a name ending
    // in id/bilgiBaslik, so the message shows the view's name rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
