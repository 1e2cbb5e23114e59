/*
 * Holds direct references to the views of the activity_teslim layout, including text inputs,
 * switches, chip groups and an ImzaView. Both inflate methods inflate the layout without attaching
 * it through the inflater and then pass the root to bind. bind looks up twenty-three required ids
 * in a fixed order and builds the object only if all of them are found. Otherwise it throws,
 * naming the first missing id, which leaves every public field non-null once an instance exists.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.telbelia.mobil.ImzaView;
import com.telbelia.mobil.R;

/**
 * Immutable after bind: all fields are final and the only constructor is private.
 */
public final class ActivityTeslimBinding implements ViewBinding {
  /**
   * The root passed to bind, held as a LinearLayout because bind casts it to that type before
   * constructing.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText aciklama;

  @NonNull
  public final MaterialCheckBox bildir;

  @NonNull
  public final MaterialButton btnTemizle;

  @NonNull
  public final MaterialButton btnTeslim;

  @NonNull
  public final TextView cari;

  @NonNull
  public final TextView cihaz;

  @NonNull
  public final TextView fisNo;

  @NonNull
  public final ChipGroup hesaplar;

  @NonNull
  public final LinearLayout ilerleme;

  /**
   * Typed as the app's own ImzaView, so the layout must place that class (or a subclass) at this
   * id for the lookup in bind to succeed.
   */
  @NonNull
  public final ImzaView imza;

  @NonNull
  public final TextView imzaIpucu;

  @NonNull
  public final LinearLayout imzaKart;

  @NonNull
  public final ChipGroup kapanis;

  @NonNull
  public final LinearLayout kapanisKart;

  /**
   * The NestedScrollView must sit below the root, because bind searches descendants of the
   * LinearLayout and never the root itself.
   */
  @NonNull
  public final NestedScrollView kaydir;

  @NonNull
  public final LinearLayout odemeKart;

  @NonNull
  public final MaterialSwitch swCari;

  @NonNull
  public final MaterialSwitch swTahsilat;

  @NonNull
  public final LinearLayout tahsilatKutu;

  @NonNull
  public final TextInputEditText tahsilatTutar;

  @NonNull
  public final TextInputEditText teslimAlan;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView toplam;

  private ActivityTeslimBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText aciklama, @NonNull MaterialCheckBox bildir,
      @NonNull MaterialButton btnTemizle, @NonNull MaterialButton btnTeslim, @NonNull TextView cari,
      @NonNull TextView cihaz, @NonNull TextView fisNo, @NonNull ChipGroup hesaplar,
      @NonNull LinearLayout ilerleme, @NonNull ImzaView imza, @NonNull TextView imzaIpucu,
      @NonNull LinearLayout imzaKart, @NonNull ChipGroup kapanis,
      @NonNull LinearLayout kapanisKart, @NonNull NestedScrollView kaydir,
      @NonNull LinearLayout odemeKart, @NonNull MaterialSwitch swCari,
      @NonNull MaterialSwitch swTahsilat, @NonNull LinearLayout tahsilatKutu,
      @NonNull TextInputEditText tahsilatTutar, @NonNull TextInputEditText teslimAlan,
      @NonNull MaterialToolbar toolbar, @NonNull TextView toplam) {
    this.rootView = rootView;
    this.aciklama = aciklama;
    this.bildir = bildir;
    this.btnTemizle = btnTemizle;
    this.btnTeslim = btnTeslim;
    this.cari = cari;
    this.cihaz = cihaz;
    this.fisNo = fisNo;
    this.hesaplar = hesaplar;
    this.ilerleme = ilerleme;
    this.imza = imza;
    this.imzaIpucu = imzaIpucu;
    this.imzaKart = imzaKart;
    this.kapanis = kapanis;
    this.kapanisKart = kapanisKart;
    this.kaydir = kaydir;
    this.odemeKart = odemeKart;
    this.swCari = swCari;
    this.swTahsilat = swTahsilat;
    this.tahsilatKutu = tahsilatKutu;
    this.tahsilatTutar = tahsilatTutar;
    this.teslimAlan = teslimAlan;
    this.toolbar = toolbar;
    this.toplam = toplam;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTeslimBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTeslimBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is forced to false even when a parent is given; the parent only shapes the
    // root's layout params, and addView below does any attaching.
    View root = inflater.inflate(R.layout.activity_teslim, parent, false);
    // Callers must not pass attachToParent true with a null parent, since addView is invoked on
    // it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing-view exception leaves the root already inside
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityTeslimBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below with its id.
    int id;
    // Because id is overwritten before each lookup, a break leaves it at the failing id. Order
    // matters: if both kaydir and toplam are absent, only kaydir is reported.
    missingId: {
      id = R.id.aciklama;
      TextInputEditText aciklama = ViewBindings.findChildViewById(rootView, id);
      if (aciklama == null) {
        break missingId;
      }

      id = R.id.bildir;
      MaterialCheckBox bildir = ViewBindings.findChildViewById(rootView, id);
      if (bildir == null) {
        break missingId;
      }

      id = R.id.btnTemizle;
      MaterialButton btnTemizle = ViewBindings.findChildViewById(rootView, id);
      if (btnTemizle == null) {
        break missingId;
      }

      id = R.id.btnTeslim;
      MaterialButton btnTeslim = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.fisNo;
      TextView fisNo = ViewBindings.findChildViewById(rootView, id);
      if (fisNo == null) {
        break missingId;
      }

      id = R.id.hesaplar;
      ChipGroup hesaplar = ViewBindings.findChildViewById(rootView, id);
      if (hesaplar == null) {
        break missingId;
      }

      id = R.id.ilerleme;
      LinearLayout ilerleme = ViewBindings.findChildViewById(rootView, id);
      if (ilerleme == null) {
        break missingId;
      }

      id = R.id.imza;
      // The found view is assigned straight to ImzaView, so a different view class under this id
      // throws ClassCastException here rather than the missing-view message.
      ImzaView imza = ViewBindings.findChildViewById(rootView, id);
      if (imza == null) {
        break missingId;
      }

      id = R.id.imzaIpucu;
      TextView imzaIpucu = ViewBindings.findChildViewById(rootView, id);
      if (imzaIpucu == null) {
        break missingId;
      }

      id = R.id.imzaKart;
      LinearLayout imzaKart = ViewBindings.findChildViewById(rootView, id);
      if (imzaKart == null) {
        break missingId;
      }

      id = R.id.kapanis;
      ChipGroup kapanis = ViewBindings.findChildViewById(rootView, id);
      if (kapanis == null) {
        break missingId;
      }

      id = R.id.kapanisKart;
      LinearLayout kapanisKart = ViewBindings.findChildViewById(rootView, id);
      if (kapanisKart == null) {
        break missingId;
      }

      id = R.id.kaydir;
      NestedScrollView kaydir = ViewBindings.findChildViewById(rootView, id);
      if (kaydir == null) {
        break missingId;
      }

      id = R.id.odemeKart;
      LinearLayout odemeKart = ViewBindings.findChildViewById(rootView, id);
      if (odemeKart == null) {
        break missingId;
      }

      id = R.id.swCari;
      MaterialSwitch swCari = ViewBindings.findChildViewById(rootView, id);
      if (swCari == null) {
        break missingId;
      }

      id = R.id.swTahsilat;
      MaterialSwitch swTahsilat = ViewBindings.findChildViewById(rootView, id);
      if (swTahsilat == null) {
        break missingId;
      }

      id = R.id.tahsilatKutu;
      LinearLayout tahsilatKutu = ViewBindings.findChildViewById(rootView, id);
      if (tahsilatKutu == null) {
        break missingId;
      }

      id = R.id.tahsilatTutar;
      TextInputEditText tahsilatTutar = ViewBindings.findChildViewById(rootView, id);
      if (tahsilatTutar == null) {
        break missingId;
      }

      id = R.id.teslimAlan;
      TextInputEditText teslimAlan = ViewBindings.findChildViewById(rootView, id);
      if (teslimAlan == null) {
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

      // Reached only after all twenty-three lookups are non-null; the cast throws
      // ClassCastException if the root is not a LinearLayout.
      return new ActivityTeslimBinding((LinearLayout) rootView, aciklama, bildir, btnTemizle,
          btnTeslim, cari, cihaz, fisNo, hesaplar, ilerleme, imza, imzaIpucu, imzaKart, kapanis,
          kapanisKart, kaydir, odemeKart, swCari, swTahsilat, tahsilatKutu, tahsilatTutar,
          teslimAlan, toolbar, toplam);
    }
    // Converts the failing numeric id to its package:type/entry name so the exception text
    // identifies the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
