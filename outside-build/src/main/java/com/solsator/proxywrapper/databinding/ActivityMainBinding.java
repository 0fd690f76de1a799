/*
 * Holds typed references to the seventeen views of the activity_main layout, with the
 * CoordinatorLayout root reachable only through getRoot. Both inflate overloads build the layout
 * and pass its root to bind, and bind can also wrap a view tree that was inflated elsewhere. bind
 * looks up each required ID in turn and either returns a binding with every field set or throws,
 * so a returned instance never holds a null field.
 */
package com.solsator.proxywrapper.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solsator.proxywrapper.R;

public final class ActivityMainBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same view that was passed to bind,
   * cast to CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView Settings;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final Button btnSelectApps;

  @NonNull
  public final Button btnToggle;

  @NonNull
  public final TextInputEditText etDns;

  @NonNull
  public final NestedScrollView mainScroll;

  @NonNull
  public final MaterialRadioButton rbAM;

  @NonNull
  public final MaterialRadioButton rbAS;

  @NonNull
  public final MaterialRadioButton rbEU;

  @NonNull
  public final RadioGroup rgCountry;

  @NonNull
  public final Spinner spAppMode;

  @NonNull
  public final ScrollView svLogPreview;

  @NonNull
  public final TextInputLayout tilDns;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvLogPreview;

  /**
   * Typed as plain View, so a view of any class carrying this ID is accepted by bind.
   */
  @NonNull
  public final View vStatusDot;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null;
   * the constructor itself does no checks.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull TextView Settings,
      @NonNull AppBarLayout appBarLayout, @NonNull BottomNavigationView bottomNavigation,
      @NonNull Button btnSelectApps, @NonNull Button btnToggle, @NonNull TextInputEditText etDns,
      @NonNull NestedScrollView mainScroll, @NonNull MaterialRadioButton rbAM,
      @NonNull MaterialRadioButton rbAS, @NonNull MaterialRadioButton rbEU,
      @NonNull RadioGroup rgCountry, @NonNull Spinner spAppMode, @NonNull ScrollView svLogPreview,
      @NonNull TextInputLayout tilDns, @NonNull Toolbar toolbar, @NonNull TextView tvLogPreview,
      @NonNull View vStatusDot) {
    this.rootView = rootView;
    this.Settings = Settings;
    this.appBarLayout = appBarLayout;
    this.bottomNavigation = bottomNavigation;
    this.btnSelectApps = btnSelectApps;
    this.btnToggle = btnToggle;
    this.etDns = etDns;
    this.mainScroll = mainScroll;
    this.rbAM = rbAM;
    this.rbAS = rbAS;
    this.rbEU = rbEU;
    this.rgCountry = rgCountry;
    this.spAppMode = spAppMode;
    this.svLogPreview = svLogPreview;
    this.tilDns = tilDns;
    this.toolbar = toolbar;
    this.tvLogPreview = tvLogPreview;
    this.vStatusDot = vStatusDot;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root gets no layout params from a container and is left detached;
   * the caller places getRoot() itself, for example with setContentView.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false in this call, so the inflater returns the layout's own root and
    // not the parent. A given parent still supplies layout params, and attaching is done
    // separately by addView below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // With attachToParent true, the caller must pass a non-null parent, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID currently being searched, so after a break it still names the view that was not
    // found.
    int id;
    // The lookups run in the order written and leave this labeled block at the first null. When
    // several views are absent, only the first in this order is reported: with both etDns and
    // toolbar missing, the message names etDns.
    missingId: {
      id = R.id.Settings;
      // The generic result is cast to the declared local type, so a view found under this ID but
      // of another class throws ClassCastException instead of taking the missing-view path.
      TextView Settings = ViewBindings.findChildViewById(rootView, id);
      if (Settings == null) {
        break missingId;
      }

      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.bottomNavigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.btnSelectApps;
      Button btnSelectApps = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectApps == null) {
        break missingId;
      }

      id = R.id.btnToggle;
      Button btnToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnToggle == null) {
        break missingId;
      }

      id = R.id.etDns;
      TextInputEditText etDns = ViewBindings.findChildViewById(rootView, id);
      if (etDns == null) {
        break missingId;
      }

      id = R.id.mainScroll;
      NestedScrollView mainScroll = ViewBindings.findChildViewById(rootView, id);
      if (mainScroll == null) {
        break missingId;
      }

      id = R.id.rbAM;
      MaterialRadioButton rbAM = ViewBindings.findChildViewById(rootView, id);
      if (rbAM == null) {
        break missingId;
      }

      id = R.id.rbAS;
      MaterialRadioButton rbAS = ViewBindings.findChildViewById(rootView, id);
      if (rbAS == null) {
        break missingId;
      }

      id = R.id.rbEU;
      MaterialRadioButton rbEU = ViewBindings.findChildViewById(rootView, id);
      if (rbEU == null) {
        break missingId;
      }

      id = R.id.rgCountry;
      RadioGroup rgCountry = ViewBindings.findChildViewById(rootView, id);
      if (rgCountry == null) {
        break missingId;
      }

      id = R.id.spAppMode;
      Spinner spAppMode = ViewBindings.findChildViewById(rootView, id);
      if (spAppMode == null) {
        break missingId;
      }

      id = R.id.svLogPreview;
      ScrollView svLogPreview = ViewBindings.findChildViewById(rootView, id);
      if (svLogPreview == null) {
        break missingId;
      }

      id = R.id.tilDns;
      TextInputLayout tilDns = ViewBindings.findChildViewById(rootView, id);
      if (tilDns == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvLogPreview;
      TextView tvLogPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvLogPreview == null) {
        break missingId;
      }

      id = R.id.vStatusDot;
      View vStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (vStatusDot == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a CoordinatorLayout; any other root throws
      // ClassCastException here, after all lookups have succeeded.
      return new ActivityMainBinding((CoordinatorLayout) rootView, Settings, appBarLayout,
          bottomNavigation, btnSelectApps, btnToggle, etDns, mainScroll, rbAM, rbAS, rbEU, rgCountry,
          spAppMode, svLogPreview, tilDns, toolbar, tvLogPreview, vStatusDot);
    }
    // Reached only through a break. The resource name gives a readable message, for example
    // "com.solsator.proxywrapper:id/etDns" when etDns was not found.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so a layout lacking one of these IDs fails when bind runs rather
    // than returning a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
