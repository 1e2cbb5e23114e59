/*
 * Binds the views of the sheet_kalem layout, whose root is a NestedScrollView, into fifteen typed
 * fields. inflate creates the view tree, optionally adds it to a parent, then calls bind; bind can
 * also be used alone on an existing root. bind resolves each id in declaration order and either
 * builds the binding from all of them or throws naming the first id not found. Lookups match by id
 * only, so bind does not check how the views are nested, for example whether the chips sit inside
 * kTur or each edit text inside its TextInputLayout.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telbelia.mobil.R;

public final class SheetKalemBinding implements ViewBinding {
  /**
   * Typed as NestedScrollView because bind casts the supplied root to that class; any other root
   * type causes ClassCastException.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * All public fields are final and filled from lookups that bind has confirmed non-null.
   */
  @NonNull
  public final TextInputEditText aciklama;

  /**
   * aciklamaKutu and aciklama are resolved as two separate lookups, so both ids must exist even
   * though one is typically placed inside the other.
   */
  @NonNull
  public final TextInputLayout aciklamaKutu;

  @NonNull
  public final LinearLayout aramaKutu;

  @NonNull
  public final MaterialButton btnKaydet;

  @NonNull
  public final ImageView btnStokTara;

  /**
   * cDiger, cIscilik and cParca are found independently of kTur; a layout that moves them out of
   * that group still binds without error.
   */
  @NonNull
  public final Chip cDiger;

  @NonNull
  public final Chip cIscilik;

  @NonNull
  public final Chip cParca;

  @NonNull
  public final TextInputEditText fiyat;

  @NonNull
  public final TextInputLayout fiyatKutu;

  @NonNull
  public final ChipGroup kTur;

  @NonNull
  public final TextInputEditText miktar;

  @NonNull
  public final TextView secili;

  @NonNull
  public final LinearLayout sonuclar;

  @NonNull
  public final TextInputEditText stokAra;

  /**
   * Reachable only from bind, after all fifteen arguments have been found; it stores them without
   * further checks.
   */
  private SheetKalemBinding(@NonNull NestedScrollView rootView,
      @NonNull TextInputEditText aciklama, @NonNull TextInputLayout aciklamaKutu,
      @NonNull LinearLayout aramaKutu, @NonNull MaterialButton btnKaydet,
      @NonNull ImageView btnStokTara, @NonNull Chip cDiger, @NonNull Chip cIscilik,
      @NonNull Chip cParca, @NonNull TextInputEditText fiyat, @NonNull TextInputLayout fiyatKutu,
      @NonNull ChipGroup kTur, @NonNull TextInputEditText miktar, @NonNull TextView secili,
      @NonNull LinearLayout sonuclar, @NonNull TextInputEditText stokAra) {
    this.rootView = rootView;
    this.aciklama = aciklama;
    this.aciklamaKutu = aciklamaKutu;
    this.aramaKutu = aramaKutu;
    this.btnKaydet = btnKaydet;
    this.btnStokTara = btnStokTara;
    this.cDiger = cDiger;
    this.cIscilik = cIscilik;
    this.cParca = cParca;
    this.fiyat = fiyat;
    this.fiyatKutu = fiyatKutu;
    this.kTur = kTur;
    this.miktar = miktar;
    this.secili = secili;
    this.sonuclar = sonuclar;
    this.stokAra = stokAra;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Without a parent the root receives no container-derived layout params and stays detached.
   */
  @NonNull
  public static SheetKalemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetKalemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root itself, which is what bind expects
    // to cast and search.
    View root = inflater.inflate(R.layout.sheet_kalem, parent, false);
    // A null parent combined with attachToParent true throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetKalemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed lookup breaks out of this labelled block to the shared error path below, so
    // later ids are not searched.
    missingId: {
      // id is reassigned before every search; e.g. if btnStokTara is absent, aciklama through
      // btnKaydet succeed, id is then R.id.btnStokTara, and that name appears in the message.
      id = R.id.aciklama;
      TextInputEditText aciklama = ViewBindings.findChildViewById(rootView, id);
      if (aciklama == null) {
        break missingId;
      }

      id = R.id.aciklamaKutu;
      TextInputLayout aciklamaKutu = ViewBindings.findChildViewById(rootView, id);
      if (aciklamaKutu == null) {
        break missingId;
      }

      id = R.id.aramaKutu;
      LinearLayout aramaKutu = ViewBindings.findChildViewById(rootView, id);
      if (aramaKutu == null) {
        break missingId;
      }

      id = R.id.btnKaydet;
      MaterialButton btnKaydet = ViewBindings.findChildViewById(rootView, id);
      if (btnKaydet == null) {
        break missingId;
      }

      id = R.id.btnStokTara;
      ImageView btnStokTara = ViewBindings.findChildViewById(rootView, id);
      if (btnStokTara == null) {
        break missingId;
      }

      id = R.id.cDiger;
      Chip cDiger = ViewBindings.findChildViewById(rootView, id);
      if (cDiger == null) {
        break missingId;
      }

      id = R.id.cIscilik;
      Chip cIscilik = ViewBindings.findChildViewById(rootView, id);
      if (cIscilik == null) {
        break missingId;
      }

      id = R.id.cParca;
      Chip cParca = ViewBindings.findChildViewById(rootView, id);
      if (cParca == null) {
        break missingId;
      }

      id = R.id.fiyat;
      TextInputEditText fiyat = ViewBindings.findChildViewById(rootView, id);
      if (fiyat == null) {
        break missingId;
      }

      id = R.id.fiyatKutu;
      TextInputLayout fiyatKutu = ViewBindings.findChildViewById(rootView, id);
      if (fiyatKutu == null) {
        break missingId;
      }

      id = R.id.kTur;
      ChipGroup kTur = ViewBindings.findChildViewById(rootView, id);
      if (kTur == null) {
        break missingId;
      }

      id = R.id.miktar;
      TextInputEditText miktar = ViewBindings.findChildViewById(rootView, id);
      if (miktar == null) {
        break missingId;
      }

      id = R.id.secili;
      TextView secili = ViewBindings.findChildViewById(rootView, id);
      if (secili == null) {
        break missingId;
      }

      id = R.id.sonuclar;
      LinearLayout sonuclar = ViewBindings.findChildViewById(rootView, id);
      if (sonuclar == null) {
        break missingId;
      }

      id = R.id.stokAra;
      TextInputEditText stokAra = ViewBindings.findChildViewById(rootView, id);
      if (stokAra == null) {
        break missingId;
      }

      // Reached only when every one of the fifteen lookups returned a view.
      return new SheetKalemBinding((NestedScrollView) rootView, aciklama, aciklamaKutu, aramaKutu,
          btnKaydet, btnStokTara, cDiger, cIscilik, cParca, fiyat, fiyatKutu, kTur, miktar, secili,
          sonuclar, stokAra);
    }
    // Resolves the last id tried into its resource name so the exception shows which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
