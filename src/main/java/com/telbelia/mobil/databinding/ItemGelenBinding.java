/*
 * Gives typed access to the views of the item_gelen layout, whose root is a MaterialCardView:
 * inflate builds the tree, and bind finds the seven required children by id under that card and
 * hands them to the private constructor. Every field is non-null once a binding exists, and
 * getRoot returns the card itself.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.telbelia.mobil.R;

/**
 * Each instance covers one inflated card and the views inside it.
 */
public final class ItemGelenBinding implements ViewBinding {
  /**
   * bind casts the root to MaterialCardView, so a layout rooted in another class throws a
   * ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView alt;

  @NonNull
  public final TextView baslik;

  @NonNull
  public final ImageView ikon;

  /**
   * ikonZemin is bound as a FrameLayout in its own right, separate from the ImageView ikon.
   */
  @NonNull
  public final FrameLayout ikonZemin;

  @NonNull
  public final TextView metin;

  @NonNull
  public final TextView tur;

  @NonNull
  public final TextView yeni;

  /**
   * Private, so the only instances are those bind builds after all null checks pass.
   */
  private ItemGelenBinding(@NonNull MaterialCardView rootView, @NonNull TextView alt,
      @NonNull TextView baslik, @NonNull ImageView ikon, @NonNull FrameLayout ikonZemin,
      @NonNull TextView metin, @NonNull TextView tur, @NonNull TextView yeni) {
    this.rootView = rootView;
    this.alt = alt;
    this.baslik = baslik;
    this.ikon = ikon;
    this.ikonZemin = ikonZemin;
    this.metin = metin;
    this.tur = tur;
    this.yeni = yeni;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the card's layout_ attributes are not turned into LayoutParams.
   */
  @NonNull
  public static ItemGelenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGelenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the call returns the card rather than the parent; the parent,
    // if any, supplies the card's LayoutParams.
    View root = inflater.inflate(R.layout.item_gelen, parent, false);
    // With attachToParent true the parent must be non-null; passing a parent with false instead
    // keeps the LayoutParams without adding the card.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGelenBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one leaves the block
    // with its id, which is reported in the exception below.
    int id;
    missingId: {
      id = R.id.alt;
      TextView alt = ViewBindings.findChildViewById(rootView, id);
      if (alt == null) {
        break missingId;
      }

      id = R.id.baslik;
      TextView baslik = ViewBindings.findChildViewById(rootView, id);
      if (baslik == null) {
        break missingId;
      }

      id = R.id.ikon;
      ImageView ikon = ViewBindings.findChildViewById(rootView, id);
      if (ikon == null) {
        break missingId;
      }

      id = R.id.ikonZemin;
      FrameLayout ikonZemin = ViewBindings.findChildViewById(rootView, id);
      if (ikonZemin == null) {
        break missingId;
      }

      id = R.id.metin;
      TextView metin = ViewBindings.findChildViewById(rootView, id);
      if (metin == null) {
        break missingId;
      }

      id = R.id.tur;
      TextView tur = ViewBindings.findChildViewById(rootView, id);
      if (tur == null) {
        break missingId;
      }

      id = R.id.yeni;
      TextView yeni = ViewBindings.findChildViewById(rootView, id);
      if (yeni == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view.
      return new ItemGelenBinding((MaterialCardView) rootView, alt, baslik, ikon, ikonZemin, metin,
          tur, yeni);
    }
    // For example, if tur is missing, id is R.id.tur, the lookups after it never run, and the
    // message carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
