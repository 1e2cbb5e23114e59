/*
 * Gives typed access to the views of the item_servis layout, whose root is a MaterialCardView:
 * inflate builds the tree, and bind finds the ten required children by id under the card and
 * passes them to the private constructor. Every field is non-null once a binding exists; serit is
 * kept as a plain View, so any view class with that id satisfies it. getRoot returns the card.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.telbelia.mobil.R;

/**
 * Each instance covers one inflated card and the views under it.
 */
public final class ItemServisBinding implements ViewBinding {
  /**
   * bind casts the root to MaterialCardView, so a layout with another root class throws a
   * ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView ariza;

  @NonNull
  public final ImageView avatar;

  @NonNull
  public final TextView bilgi;

  @NonNull
  public final TextView cari;

  @NonNull
  public final TextView cihaz;

  @NonNull
  public final TextView durum;

  @NonNull
  public final TextView fisNo;

  @NonNull
  public final TextView gecikti;

  @NonNull
  public final TextView oncelik;

  /**
   * Typed as View, so callers can use only members every view has unless they cast it.
   */
  @NonNull
  public final View serit;

  /**
   * Private; bind calls it only once all ten lookups have succeeded.
   */
  private ItemServisBinding(@NonNull MaterialCardView rootView, @NonNull TextView ariza,
      @NonNull ImageView avatar, @NonNull TextView bilgi, @NonNull TextView cari,
      @NonNull TextView cihaz, @NonNull TextView durum, @NonNull TextView fisNo,
      @NonNull TextView gecikti, @NonNull TextView oncelik, @NonNull View serit) {
    this.rootView = rootView;
    this.ariza = ariza;
    this.avatar = avatar;
    this.bilgi = bilgi;
    this.cari = cari;
    this.cihaz = cihaz;
    this.durum = durum;
    this.fisNo = fisNo;
    this.gecikti = gecikti;
    this.oncelik = oncelik;
    this.serit = serit;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the card's layout_ attributes have no parent to build LayoutParams from
   * and are dropped.
   */
  @NonNull
  public static ItemServisBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the card rather than the parent; the parent, when
    // given, still sets the card's LayoutParams.
    View root = inflater.inflate(R.layout.item_servis, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServisBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one leaves the block
    // with its id, which is reported in the exception below.
    int id;
    // The order of the lookups decides which id is reported when more than one child is absent:
    // the earliest in this order wins.
    missingId: {
      id = R.id.ariza;
      TextView ariza = ViewBindings.findChildViewById(rootView, id);
      if (ariza == null) {
        break missingId;
      }

      id = R.id.avatar;
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.bilgi;
      TextView bilgi = ViewBindings.findChildViewById(rootView, id);
      if (bilgi == null) {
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

      id = R.id.fisNo;
      TextView fisNo = ViewBindings.findChildViewById(rootView, id);
      if (fisNo == null) {
        break missingId;
      }

      id = R.id.gecikti;
      TextView gecikti = ViewBindings.findChildViewById(rootView, id);
      if (gecikti == null) {
        break missingId;
      }

      id = R.id.oncelik;
      TextView oncelik = ViewBindings.findChildViewById(rootView, id);
      if (oncelik == null) {
        break missingId;
      }

      // Any view with this id passes, whatever its class, because the lookup asks only for View.
      id = R.id.serit;
      View serit = ViewBindings.findChildViewById(rootView, id);
      if (serit == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned a view.
      return new ItemServisBinding((MaterialCardView) rootView, ariza, avatar, bilgi, cari, cihaz,
          durum, fisNo, gecikti, oncelik, serit);
    }
    // For example, if both gecikti and serit are absent, the loop stops at gecikti, so id is
    // R.id.gecikti and only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
