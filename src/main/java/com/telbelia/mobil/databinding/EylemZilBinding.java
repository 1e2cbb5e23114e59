/*
 * Binds the eylem_zil layout, a FrameLayout root with one required TextView, zilSay, that bind
 * finds by id and stores; getRoot returns the FrameLayout.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telbelia.mobil.R;

public final class EylemZilBinding implements ViewBinding {
  /**
   * bind casts the root to FrameLayout, so a root of any other class throws a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView zilSay;

  private EylemZilBinding(@NonNull FrameLayout rootView, @NonNull TextView zilSay) {
    this.rootView = rootView;
    this.zilSay = zilSay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is passed, so the root's layout_ attributes are not applied.
   */
  @NonNull
  public static EylemZilBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EylemZilBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so the returned view is the FrameLayout itself; parent, when given,
    // supplies only its LayoutParams.
    View root = inflater.inflate(R.layout.eylem_zil, parent, false);
    // parent must be non-null if attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EylemZilBinding bind(@NonNull View rootView) {
    // Looks up the required child; if it is missing, its id is reported in the exception below.
    int id;
    missingId: {
      id = R.id.zilSay;
      TextView zilSay = ViewBindings.findChildViewById(rootView, id);
      if (zilSay == null) {
        break missingId;
      }

      return new EylemZilBinding((FrameLayout) rootView, zilSay);
    }
    // Only zilSay can be missing here, so the message always names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
