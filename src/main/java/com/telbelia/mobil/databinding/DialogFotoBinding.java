/*
 * Gives typed access to the views of the dialog_foto layout: inflate builds the view tree, and
 * bind looks up eight required children under its root and passes them to the private constructor,
 * which keeps them in final fields. The root here is a LinearLayout, so getRoot returns that type.
 * The three radio buttons and the RadioGroup asama are found independently, each by its own id;
 * bind does not check which group they sit in.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;
import com.telbelia.mobil.R;

/**
 * Wraps one inflated tree; all fields refer to views within it.
 */
public final class DialogFotoBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so a layout whose root is of another class fails with a
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * aIslem, aKabul and aTeslim are bound as separate fields, so a caller can read or set each one
   * directly as well as through asama.
   */
  @NonNull
  public final MaterialRadioButton aIslem;

  @NonNull
  public final MaterialRadioButton aKabul;

  @NonNull
  public final MaterialRadioButton aTeslim;

  @NonNull
  public final TextInputEditText aciklama;

  @NonNull
  public final RadioGroup asama;

  @NonNull
  public final TextView baslik;

  @NonNull
  public final MaterialButton btnYukle;

  @NonNull
  public final MaterialCheckBox musteriGorur;

  /**
   * Private; bind is the only caller, and it passes only views that were found.
   */
  private DialogFotoBinding(@NonNull LinearLayout rootView, @NonNull MaterialRadioButton aIslem,
      @NonNull MaterialRadioButton aKabul, @NonNull MaterialRadioButton aTeslim,
      @NonNull TextInputEditText aciklama, @NonNull RadioGroup asama, @NonNull TextView baslik,
      @NonNull MaterialButton btnYukle, @NonNull MaterialCheckBox musteriGorur) {
    this.rootView = rootView;
    this.aIslem = aIslem;
    this.aKabul = aKabul;
    this.aTeslim = aTeslim;
    this.aciklama = aciklama;
    this.asama = asama;
    this.baslik = baslik;
    this.btnYukle = btnYukle;
    this.musteriGorur = musteriGorur;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the inflater cannot build LayoutParams for the root, so its layout_
   * attributes are ignored.
   */
  @NonNull
  public static DialogFotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the call returns the LinearLayout itself instead of the
    // parent; any parent given is used only for LayoutParams.
    View root = inflater.inflate(R.layout.dialog_foto, parent, false);
    // Requires a non-null parent when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFotoBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one leaves the block
    // with its id, which is reported in the exception below.
    int id;
    // The lookups run in the same order as the constructor's parameters, so the error always names
    // the first absent id in that order.
    missingId: {
      id = R.id.aIslem;
      MaterialRadioButton aIslem = ViewBindings.findChildViewById(rootView, id);
      if (aIslem == null) {
        break missingId;
      }

      id = R.id.aKabul;
      MaterialRadioButton aKabul = ViewBindings.findChildViewById(rootView, id);
      if (aKabul == null) {
        break missingId;
      }

      id = R.id.aTeslim;
      MaterialRadioButton aTeslim = ViewBindings.findChildViewById(rootView, id);
      if (aTeslim == null) {
        break missingId;
      }

      id = R.id.aciklama;
      TextInputEditText aciklama = ViewBindings.findChildViewById(rootView, id);
      if (aciklama == null) {
        break missingId;
      }

      id = R.id.asama;
      RadioGroup asama = ViewBindings.findChildViewById(rootView, id);
      if (asama == null) {
        break missingId;
      }

      id = R.id.baslik;
      TextView baslik = ViewBindings.findChildViewById(rootView, id);
      if (baslik == null) {
        break missingId;
      }

      id = R.id.btnYukle;
      MaterialButton btnYukle = ViewBindings.findChildViewById(rootView, id);
      if (btnYukle == null) {
        break missingId;
      }

      id = R.id.musteriGorur;
      MaterialCheckBox musteriGorur = ViewBindings.findChildViewById(rootView, id);
      if (musteriGorur == null) {
        break missingId;
      }

      // Reached only when every one of the eight lookups found its view.
      return new DialogFotoBinding((LinearLayout) rootView, aIslem, aKabul, aTeslim, aciklama,
          asama, baslik, btnYukle, musteriGorur);
    }
    // For example, if only btnYukle is absent, the seven lookups before it succeed, id ends as
    // R.id.btnYukle, and its resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
