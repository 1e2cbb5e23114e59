/*
 * Gives typed access to the views of the dialog_ayar layout: inflate builds the view tree, and
 * bind finds each required child under its root by id and passes them to the private constructor,
 * which stores them in final fields. A binding exists only once all nine children have been found,
 * so callers can use every field without a null check. getRoot returns the ScrollView at the top
 * of the tree.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.telbelia.mobil.R;

/**
 * Holds one inflated copy of the layout; each public field refers to a view inside the tree rooted
 * at rootView.
 */
public final class DialogAyarBinding implements ViewBinding {
  /**
   * Typed as ScrollView so that getRoot can return the narrower type; bind casts the root to it,
   * so a root of any other class ends in a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView anahtar;

  @NonNull
  public final MaterialButton btnIzin;

  @NonNull
  public final MaterialButton btnPil;

  @NonNull
  public final MaterialButton btnTest;

  @NonNull
  public final TextView izinDurum;

  @NonNull
  public final TextView kullanici;

  @NonNull
  public final TextView sonOlay;

  @NonNull
  public final TextView sunucu;

  @NonNull
  public final MaterialSwitch swCagri;

  /**
   * Private, so instances come only from bind, after every argument has passed its null check.
   */
  private DialogAyarBinding(@NonNull ScrollView rootView, @NonNull TextView anahtar,
      @NonNull MaterialButton btnIzin, @NonNull MaterialButton btnPil,
      @NonNull MaterialButton btnTest, @NonNull TextView izinDurum, @NonNull TextView kullanici,
      @NonNull TextView sonOlay, @NonNull TextView sunucu, @NonNull MaterialSwitch swCagri) {
    this.rootView = rootView;
    this.anahtar = anahtar;
    this.btnIzin = btnIzin;
    this.btnPil = btnPil;
    this.btnTest = btnTest;
    this.izinDurum = izinDurum;
    this.kullanici = kullanici;
    this.sonOlay = sonOlay;
    this.sunucu = sunucu;
    this.swCagri = swCagri;
  }

  /**
   * Returns the same root object that was handed to bind, not a copy.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has nothing to build LayoutParams from, so the root's layout_
   * attributes are dropped; use the three-argument form when a parent is known.
   */
  @NonNull
  public static DialogAyarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAyarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the call returns the layout's own root rather than the parent;
    // the parent, if given, is still used to build the root's LayoutParams.
    View root = inflater.inflate(R.layout.dialog_ayar, parent, false);
    // parent is dereferenced here, so it must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAyarBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one leaves the block
    // with its id, which is reported in the exception below.
    int id;
    missingId: {
      id = R.id.anahtar;
      TextView anahtar = ViewBindings.findChildViewById(rootView, id);
      if (anahtar == null) {
        break missingId;
      }

      id = R.id.btnIzin;
      MaterialButton btnIzin = ViewBindings.findChildViewById(rootView, id);
      if (btnIzin == null) {
        break missingId;
      }

      id = R.id.btnPil;
      MaterialButton btnPil = ViewBindings.findChildViewById(rootView, id);
      if (btnPil == null) {
        break missingId;
      }

      id = R.id.btnTest;
      MaterialButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.izinDurum;
      TextView izinDurum = ViewBindings.findChildViewById(rootView, id);
      if (izinDurum == null) {
        break missingId;
      }

      id = R.id.kullanici;
      TextView kullanici = ViewBindings.findChildViewById(rootView, id);
      if (kullanici == null) {
        break missingId;
      }

      id = R.id.sonOlay;
      TextView sonOlay = ViewBindings.findChildViewById(rootView, id);
      if (sonOlay == null) {
        break missingId;
      }

      id = R.id.sunucu;
      TextView sunucu = ViewBindings.findChildViewById(rootView, id);
      if (sunucu == null) {
        break missingId;
      }

      id = R.id.swCagri;
      MaterialSwitch swCagri = ViewBindings.findChildViewById(rootView, id);
      if (swCagri == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded.
      return new DialogAyarBinding((ScrollView) rootView, anahtar, btnIzin, btnPil, btnTest,
          izinDurum, kullanici, sonOlay, sunucu, swCagri);
    }
    // id still holds the value of the lookup that failed; for example, if btnPil is absent, the
    // message ends with its full resource name, in the form package-name:id/btnPil.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
