/*
 * Gives typed access to ten views of the activity_routing layout, with its CoordinatorLayout root
 * kept behind getRoot. The two inflate overloads create the layout and hand the new root to bind,
 * which can also wrap a view tree inflated elsewhere. bind checks each required ID one after
 * another and throws on the first that is absent, so every field of a returned binding is set.
 */
package com.solsator.proxywrapper.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solsator.proxywrapper.R;

public final class ActivityRoutingBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final Button btnImportRoutes;

  @NonNull
  public final Button btnLoadPreset;

  @NonNull
  public final Button btnReset;

  @NonNull
  public final TextInputEditText etCustomRoutes;

  @NonNull
  public final ImageView ivHelpRouteMode;

  @NonNull
  public final LinearLayout layoutIncludeActions;

  @NonNull
  public final Spinner spRouteMode;

  @NonNull
  public final TextInputLayout tilCustomRoutes;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Reachable only from bind, which has made sure none of the arguments is null.
   */
  private ActivityRoutingBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomNavigationView bottomNavigation, @NonNull Button btnImportRoutes,
      @NonNull Button btnLoadPreset, @NonNull Button btnReset,
      @NonNull TextInputEditText etCustomRoutes, @NonNull ImageView ivHelpRouteMode,
      @NonNull LinearLayout layoutIncludeActions, @NonNull Spinner spRouteMode,
      @NonNull TextInputLayout tilCustomRoutes, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.btnImportRoutes = btnImportRoutes;
    this.btnLoadPreset = btnLoadPreset;
    this.btnReset = btnReset;
    this.etCustomRoutes = etCustomRoutes;
    this.ivHelpRouteMode = ivHelpRouteMode;
    this.layoutIncludeActions = layoutIncludeActions;
    this.spRouteMode = spRouteMode;
    this.tilCustomRoutes = tilCustomRoutes;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the layout root is inflated with no container layout params and stays
   * detached until the caller adds it somewhere.
   */
  @NonNull
  public static ActivityRoutingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRoutingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false in the inflater call, so it returns the layout root itself. When
    // attachToParent is set, the root is added to parent afterwards, and parent must then not be
    // null.
    View root = inflater.inflate(R.layout.activity_routing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRoutingBinding bind(@NonNull View rootView) {
    // After a failed lookup this still holds the ID that was being searched, which the code after
    // the block turns into a resource name.
    int id;
    // Lookups stop at the first missing view. For example, without btnReset the block never checks
    // etCustomRoutes or any later ID, and the error names btnReset.
    missingId: {
      id = R.id.bottomNavigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.btnImportRoutes;
      Button btnImportRoutes = ViewBindings.findChildViewById(rootView, id);
      if (btnImportRoutes == null) {
        break missingId;
      }

      id = R.id.btnLoadPreset;
      Button btnLoadPreset = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadPreset == null) {
        break missingId;
      }

      id = R.id.btnReset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.etCustomRoutes;
      TextInputEditText etCustomRoutes = ViewBindings.findChildViewById(rootView, id);
      if (etCustomRoutes == null) {
        break missingId;
      }

      id = R.id.ivHelpRouteMode;
      ImageView ivHelpRouteMode = ViewBindings.findChildViewById(rootView, id);
      if (ivHelpRouteMode == null) {
        break missingId;
      }

      id = R.id.layoutIncludeActions;
      LinearLayout layoutIncludeActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutIncludeActions == null) {
        break missingId;
      }

      id = R.id.spRouteMode;
      Spinner spRouteMode = ViewBindings.findChildViewById(rootView, id);
      if (spRouteMode == null) {
        break missingId;
      }

      id = R.id.tilCustomRoutes;
      TextInputLayout tilCustomRoutes = ViewBindings.findChildViewById(rootView, id);
      if (tilCustomRoutes == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // As with every lookup here, a view found under this ID but not of the declared Toolbar
      // class fails the implicit cast with ClassCastException rather than breaking out.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Casting rootView requires the root to be a CoordinatorLayout, and it is only done once
      // every child has been found.
      return new ActivityRoutingBinding((CoordinatorLayout) rootView, bottomNavigation,
          btnImportRoutes, btnLoadPreset, btnReset, etCustomRoutes, ivHelpRouteMode,
          layoutIncludeActions, spRouteMode, tilCustomRoutes, toolbar);
    }
    // getResourceName gives the package:type/entry form, such as
    // com.solsator.proxywrapper:id/btnReset, and throws Resources.NotFoundException if the ID has
    // no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
