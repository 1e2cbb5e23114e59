/*
 * Gives typed access to the eighteen child views of the activity_sayim layout through public final
 * fields; among them are an EditText, three ImageButtons, two MaterialButtons and a
 * LinearProgressIndicator. Either inflate overload inflates the layout and passes the root to
 * bind. bind looks up each view by id in a fixed order and either returns a fully populated holder
 * or throws, naming the first view it could not find. A holder keeps nothing but these references,
 * so binding the same tree twice simply yields two instances over the same views.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telbelia.mobil.R;

public final class ActivitySayimBinding implements ViewBinding {
  /**
   * This is the same object bind was given; getRoot returns it as a LinearLayout so callers can
   * place the whole screen in a window or container.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText ara;

  @NonNull
  public final ImageButton btnArti;

  @NonNull
  public final ImageButton btnEksi;

  @NonNull
  public final MaterialButton btnKaydet;

  @NonNull
  public final MaterialButton btnTara;

  @NonNull
  public final ImageButton btnTemizle;

  @NonNull
  public final TextView hata;

  @NonNull
  public final LinearProgressIndicator ilerleme;

  @NonNull
  public final TextView kayitDurum;

  @NonNull
  public final LinearLayout liste;

  @NonNull
  public final TextView listeBaslik;

  @NonNull
  public final TextView ozet;

  @NonNull
  public final TextView sonAd;

  @NonNull
  public final TextView sonAlt;

  @NonNull
  public final LinearLayout sonKart;

  @NonNull
  public final TextView sonSay;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView yuzde;

  /**
   * Takes the root plus eighteen views in the order bind finds them; being private, it ensures no
   * instance exists with a null field.
   */
  private ActivitySayimBinding(@NonNull LinearLayout rootView, @NonNull EditText ara,
      @NonNull ImageButton btnArti, @NonNull ImageButton btnEksi, @NonNull MaterialButton btnKaydet,
      @NonNull MaterialButton btnTara, @NonNull ImageButton btnTemizle, @NonNull TextView hata,
      @NonNull LinearProgressIndicator ilerleme, @NonNull TextView kayitDurum,
      @NonNull LinearLayout liste, @NonNull TextView listeBaslik, @NonNull TextView ozet,
      @NonNull TextView sonAd, @NonNull TextView sonAlt, @NonNull LinearLayout sonKart,
      @NonNull TextView sonSay, @NonNull MaterialToolbar toolbar, @NonNull TextView yuzde) {
    this.rootView = rootView;
    this.ara = ara;
    this.btnArti = btnArti;
    this.btnEksi = btnEksi;
    this.btnKaydet = btnKaydet;
    this.btnTara = btnTara;
    this.btnTemizle = btnTemizle;
    this.hata = hata;
    this.ilerleme = ilerleme;
    this.kayitDurum = kayitDurum;
    this.liste = liste;
    this.listeBaslik = listeBaslik;
    this.ozet = ozet;
    this.sonAd = sonAd;
    this.sonAlt = sonAlt;
    this.sonKart = sonKart;
    this.sonSay = sonSay;
    this.toolbar = toolbar;
    this.yuzde = yuzde;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root has no container-derived layout params until the caller
   * places it.
   */
  @NonNull
  public static ActivitySayimBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySayimBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. Attaching is done by hand below, so the view passed to bind
    // is always the layout's own root, not the parent.
    View root = inflater.inflate(R.layout.activity_sayim, parent, false);
    // Requires a non-null parent when true; with a null parent, the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each of the eighteen ids must resolve within rootView. They are checked top to bottom, so the
   * reported id is always the earliest missing one, even if several are absent.
   */
  @NonNull
  public static ActivitySayimBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // Example: if btnTara and yuzde are both absent, the sequence stops at btnTara with id set
      // to R.id.btnTara, and the yuzde lookup is never attempted.
      id = R.id.ara;
      EditText ara = ViewBindings.findChildViewById(rootView, id);
      if (ara == null) {
        break missingId;
      }

      id = R.id.btnArti;
      ImageButton btnArti = ViewBindings.findChildViewById(rootView, id);
      if (btnArti == null) {
        break missingId;
      }

      id = R.id.btnEksi;
      ImageButton btnEksi = ViewBindings.findChildViewById(rootView, id);
      if (btnEksi == null) {
        break missingId;
      }

      id = R.id.btnKaydet;
      MaterialButton btnKaydet = ViewBindings.findChildViewById(rootView, id);
      if (btnKaydet == null) {
        break missingId;
      }

      id = R.id.btnTara;
      MaterialButton btnTara = ViewBindings.findChildViewById(rootView, id);
      if (btnTara == null) {
        break missingId;
      }

      id = R.id.btnTemizle;
      ImageButton btnTemizle = ViewBindings.findChildViewById(rootView, id);
      if (btnTemizle == null) {
        break missingId;
      }

      id = R.id.hata;
      TextView hata = ViewBindings.findChildViewById(rootView, id);
      if (hata == null) {
        break missingId;
      }

      id = R.id.ilerleme;
      // This is a typed lookup: a view with this id that is not a LinearProgressIndicator makes
      // the assignment throw ClassCastException instead of taking the missing-id break.
      LinearProgressIndicator ilerleme = ViewBindings.findChildViewById(rootView, id);
      if (ilerleme == null) {
        break missingId;
      }

      id = R.id.kayitDurum;
      TextView kayitDurum = ViewBindings.findChildViewById(rootView, id);
      if (kayitDurum == null) {
        break missingId;
      }

      id = R.id.liste;
      LinearLayout liste = ViewBindings.findChildViewById(rootView, id);
      if (liste == null) {
        break missingId;
      }

      id = R.id.listeBaslik;
      TextView listeBaslik = ViewBindings.findChildViewById(rootView, id);
      if (listeBaslik == null) {
        break missingId;
      }

      id = R.id.ozet;
      TextView ozet = ViewBindings.findChildViewById(rootView, id);
      if (ozet == null) {
        break missingId;
      }

      id = R.id.sonAd;
      TextView sonAd = ViewBindings.findChildViewById(rootView, id);
      if (sonAd == null) {
        break missingId;
      }

      id = R.id.sonAlt;
      TextView sonAlt = ViewBindings.findChildViewById(rootView, id);
      if (sonAlt == null) {
        break missingId;
      }

      id = R.id.sonKart;
      LinearLayout sonKart = ViewBindings.findChildViewById(rootView, id);
      if (sonKart == null) {
        break missingId;
      }

      id = R.id.sonSay;
      TextView sonSay = ViewBindings.findChildViewById(rootView, id);
      if (sonSay == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.yuzde;
      TextView yuzde = ViewBindings.findChildViewById(rootView, id);
      if (yuzde == null) {
        break missingId;
      }

      // All eighteen references are now non-null; the cast succeeds only if the bound root is a
      // LinearLayout.
      return new ActivitySayimBinding((LinearLayout) rootView, ara, btnArti, btnEksi, btnKaydet,
          btnTara, btnTemizle, hata, ilerleme, kayitDurum, liste, listeBaslik, ozet, sonAd, sonAlt,
          sonKart, sonSay, toolbar, yuzde);
    }
    // The name comes from the root view's Resources, so it matches the id declared in the layout.
    // The failure surfaces as a NullPointerException carrying that name, not as a resources error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
