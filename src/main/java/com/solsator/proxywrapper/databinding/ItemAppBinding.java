/*
 * Binds one row of the item_app layout: a check box, an icon and two text views under a
 * LinearLayout root. Each inflate call creates a new row and a new binding, while bind only wraps
 * a row view that already exists, and it fails instead of returning a binding with any field left
 * null.
 */
package com.solsator.proxywrapper.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.solsator.proxywrapper.R;

public final class ItemAppBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCheckBox appCheck;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView appName;

  @NonNull
  public final TextView appPkg;

  private ItemAppBinding(@NonNull LinearLayout rootView, @NonNull MaterialCheckBox appCheck,
      @NonNull ImageView appIcon, @NonNull TextView appName, @NonNull TextView appPkg) {
    this.rootView = rootView;
    this.appCheck = appCheck;
    this.appIcon = appIcon;
    this.appName = appName;
    this.appPkg = appPkg;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Here parent only provides layout params. Adding the row to it happens through addView when
    // attachToParent is true, which then requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppBinding bind(@NonNull View rootView) {
    int id;
    // Checks appCheck, appIcon, appName and appPkg in that order. The first one not found stops
    // the block, and its ID goes into the error message.
    missingId: {
      id = R.id.appCheck;
      MaterialCheckBox appCheck = ViewBindings.findChildViewById(rootView, id);
      if (appCheck == null) {
        break missingId;
      }

      id = R.id.appIcon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.appName;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.appPkg;
      TextView appPkg = ViewBindings.findChildViewById(rootView, id);
      if (appPkg == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the cast then requires the row root to be a
      // LinearLayout.
      return new ItemAppBinding((LinearLayout) rootView, appCheck, appIcon, appName, appPkg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so a row layout lacking one of the four IDs fails when bind runs
    // rather than yielding a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
