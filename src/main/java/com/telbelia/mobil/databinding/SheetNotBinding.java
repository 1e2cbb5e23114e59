/*
 * Binds the sheet_not layout, a NestedScrollView root with a save button and three text fields,
 * each paired with a TextInputLayout, into seven typed fields. Inflation and direct binding both
 * end in bind, which resolves the seven ids in order and throws naming the first one it cannot
 * find. Layout boxes and their edit texts are looked up separately by id, so bind does not verify
 * that each edit text lies inside its box.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telbelia.mobil.R;

public final class SheetNotBinding implements ViewBinding {
  /**
   * bind casts the supplied root to NestedScrollView, so this field is that exact root.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each public field is assigned once in the constructor from a null-checked lookup.
   */
  @NonNull
  public final MaterialButton btnKaydet;

  @NonNull
  public final TextInputEditText icNot;

  @NonNull
  public final TextInputLayout kIcNot;

  @NonNull
  public final TextInputLayout kTespit;

  @NonNull
  public final TextInputLayout kYapilan;

  @NonNull
  public final TextInputEditText tespit;

  @NonNull
  public final TextInputEditText yapilan;

  /**
   * Callers get an instance only through bind, which supplies all seven views already checked.
   */
  private SheetNotBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton btnKaydet,
      @NonNull TextInputEditText icNot, @NonNull TextInputLayout kIcNot,
      @NonNull TextInputLayout kTespit, @NonNull TextInputLayout kYapilan,
      @NonNull TextInputEditText tespit, @NonNull TextInputEditText yapilan) {
    this.rootView = rootView;
    this.btnKaydet = btnKaydet;
    this.icNot = icNot;
    this.kIcNot = kIcNot;
    this.kTespit = kTespit;
    this.kYapilan = kYapilan;
    this.tespit = tespit;
    this.yapilan = yapilan;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetNotBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent, leaving attachment to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetNotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached here so that inflate returns it directly for bind to cast.
    View root = inflater.inflate(R.layout.sheet_not, parent, false);
    // attachToParent true requires a non-null parent; otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetNotBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If btnKaydet and icNot resolve but kIcNot does not, the break leaves id at R.id.kIcNot and
    // the exception reports that id.
    missingId: {
      id = R.id.btnKaydet;
      MaterialButton btnKaydet = ViewBindings.findChildViewById(rootView, id);
      if (btnKaydet == null) {
        break missingId;
      }

      id = R.id.icNot;
      TextInputEditText icNot = ViewBindings.findChildViewById(rootView, id);
      if (icNot == null) {
        break missingId;
      }

      id = R.id.kIcNot;
      TextInputLayout kIcNot = ViewBindings.findChildViewById(rootView, id);
      if (kIcNot == null) {
        break missingId;
      }

      id = R.id.kTespit;
      TextInputLayout kTespit = ViewBindings.findChildViewById(rootView, id);
      if (kTespit == null) {
        break missingId;
      }

      id = R.id.kYapilan;
      TextInputLayout kYapilan = ViewBindings.findChildViewById(rootView, id);
      if (kYapilan == null) {
        break missingId;
      }

      id = R.id.tespit;
      TextInputEditText tespit = ViewBindings.findChildViewById(rootView, id);
      if (tespit == null) {
        break missingId;
      }

      id = R.id.yapilan;
      TextInputEditText yapilan = ViewBindings.findChildViewById(rootView, id);
      if (yapilan == null) {
        break missingId;
      }

      return new SheetNotBinding((NestedScrollView) rootView, btnKaydet, icNot, kIcNot, kTespit,
          kYapilan, tespit, yapilan);
    }
    // Produces the readable resource name for the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
