/*
 * Holds typed references to the seven required views of the logs layout: navigation bar, toolbar,
 * clear and copy buttons, two scroll containers and the log TextView. inflate inflates
 * R.layout.activity_logs and passes the root to bind. bind looks up each id in a fixed order and
 * throws a NullPointerException naming the first one missing. Otherwise it builds a binding whose
 * final fields never change and whose getRoot returns the CoordinatorLayout root.
 */
package com.solsator.proxywrapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solsator.proxywrapper.R;

public final class ActivityLogsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final Button btnClearLog;

  @NonNull
  public final Button btnCopyLog;

  /**
   * The two scroll containers have different classes, NestedScrollView and ScrollView, so code
   * that scrolls either must use the type declared here.
   */
  @NonNull
  public final NestedScrollView mainScroll;

  @NonNull
  public final ScrollView svLog;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvLog;

  private ActivityLogsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomNavigationView bottomNavigation, @NonNull Button btnClearLog,
      @NonNull Button btnCopyLog, @NonNull NestedScrollView mainScroll, @NonNull ScrollView svLog,
      @NonNull Toolbar toolbar, @NonNull TextView tvLog) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.btnClearLog = btnClearLog;
    this.btnCopyLog = btnCopyLog;
    this.mainScroll = mainScroll;
    this.svLog = svLog;
    this.toolbar = toolbar;
    this.tvLog = tvLog;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root comes back unattached and without layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root that bind needs; when
    // attaching is asked for, addView does it, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // bottom_navigation and toolbar are ids shared with the advanced-settings layout; each
      // lookup searches only under this root.
      id = R.id.bottom_navigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.btn_clear_log;
      Button btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btn_copy_log;
      Button btnCopyLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLog == null) {
        break missingId;
      }

      id = R.id.main_scroll;
      NestedScrollView mainScroll = ViewBindings.findChildViewById(rootView, id);
      if (mainScroll == null) {
        break missingId;
      }

      id = R.id.sv_log;
      ScrollView svLog = ViewBindings.findChildViewById(rootView, id);
      if (svLog == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_log;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; the cast requires the layout root to be a
      // CoordinatorLayout, or it throws a ClassCastException.
      return new ActivityLogsBinding((CoordinatorLayout) rootView, bottomNavigation, btnClearLog,
          btnCopyLog, mainScroll, svLog, toolbar, tvLog);
    }
    // Builds a message such as "Missing required view with ID: com.solsator.proxywrapper:id/tv_log".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
