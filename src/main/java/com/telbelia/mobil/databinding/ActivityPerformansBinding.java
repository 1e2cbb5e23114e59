/*
 * Wraps the view tree of the activity_performans layout in a holder whose eleven public fields
 * point straight at its child views, so callers skip repeated id lookups. Either inflate overload
 * builds the tree, optionally adds it to a parent, and hands it to bind; bind can also be called
 * directly on a tree inflated elsewhere. bind resolves every required child and constructs the
 * holder only once all eleven lookups succeed, so no field is ever null afterwards.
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
import com.telbelia.mobil.R;

public final class ActivityPerformansBinding implements ViewBinding {
  /**
   * This is the same object bind received, narrowed to LinearLayout, and is reached through
   * getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView baslik;

  @NonNull
  public final LinearLayout grafik;

  @NonNull
  public final TextView pAcik;

  @NonNull
  public final TextView pGeciken;

  @NonNull
  public final TextView pKazanc;

  @NonNull
  public final TextView pMemnuniyet;

  @NonNull
  public final TextView pPuan;

  @NonNull
  public final TextView pSure;

  @NonNull
  public final TextView pTamam;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final SwipeRefreshLayout yenile;

  /**
   * Private, so bind is the only way to get an instance and every argument has already passed its
   * null check.
   */
  private ActivityPerformansBinding(@NonNull LinearLayout rootView, @NonNull TextView baslik,
      @NonNull LinearLayout grafik, @NonNull TextView pAcik, @NonNull TextView pGeciken,
      @NonNull TextView pKazanc, @NonNull TextView pMemnuniyet, @NonNull TextView pPuan,
      @NonNull TextView pSure, @NonNull TextView pTamam, @NonNull MaterialToolbar toolbar,
      @NonNull SwipeRefreshLayout yenile) {
    this.rootView = rootView;
    this.baslik = baslik;
    this.grafik = grafik;
    this.pAcik = pAcik;
    this.pGeciken = pGeciken;
    this.pKazanc = pKazanc;
    this.pMemnuniyet = pMemnuniyet;
    this.pPuan = pPuan;
    this.pSure = pSure;
    this.pTamam = pTamam;
    this.toolbar = toolbar;
    this.yenile = yenile;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPerformansBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPerformansBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent is passed only so the inflater can build
    // layout params for the root, and the add is done explicitly below, which keeps the returned
    // view the layout root rather than the parent.
    View root = inflater.inflate(R.layout.activity_performans, parent, false);
    // When attachToParent is true the parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPerformansBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // Lookups run in field order and the first null wins. If pGeciken is absent, for example, id
      // still holds R.id.pGeciken at the break, the views from baslik through pAcik are dropped,
      // and the later views are never searched.
      id = R.id.baslik;
      TextView baslik = ViewBindings.findChildViewById(rootView, id);
      if (baslik == null) {
        break missingId;
      }

      id = R.id.grafik;
      LinearLayout grafik = ViewBindings.findChildViewById(rootView, id);
      if (grafik == null) {
        break missingId;
      }

      id = R.id.pAcik;
      TextView pAcik = ViewBindings.findChildViewById(rootView, id);
      if (pAcik == null) {
        break missingId;
      }

      id = R.id.pGeciken;
      TextView pGeciken = ViewBindings.findChildViewById(rootView, id);
      if (pGeciken == null) {
        break missingId;
      }

      id = R.id.pKazanc;
      TextView pKazanc = ViewBindings.findChildViewById(rootView, id);
      if (pKazanc == null) {
        break missingId;
      }

      id = R.id.pMemnuniyet;
      TextView pMemnuniyet = ViewBindings.findChildViewById(rootView, id);
      if (pMemnuniyet == null) {
        break missingId;
      }

      id = R.id.pPuan;
      TextView pPuan = ViewBindings.findChildViewById(rootView, id);
      if (pPuan == null) {
        break missingId;
      }

      id = R.id.pSure;
      TextView pSure = ViewBindings.findChildViewById(rootView, id);
      if (pSure == null) {
        break missingId;
      }

      id = R.id.pTamam;
      TextView pTamam = ViewBindings.findChildViewById(rootView, id);
      if (pTamam == null) {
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

      // The cast assumes the root passed in is a LinearLayout; any other root type fails here with
      // a ClassCastException even though every child was found.
      return new ActivityPerformansBinding((LinearLayout) rootView, baslik, grafik, pAcik, pGeciken,
          pKazanc, pMemnuniyet, pPuan, pSure, pTamam, toolbar, yenile);
    }
    // getResourceName turns the bare integer into the name declared in resources for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
