/*
 * Gives typed, non-null references to the seven child views of the activity_giris layout, whose
 * root is a ScrollView. inflate creates the layout and delegates to bind. bind resolves each id in
 * turn and either builds the object or throws with the name of the first id not found. All
 * references are final and are set once by the private constructor.
 */
package com.telbelia.mobil.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telbelia.mobil.R;

public final class ActivityGirisBinding implements ViewBinding {
  /**
   * getRoot returns this as a ScrollView rather than a plain View, so ScrollView methods can be
   * called on it without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnGiris;

  @NonNull
  public final TextInputEditText eposta;

  @NonNull
  public final ProgressBar ilerleme;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextInputEditText sifre;

  @NonNull
  public final TextInputEditText sunucu;

  @NonNull
  public final TextInputLayout sunucuKutu;

  private ActivityGirisBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnGiris,
      @NonNull TextInputEditText eposta, @NonNull ProgressBar ilerleme, @NonNull ImageView logo,
      @NonNull TextInputEditText sifre, @NonNull TextInputEditText sunucu,
      @NonNull TextInputLayout sunucuKutu) {
    this.rootView = rootView;
    this.btnGiris = btnGiris;
    this.eposta = eposta;
    this.ilerleme = ilerleme;
    this.logo = logo;
    this.sifre = sifre;
    this.sunucu = sunucu;
    this.sunucuKutu = sunucuKutu;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGirisBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no layout params from a container
    // and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGirisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes inflate return the layout's own root instead of the
    // parent, which is what bind needs. addView then attaches it when asked, so a null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.activity_giris, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGirisBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Because id is set before each search, a break leaves it holding the failing id. Lookups go
    // in ascending ASCII order of the names, from btnGiris first to sunucuKutu last, and only the
    // first absent one is reported.
    missingId: {
      id = R.id.btnGiris;
      MaterialButton btnGiris = ViewBindings.findChildViewById(rootView, id);
      if (btnGiris == null) {
        break missingId;
      }

      id = R.id.eposta;
      TextInputEditText eposta = ViewBindings.findChildViewById(rootView, id);
      if (eposta == null) {
        break missingId;
      }

      id = R.id.ilerleme;
      ProgressBar ilerleme = ViewBindings.findChildViewById(rootView, id);
      if (ilerleme == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.sifre;
      TextInputEditText sifre = ViewBindings.findChildViewById(rootView, id);
      if (sifre == null) {
        break missingId;
      }

      id = R.id.sunucu;
      TextInputEditText sunucu = ViewBindings.findChildViewById(rootView, id);
      if (sunucu == null) {
        break missingId;
      }

      id = R.id.sunucuKutu;
      TextInputLayout sunucuKutu = ViewBindings.findChildViewById(rootView, id);
      if (sunucuKutu == null) {
        break missingId;
      }

      // Reached only when all seven views were found. The cast throws ClassCastException if the
      // given root is not a ScrollView.
      return new ActivityGirisBinding((ScrollView) rootView, btnGiris, eposta, ilerleme, logo, sifre,
          sunucu, sunucuKutu);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception is thrown instead of returning null, so no caller can receive a
    // binding that lacks one of its views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
