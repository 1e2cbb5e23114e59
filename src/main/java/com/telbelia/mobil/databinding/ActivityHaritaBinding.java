/*
 * Gives typed, non-null references to the six child views of the activity_harita layout and to its
 * LinearLayout root. Those views are a WebView, two chips, a chip group, a toolbar and a progress
 * indicator. inflate builds the layout and calls bind. bind finds each id under the root and
 * creates the object only when none is missing; otherwise it throws with the resource name of the
 * first absent id.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telbelia.mobil.R;

public final class ActivityHaritaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView harita;

  @NonNull
  public final Chip kBenim;

  @NonNull
  public final Chip kTum;

  @NonNull
  public final ChipGroup kapsam;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearProgressIndicator yukleniyor;

  private ActivityHaritaBinding(@NonNull LinearLayout rootView, @NonNull WebView harita,
      @NonNull Chip kBenim, @NonNull Chip kTum, @NonNull ChipGroup kapsam,
      @NonNull MaterialToolbar toolbar, @NonNull LinearProgressIndicator yukleniyor) {
    this.rootView = rootView;
    this.harita = harita;
    this.kBenim = kBenim;
    this.kTum = kTum;
    this.kapsam = kapsam;
    this.toolbar = toolbar;
    this.yukleniyor = yukleniyor;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHaritaBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, leaving the root for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHaritaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false in this call, so inflate returns the layout root rather than the
    // parent. attachToParent is then honored by the explicit addView, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_harita, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHaritaBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If both kTum and yukleniyor were absent, the break after the kTum lookup fires first, so the
    // message names kTum. The order follows the ASCII order of the id names.
    missingId: {
      id = R.id.harita;
      WebView harita = ViewBindings.findChildViewById(rootView, id);
      if (harita == null) {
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

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.yukleniyor;
      // findChildViewById is generic, so the type check happens at the assignment. A view of
      // another class under this id throws ClassCastException here instead of being reported as
      // missing.
      LinearProgressIndicator yukleniyor = ViewBindings.findChildViewById(rootView, id);
      if (yukleniyor == null) {
        break missingId;
      }

      // Runs only after all six lookups succeed. The cast throws ClassCastException if bind was
      // given a root that is not a LinearLayout.
      return new ActivityHaritaBinding((LinearLayout) rootView, harita, kBenim, kTum, kapsam,
          toolbar, yukleniyor);
    }
    // The name comes from the root's Resources, so it can be produced even though no view in the
    // tree carries the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
