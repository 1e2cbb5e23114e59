/*
 * Gives typed access to the views of the saha_sos layout. A caller either inflates through one of
 * the inflate overloads or passes an existing root to bind; both paths end in bind, which resolves
 * ten ids in a fixed order and stops at the first that is absent. Only when all ten resolve is the
 * private constructor called, with the root cast to LinearLayout. The binding keeps only final
 * view references and no other state.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.telbelia.mobil.R;

public final class SahaSosBinding implements ViewBinding {
  /**
   * The root handed to bind; getRoot returns this same object, so attaching it attaches the whole
   * screen.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Public fields are non-null because bind refuses to construct the binding while any of them is
   * missing.
   */
  @NonNull
  public final MaterialButton ara112;

  @NonNull
  public final ProgressBar basiliCubuk;

  @NonNull
  public final LinearLayout carpmaKutu;

  @NonNull
  public final TextView durum;

  @NonNull
  public final TextView geriSayim;

  @NonNull
  public final MaterialButton iyiyim;

  @NonNull
  public final TextInputEditText mesaj;

  @NonNull
  public final TextView sosDugme;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialButton yardim;

  /**
   * Argument order must match the call in bind; the constructor itself performs no checks.
   */
  private SahaSosBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton ara112,
      @NonNull ProgressBar basiliCubuk, @NonNull LinearLayout carpmaKutu, @NonNull TextView durum,
      @NonNull TextView geriSayim, @NonNull MaterialButton iyiyim,
      @NonNull TextInputEditText mesaj, @NonNull TextView sosDugme,
      @NonNull MaterialToolbar toolbar, @NonNull MaterialButton yardim) {
    this.rootView = rootView;
    this.ara112 = ara112;
    this.basiliCubuk = basiliCubuk;
    this.carpmaKutu = carpmaKutu;
    this.durum = durum;
    this.geriSayim = geriSayim;
    this.iyiyim = iyiyim;
    this.mesaj = mesaj;
    this.sosDugme = sosDugme;
    this.toolbar = toolbar;
    this.yardim = yardim;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form that neither attaches the root nor uses a parent's layout params.
   */
  @NonNull
  public static SahaSosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SahaSosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view the layout root, which bind needs;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.saha_sos, parent, false);
    // When attachToParent is true the caller must supply a parent, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SahaSosBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this block by break skips the constructor and falls through to the exception;
    // returning from inside it is the only success path.
    missingId: {
      // Lookups run in this order and each overwrites id first, so if ara112 and basiliCubuk
      // resolve but carpmaKutu does not, the error reports carpmaKutu.
      id = R.id.ara112;
      MaterialButton ara112 = ViewBindings.findChildViewById(rootView, id);
      if (ara112 == null) {
        break missingId;
      }

      id = R.id.basiliCubuk;
      ProgressBar basiliCubuk = ViewBindings.findChildViewById(rootView, id);
      if (basiliCubuk == null) {
        break missingId;
      }

      id = R.id.carpmaKutu;
      LinearLayout carpmaKutu = ViewBindings.findChildViewById(rootView, id);
      if (carpmaKutu == null) {
        break missingId;
      }

      id = R.id.durum;
      TextView durum = ViewBindings.findChildViewById(rootView, id);
      if (durum == null) {
        break missingId;
      }

      id = R.id.geriSayim;
      TextView geriSayim = ViewBindings.findChildViewById(rootView, id);
      if (geriSayim == null) {
        break missingId;
      }

      id = R.id.iyiyim;
      MaterialButton iyiyim = ViewBindings.findChildViewById(rootView, id);
      if (iyiyim == null) {
        break missingId;
      }

      id = R.id.mesaj;
      TextInputEditText mesaj = ViewBindings.findChildViewById(rootView, id);
      if (mesaj == null) {
        break missingId;
      }

      id = R.id.sosDugme;
      TextView sosDugme = ViewBindings.findChildViewById(rootView, id);
      if (sosDugme == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.yardim;
      MaterialButton yardim = ViewBindings.findChildViewById(rootView, id);
      if (yardim == null) {
        break missingId;
      }

      return new SahaSosBinding((LinearLayout) rootView, ara112, basiliCubuk, carpmaKutu, durum,
          geriSayim, iyiyim, mesaj, sosDugme, toolbar, yardim);
    }
    // getResourceName yields the package-qualified name of the failing id for the message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
