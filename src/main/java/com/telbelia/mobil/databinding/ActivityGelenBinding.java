/*
 * Gives typed, non-null references to the eight child views of the activity_gelen layout and to
 * its LinearLayout root. Either inflate overload builds the layout and hands its root to bind, and
 * bind can also be called on a view tree that already exists. bind looks up the ids one by one and
 * constructs the object only after all eight are found; otherwise it throws with the name of the
 * first id it could not find. Every field is final and is assigned once in the private
 * constructor.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.telbelia.mobil.R;

public final class ActivityGelenBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose LinearLayout return type narrows the View
   * declared by ViewBinding, so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bos;

  @NonNull
  public final Chip kTum;

  @NonNull
  public final Chip kYeni;

  @NonNull
  public final ChipGroup kapsam;

  @NonNull
  public final LinearLayout liste;

  @NonNull
  public final TextView ozet;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final SwipeRefreshLayout yenile;

  /**
   * Private, so instances come only from bind, which calls this only after every lookup has
   * returned a non-null view.
   */
  private ActivityGelenBinding(@NonNull LinearLayout rootView, @NonNull TextView bos,
      @NonNull Chip kTum, @NonNull Chip kYeni, @NonNull ChipGroup kapsam,
      @NonNull LinearLayout liste, @NonNull TextView ozet, @NonNull MaterialToolbar toolbar,
      @NonNull SwipeRefreshLayout yenile) {
    this.rootView = rootView;
    this.bos = bos;
    this.kTum = kTum;
    this.kYeni = kYeni;
    this.kapsam = kapsam;
    this.liste = liste;
    this.ozet = ozet;
    this.toolbar = toolbar;
    this.yenile = yenile;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGelenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGelenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root gets layout params suited to it, but attaching is left to
    // the next lines. With attachToParent true the parent must not be null, because addView is
    // called on it.
    View root = inflater.inflate(R.layout.activity_gelen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGelenBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each lookup writes id before it searches, so after a break the variable holds exactly the id
    // that failed. Lookups run in ascending ASCII order of the id names: if kTum and ozet were
    // both absent, the message would name kTum.
    missingId: {
      id = R.id.bos;
      TextView bos = ViewBindings.findChildViewById(rootView, id);
      if (bos == null) {
        break missingId;
      }

      id = R.id.kTum;
      Chip kTum = ViewBindings.findChildViewById(rootView, id);
      if (kTum == null) {
        break missingId;
      }

      id = R.id.kYeni;
      Chip kYeni = ViewBindings.findChildViewById(rootView, id);
      if (kYeni == null) {
        break missingId;
      }

      id = R.id.kapsam;
      ChipGroup kapsam = ViewBindings.findChildViewById(rootView, id);
      if (kapsam == null) {
        break missingId;
      }

      id = R.id.liste;
      LinearLayout liste = ViewBindings.findChildViewById(rootView, id);
      if (liste == null) {
        break missingId;
      }

      id = R.id.ozet;
      TextView ozet = ViewBindings.findChildViewById(rootView, id);
      if (ozet == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.yenile;
      SwipeRefreshLayout yenile = ViewBindings.findChildViewById(rootView, id);
      if (yenile == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeed. The cast throws ClassCastException if the
      // root given to bind is not a LinearLayout.
      return new ActivityGelenBinding((LinearLayout) rootView, bos, kTum, kYeni, kapsam, liste,
          ozet, toolbar, yenile);
    }
    // getResourceName returns the package:type/entry form, for example ending in id/kTum.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
