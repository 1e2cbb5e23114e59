/*
 * Gives typed, non-null references to the thirty-two child views of the activity_main layout and
 * to its CoordinatorLayout root. These include text fields, chips and a chip group, a
 * RecyclerView, a bottom navigation bar, an app bar, a floating action button, a progress
 * indicator and a refresh container. Construction always goes through bind, called directly on an
 * existing view tree or through inflate, which builds the layout first. bind looks up the ids in a
 * fixed order and calls the private constructor only when every one is found. The first absent id
 * ends the search and is reported in a NullPointerException.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telbelia.mobil.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * getRoot exposes this as a CoordinatorLayout, the same class bind casts the root to before
   * constructing.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView adet;

  @NonNull
  public final BottomNavigationView altMenu;

  @NonNull
  public final EditText ara;

  @NonNull
  public final LinearLayout bos;

  @NonNull
  public final TextView bosBaslik;

  @NonNull
  public final TextView bosMetin;

  @NonNull
  public final ImageView btnTara;

  @NonNull
  public final FrameLayout btnZil;

  @NonNull
  public final FloatingActionButton fabYeni;

  @NonNull
  public final TextView firmaAd;

  @NonNull
  public final LinearProgressIndicator hedefCubuk;

  @NonNull
  public final TextView hedefYazi;

  /**
   * Declared as a plain View, so a view of any class under the heroDaire id satisfies the lookup,
   * and callers get only View methods without a cast.
   */
  @NonNull
  public final View heroDaire;

  @NonNull
  public final TextView heroTarih;

  @NonNull
  public final TextView heroTeslim;

  @NonNull
  public final LinearLayout hizli;

  @NonNull
  public final MaterialCardView kAcik;

  @NonNull
  public final Chip kBenim;

  @NonNull
  public final Chip kTum;

  @NonNull
  public final ChipGroup kapsam;

  /**
   * A RecyclerView here, while the layout bound by ActivityGelenBinding has a LinearLayout under
   * the same id name. R.id.liste is one id, and each binding resolves it only under its own root,
   * so the types do not conflict.
   */
  @NonNull
  public final RecyclerView liste;

  @NonNull
  public final LinearLayout ozet;

  @NonNull
  public final TextView profil;

  @NonNull
  public final TextView sAcik;

  @NonNull
  public final TextView sAcil;

  @NonNull
  public final TextView sGecikti;

  @NonNull
  public final TextView sRandevu;

  @NonNull
  public final TextView selam;

  @NonNull
  public final TextView selamUst;

  @NonNull
  public final AppBarLayout ustBar;

  @NonNull
  public final SwipeRefreshLayout yenile;

  @NonNull
  public final TextView zilSay;

  /**
   * Arguments are positional and most are TextView. Swapping two of them in bind's call still
   * compiles but points a field at the wrong view, so this parameter order must match the call at
   * the end of bind.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull TextView adet,
      @NonNull BottomNavigationView altMenu, @NonNull EditText ara, @NonNull LinearLayout bos,
      @NonNull TextView bosBaslik, @NonNull TextView bosMetin, @NonNull ImageView btnTara,
      @NonNull FrameLayout btnZil, @NonNull FloatingActionButton fabYeni, @NonNull TextView firmaAd,
      @NonNull LinearProgressIndicator hedefCubuk, @NonNull TextView hedefYazi,
      @NonNull View heroDaire, @NonNull TextView heroTarih, @NonNull TextView heroTeslim,
      @NonNull LinearLayout hizli, @NonNull MaterialCardView kAcik, @NonNull Chip kBenim,
      @NonNull Chip kTum, @NonNull ChipGroup kapsam, @NonNull RecyclerView liste,
      @NonNull LinearLayout ozet, @NonNull TextView profil, @NonNull TextView sAcik,
      @NonNull TextView sAcil, @NonNull TextView sGecikti, @NonNull TextView sRandevu,
      @NonNull TextView selam, @NonNull TextView selamUst, @NonNull AppBarLayout ustBar,
      @NonNull SwipeRefreshLayout yenile, @NonNull TextView zilSay) {
    this.rootView = rootView;
    this.adet = adet;
    this.altMenu = altMenu;
    this.ara = ara;
    this.bos = bos;
    this.bosBaslik = bosBaslik;
    this.bosMetin = bosMetin;
    this.btnTara = btnTara;
    this.btnZil = btnZil;
    this.fabYeni = fabYeni;
    this.firmaAd = firmaAd;
    this.hedefCubuk = hedefCubuk;
    this.hedefYazi = hedefYazi;
    this.heroDaire = heroDaire;
    this.heroTarih = heroTarih;
    this.heroTeslim = heroTeslim;
    this.hizli = hizli;
    this.kAcik = kAcik;
    this.kBenim = kBenim;
    this.kTum = kTum;
    this.kapsam = kapsam;
    this.liste = liste;
    this.ozet = ozet;
    this.profil = profil;
    this.sAcik = sAcik;
    this.sAcil = sAcil;
    this.sGecikti = sGecikti;
    this.sRandevu = sRandevu;
    this.selam = selam;
    this.selamUst = selamUst;
    this.ustBar = ustBar;
    this.yenile = yenile;
    this.zilSay = zilSay;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root carries no container layout params and
    // is left for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the root get layout params from that parent
    // while inflate still returns the root itself. attachToParent true then needs a non-null
    // parent, because addView is called on it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Only the first failure is ever reported. If ara and zilSay were both absent, the break after
    // the ara lookup fires and zilSay is never searched, so fixing one missing id can expose the
    // next on a later run. Lookups run in ascending ASCII order of the id names, which is why
    // kAcik, kBenim and kTum come before kapsam.
    missingId: {
      // Each assignment from the generic findChildViewById checks the view's class, so a view of
      // the wrong class throws ClassCastException here rather than the missing-view exception
      // below.
      id = R.id.adet;
      TextView adet = ViewBindings.findChildViewById(rootView, id);
      if (adet == null) {
        break missingId;
      }

      id = R.id.altMenu;
      BottomNavigationView altMenu = ViewBindings.findChildViewById(rootView, id);
      if (altMenu == null) {
        break missingId;
      }

      id = R.id.ara;
      EditText ara = ViewBindings.findChildViewById(rootView, id);
      if (ara == null) {
        break missingId;
      }

      id = R.id.bos;
      LinearLayout bos = ViewBindings.findChildViewById(rootView, id);
      if (bos == null) {
        break missingId;
      }

      id = R.id.bosBaslik;
      TextView bosBaslik = ViewBindings.findChildViewById(rootView, id);
      if (bosBaslik == null) {
        break missingId;
      }

      id = R.id.bosMetin;
      TextView bosMetin = ViewBindings.findChildViewById(rootView, id);
      if (bosMetin == null) {
        break missingId;
      }

      id = R.id.btnTara;
      ImageView btnTara = ViewBindings.findChildViewById(rootView, id);
      if (btnTara == null) {
        break missingId;
      }

      id = R.id.btnZil;
      FrameLayout btnZil = ViewBindings.findChildViewById(rootView, id);
      if (btnZil == null) {
        break missingId;
      }

      id = R.id.fabYeni;
      FloatingActionButton fabYeni = ViewBindings.findChildViewById(rootView, id);
      if (fabYeni == null) {
        break missingId;
      }

      id = R.id.firmaAd;
      TextView firmaAd = ViewBindings.findChildViewById(rootView, id);
      if (firmaAd == null) {
        break missingId;
      }

      id = R.id.hedefCubuk;
      LinearProgressIndicator hedefCubuk = ViewBindings.findChildViewById(rootView, id);
      if (hedefCubuk == null) {
        break missingId;
      }

      id = R.id.hedefYazi;
      TextView hedefYazi = ViewBindings.findChildViewById(rootView, id);
      if (hedefYazi == null) {
        break missingId;
      }

      id = R.id.heroDaire;
      View heroDaire = ViewBindings.findChildViewById(rootView, id);
      if (heroDaire == null) {
        break missingId;
      }

      id = R.id.heroTarih;
      TextView heroTarih = ViewBindings.findChildViewById(rootView, id);
      if (heroTarih == null) {
        break missingId;
      }

      id = R.id.heroTeslim;
      TextView heroTeslim = ViewBindings.findChildViewById(rootView, id);
      if (heroTeslim == null) {
        break missingId;
      }

      id = R.id.hizli;
      LinearLayout hizli = ViewBindings.findChildViewById(rootView, id);
      if (hizli == null) {
        break missingId;
      }

      id = R.id.kAcik;
      MaterialCardView kAcik = ViewBindings.findChildViewById(rootView, id);
      if (kAcik == null) {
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
      RecyclerView liste = ViewBindings.findChildViewById(rootView, id);
      if (liste == null) {
        break missingId;
      }

      id = R.id.ozet;
      LinearLayout ozet = ViewBindings.findChildViewById(rootView, id);
      if (ozet == null) {
        break missingId;
      }

      id = R.id.profil;
      TextView profil = ViewBindings.findChildViewById(rootView, id);
      if (profil == null) {
        break missingId;
      }

      id = R.id.sAcik;
      TextView sAcik = ViewBindings.findChildViewById(rootView, id);
      if (sAcik == null) {
        break missingId;
      }

      id = R.id.sAcil;
      TextView sAcil = ViewBindings.findChildViewById(rootView, id);
      if (sAcil == null) {
        break missingId;
      }

      id = R.id.sGecikti;
      TextView sGecikti = ViewBindings.findChildViewById(rootView, id);
      if (sGecikti == null) {
        break missingId;
      }

      id = R.id.sRandevu;
      TextView sRandevu = ViewBindings.findChildViewById(rootView, id);
      if (sRandevu == null) {
        break missingId;
      }

      id = R.id.selam;
      TextView selam = ViewBindings.findChildViewById(rootView, id);
      if (selam == null) {
        break missingId;
      }

      id = R.id.selamUst;
      TextView selamUst = ViewBindings.findChildViewById(rootView, id);
      if (selamUst == null) {
        break missingId;
      }

      id = R.id.ustBar;
      AppBarLayout ustBar = ViewBindings.findChildViewById(rootView, id);
      if (ustBar == null) {
        break missingId;
      }

      id = R.id.yenile;
      SwipeRefreshLayout yenile = ViewBindings.findChildViewById(rootView, id);
      if (yenile == null) {
        break missingId;
      }

      // Last of the thirty-two lookups; passing it means every id was found.
      id = R.id.zilSay;
      TextView zilSay = ViewBindings.findChildViewById(rootView, id);
      if (zilSay == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind was given a root other than a
      // CoordinatorLayout, and it runs only after all views are found.
      return new ActivityMainBinding((CoordinatorLayout) rootView, adet, altMenu, ara, bos,
          bosBaslik, bosMetin, btnTara, btnZil, fabYeni, firmaAd, hedefCubuk, hedefYazi, heroDaire,
          heroTarih, heroTeslim, hizli, kAcik, kBenim, kTum, kapsam, liste, ozet, profil, sAcik,
          sAcil, sGecikti, sRandevu, selam, selamUst, ustBar, yenile, zilSay);
    }
    // This String local shares its name with the block label without clashing, because Java keeps
    // labels in a separate namespace. getResourceName returns the package:type/entry form, for
    // example ending in id/zilSay.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means no caller gets a binding with a null field, which
    // keeps the @NonNull annotations on the fields true.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
