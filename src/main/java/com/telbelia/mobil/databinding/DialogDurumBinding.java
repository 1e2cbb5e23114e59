/*
 * Gives typed access to the views of the dialog_durum layout: inflate builds the view tree, and
 * bind finds the six required children under its root and hands them to the private constructor.
 * Every field is therefore non-null once a binding exists, and getRoot returns the ScrollView at
 * the top of the tree.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.telbelia.mobil.R;

/**
 * One instance per inflated tree; its fields point into the tree under rootView.
 */
public final class DialogDurumBinding implements ViewBinding {
  /**
   * bind casts the root to ScrollView, so a layout whose root is of another class fails with a
   * ClassCastException rather than the missing-view exception.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText aciklama;

  @NonNull
  public final TextView baslik;

  @NonNull
  public final MaterialCheckBox bildir;

  @NonNull
  public final MaterialButton btnKaydet;

  @NonNull
  public final RadioGroup grup;

  @NonNull
  public final MaterialCheckBox musteriGorur;

  /**
   * Private, so the only way in is bind, which checks each argument first.
   */
  private DialogDurumBinding(@NonNull ScrollView rootView, @NonNull TextInputEditText aciklama,
      @NonNull TextView baslik, @NonNull MaterialCheckBox bildir,
      @NonNull MaterialButton btnKaydet, @NonNull RadioGroup grup,
      @NonNull MaterialCheckBox musteriGorur) {
    this.rootView = rootView;
    this.aciklama = aciklama;
    this.baslik = baslik;
    this.bildir = bildir;
    this.btnKaydet = btnKaydet;
    this.grup = grup;
    this.musteriGorur = musteriGorur;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root's layout_ attributes are not turned into LayoutParams.
   */
  @NonNull
  public static DialogDurumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDurumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeps attachToRoot false so that the returned view is the layout's root and not the parent;
    // the parent only supplies LayoutParams.
    View root = inflater.inflate(R.layout.dialog_durum, parent, false);
    // A true attachToParent with a null parent fails here, before bind is reached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDurumBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one leaves the block
    // with its id, which is reported in the exception below.
    int id;
    missingId: {
      id = R.id.aciklama;
      TextInputEditText aciklama = ViewBindings.findChildViewById(rootView, id);
      if (aciklama == null) {
        break missingId;
      }

      id = R.id.baslik;
      TextView baslik = ViewBindings.findChildViewById(rootView, id);
      if (baslik == null) {
        break missingId;
      }

      id = R.id.bildir;
      MaterialCheckBox bildir = ViewBindings.findChildViewById(rootView, id);
      if (bildir == null) {
        break missingId;
      }

      id = R.id.btnKaydet;
      MaterialButton btnKaydet = ViewBindings.findChildViewById(rootView, id);
      if (btnKaydet == null) {
        break missingId;
      }

      // grup is found by id anywhere under the root, like the other children, not through its
      // position in the tree.
      id = R.id.grup;
      RadioGroup grup = ViewBindings.findChildViewById(rootView, id);
      if (grup == null) {
        break missingId;
      }

      id = R.id.musteriGorur;
      MaterialCheckBox musteriGorur = ViewBindings.findChildViewById(rootView, id);
      if (musteriGorur == null) {
        break missingId;
      }

      // Reached only after all six lookups returned a view.
      return new DialogDurumBinding((ScrollView) rootView, aciklama, baslik, bildir, btnKaydet,
          grup, musteriGorur);
    }
    // For example, if bildir is missing, id is R.id.bildir, and the message carries its resource
    // name, such as package-name:id/bildir.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
