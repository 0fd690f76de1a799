/*
 * Wraps the dialog_text_viewer layout, a LinearLayout root holding a title and a body TextView,
 * and exposes both as fields after bind has checked that each exists.
 */
package com.solsator.proxywrapper.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solsator.proxywrapper.R;

public final class DialogTextViewerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvDialogText;

  @NonNull
  public final TextView tvDialogTitle;

  private DialogTextViewerBinding(@NonNull LinearLayout rootView, @NonNull TextView tvDialogText,
      @NonNull TextView tvDialogTitle) {
    this.rootView = rootView;
    this.tvDialogText = tvDialogText;
    this.tvDialogTitle = tvDialogTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTextViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTextViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is off in this call, so the returned view is the LinearLayout root itself. A true
    // attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.dialog_text_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTextViewerBinding bind(@NonNull View rootView) {
    int id;
    // tvDialogText is checked before tvDialogTitle, so if both are absent the exception names
    // tvDialogText.
    missingId: {
      id = R.id.tvDialogText;
      TextView tvDialogText = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogText == null) {
        break missingId;
      }

      id = R.id.tvDialogTitle;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed to bind is not a LinearLayout.
      return new DialogTextViewerBinding((LinearLayout) rootView, tvDialogText, tvDialogTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
