/*
 * Holds typed references to the views of the saha_devriye layout so callers reach them without
 * repeated lookups. Both inflate overloads funnel into bind, which finds each of the twelve
 * required children by resource id and hands them, with the root cast to LinearLayout, to the
 * private constructor. bind can also wrap a view inflated elsewhere, provided its tree contains
 * every id. The instance holds nothing but these final references, set once.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.telbelia.mobil.R;

public final class SahaDevriyeBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the incoming view to LinearLayout, so a root of another type
   * fails with ClassCastException before any instance exists.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is assigned once from a lookup that bind has already null-checked, so none
   * is null on a built instance.
   */
  @NonNull
  public final MaterialButton bitir;

  @NonNull
  public final MaterialButton elle;

  @NonNull
  public final ProgressBar ilerleme;

  @NonNull
  public final TextView ilerlemeYazi;

  @NonNull
  public final LinearLayout liste;

  @NonNull
  public final TextView nfcDurum;

  @NonNull
  public final TextView ozet;

  @NonNull
  public final TextView projeAd;

  @NonNull
  public final MaterialButton qr;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout ust;

  @NonNull
  public final SwipeRefreshLayout yenile;

  /**
   * Private so that instances come only through bind, which has already rejected any missing view.
   */
  private SahaDevriyeBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton bitir,
      @NonNull MaterialButton elle, @NonNull ProgressBar ilerleme, @NonNull TextView ilerlemeYazi,
      @NonNull LinearLayout liste, @NonNull TextView nfcDurum, @NonNull TextView ozet,
      @NonNull TextView projeAd, @NonNull MaterialButton qr, @NonNull MaterialToolbar toolbar,
      @NonNull LinearLayout ust, @NonNull SwipeRefreshLayout yenile) {
    this.rootView = rootView;
    this.bitir = bitir;
    this.elle = elle;
    this.ilerleme = ilerleme;
    this.ilerlemeYazi = ilerlemeYazi;
    this.liste = liste;
    this.nfcDurum = nfcDurum;
    this.ozet = ozet;
    this.projeAd = projeAd;
    this.qr = qr;
    this.toolbar = toolbar;
    this.ust = ust;
    this.yenile = yenile;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root is not attached and gets no layout params generated from a
   * container; the caller must add it to a hierarchy.
   */
  @NonNull
  public static SahaDevriyeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SahaDevriyeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false: parent only shapes the root's layout params, and this call
    // returns the layout root rather than the parent, which attaching here would return instead.
    View root = inflater.inflate(R.layout.saha_devriye, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SahaDevriyeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search, so a break leaves it holding the first absent view; e.g. with
    // bitir and elle found but ilerleme missing, the exception names ilerleme and the later ids
    // are never tried.
    missingId: {
      id = R.id.bitir;
      MaterialButton bitir = ViewBindings.findChildViewById(rootView, id);
      if (bitir == null) {
        break missingId;
      }

      id = R.id.elle;
      MaterialButton elle = ViewBindings.findChildViewById(rootView, id);
      if (elle == null) {
        break missingId;
      }

      id = R.id.ilerleme;
      ProgressBar ilerleme = ViewBindings.findChildViewById(rootView, id);
      if (ilerleme == null) {
        break missingId;
      }

      id = R.id.ilerlemeYazi;
      TextView ilerlemeYazi = ViewBindings.findChildViewById(rootView, id);
      if (ilerlemeYazi == null) {
        break missingId;
      }

      id = R.id.liste;
      LinearLayout liste = ViewBindings.findChildViewById(rootView, id);
      if (liste == null) {
        break missingId;
      }

      id = R.id.nfcDurum;
      TextView nfcDurum = ViewBindings.findChildViewById(rootView, id);
      if (nfcDurum == null) {
        break missingId;
      }

      id = R.id.ozet;
      TextView ozet = ViewBindings.findChildViewById(rootView, id);
      if (ozet == null) {
        break missingId;
      }

      id = R.id.projeAd;
      TextView projeAd = ViewBindings.findChildViewById(rootView, id);
      if (projeAd == null) {
        break missingId;
      }

      id = R.id.qr;
      MaterialButton qr = ViewBindings.findChildViewById(rootView, id);
      if (qr == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.ust;
      LinearLayout ust = ViewBindings.findChildViewById(rootView, id);
      if (ust == null) {
        break missingId;
      }

      id = R.id.yenile;
      SwipeRefreshLayout yenile = ViewBindings.findChildViewById(rootView, id);
      if (yenile == null) {
        break missingId;
      }

      return new SahaDevriyeBinding((LinearLayout) rootView, bitir, elle, ilerleme, ilerlemeYazi,
          liste, nfcDurum, ozet, projeAd, qr, toolbar, ust, yenile);
    }
    // Converts the integer id to its full resource name so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
