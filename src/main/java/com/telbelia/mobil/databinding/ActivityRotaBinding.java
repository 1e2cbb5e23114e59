/*
 * Binds the activity_rota layout to a holder with eight public view fields. inflate builds the
 * tree and passes it to bind, which resolves each child by id and builds the holder only if none
 * is missing. The chips and the chip group are looked up independently, so bind does not check
 * that kBenim or kTum actually sit inside kapsam.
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

public final class ActivityRotaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bos;

  @NonNull
  public final Chip kBenim;

  @NonNull
  public final Chip kTum;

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
   * Only bind calls this, after all eight lookups have returned non-null views.
   */
  private ActivityRotaBinding(@NonNull LinearLayout rootView, @NonNull TextView bos,
      @NonNull Chip kBenim, @NonNull Chip kTum, @NonNull ChipGroup kapsam,
      @NonNull LinearLayout liste, @NonNull TextView ozet, @NonNull MaterialToolbar toolbar,
      @NonNull SwipeRefreshLayout yenile) {
    this.rootView = rootView;
    this.bos = bos;
    this.kBenim = kBenim;
    this.kTum = kTum;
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
  public static ActivityRotaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent while attachToParent is false still lets the inflater size the root from that
   * parent's layout params without adding it.
   */
  @NonNull
  public static ActivityRotaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_rota, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRotaBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.bos;
      // findChildViewById returns a view typed to the variable's class. If a view with this id
      // exists but is not a TextView, the implicit cast throws ClassCastException rather than
      // taking the missing-id path.
      TextView bos = ViewBindings.findChildViewById(rootView, id);
      if (bos == null) {
        break missingId;
      }

      id = R.id.kBenim;
      Chip kBenim = ViewBindings.findChildViewById(rootView, id);
      if (kBenim == null) {
        break missingId;
      }

      id = R.id.kTum;
      Chip kTum = ViewBindings.findChildViewById(rootView, id);
      if (kTum == null) {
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

      // Reaching here means every id resolved; the root cast to LinearLayout is the one remaining
      // way to fail.
      return new ActivityRotaBinding((LinearLayout) rootView, bos, kBenim, kTum, kapsam, liste,
          ozet, toolbar, yenile);
    }
    // id still holds the lookup that failed, so the message names that view; for example, it names
    // R.id.kapsam if only the chip group is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
