/*
 * Gives typed access to the views of the item_rota layout, whose root is a MaterialCardView:
 * inflate builds the tree, and bind finds nine required children by id under the card, three
 * buttons and six text views, then passes them to the private constructor. The binding holds only
 * references and adds no listeners or values; callers set those on the public fields. getRoot
 * returns the card.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.telbelia.mobil.R;

/**
 * One instance per inflated card; the fields point into that card's tree.
 */
public final class ItemRotaBinding implements ViewBinding {
  /**
   * bind casts the root to MaterialCardView, so a layout with a root of another class throws a
   * ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView adres;

  @NonNull
  public final MaterialButton btnAra;

  @NonNull
  public final MaterialButton btnYol;

  @NonNull
  public final MaterialButton btnYolda;

  @NonNull
  public final TextView cari;

  @NonNull
  public final TextView cihaz;

  @NonNull
  public final TextView durum;

  @NonNull
  public final TextView saat;

  @NonNull
  public final TextView yolda;

  /**
   * Private, so every instance comes from bind, after each argument has been checked for null.
   */
  private ItemRotaBinding(@NonNull MaterialCardView rootView, @NonNull TextView adres,
      @NonNull MaterialButton btnAra, @NonNull MaterialButton btnYol,
      @NonNull MaterialButton btnYolda, @NonNull TextView cari, @NonNull TextView cihaz,
      @NonNull TextView durum, @NonNull TextView saat, @NonNull TextView yolda) {
    this.rootView = rootView;
    this.adres = adres;
    this.btnAra = btnAra;
    this.btnYol = btnYol;
    this.btnYolda = btnYolda;
    this.cari = cari;
    this.cihaz = cihaz;
    this.durum = durum;
    this.saat = saat;
    this.yolda = yolda;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the card's layout_ attributes are not applied.
   */
  @NonNull
  public static ItemRotaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRotaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so the returned view is the card itself, not the parent; any parent
    // given still provides the LayoutParams.
    View root = inflater.inflate(R.layout.item_rota, parent, false);
    // parent is dereferenced here, so attachToParent true needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can be called on a card that was inflated elsewhere, as long as its children carry the ids
   * looked up below.
   */
  @NonNull
  public static ItemRotaBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one leaves the block
    // with its id, which is reported in the exception below.
    int id;
    missingId: {
      id = R.id.adres;
      TextView adres = ViewBindings.findChildViewById(rootView, id);
      if (adres == null) {
        break missingId;
      }

      id = R.id.btnAra;
      MaterialButton btnAra = ViewBindings.findChildViewById(rootView, id);
      if (btnAra == null) {
        break missingId;
      }

      id = R.id.btnYol;
      MaterialButton btnYol = ViewBindings.findChildViewById(rootView, id);
      if (btnYol == null) {
        break missingId;
      }

      // btnYolda and the text view yolda are separate ids and separate lookups; either one missing
      // stops the binding.
      id = R.id.btnYolda;
      MaterialButton btnYolda = ViewBindings.findChildViewById(rootView, id);
      if (btnYolda == null) {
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

      id = R.id.saat;
      TextView saat = ViewBindings.findChildViewById(rootView, id);
      if (saat == null) {
        break missingId;
      }

      id = R.id.yolda;
      TextView yolda = ViewBindings.findChildViewById(rootView, id);
      if (yolda == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned a view.
      return new ItemRotaBinding((MaterialCardView) rootView, adres, btnAra, btnYol, btnYolda, cari,
          cihaz, durum, saat, yolda);
    }
    // For example, if saat is missing, the seven lookups before it succeed, id holds R.id.saat,
    // and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
