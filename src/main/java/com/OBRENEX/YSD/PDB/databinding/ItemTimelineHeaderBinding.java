/*
 * Wraps R.layout.item_timeline_header, whose whole layout is one TextView that is also the root.
 * The binding therefore has no child fields, and getRoot is its only accessor. inflate creates the
 * view and passes it to bind, which checks for null and then casts.
 */
package com.OBRENEX.YSD.PDB.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.OBRENEX.YSD.PDB.R;

public final class ItemTimelineHeaderBinding implements ViewBinding {
  /**
   * The text view itself; there are no children to look up.
   */
  @NonNull
  private final TextView rootView;

  private ItemTimelineHeaderBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTimelineHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTimelineHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_timeline_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTimelineHeaderBinding bind(@NonNull View rootView) {
    // With no child lookups there is no missing-id path, so a null root is the only failure
    // checked here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view is not a TextView, for example when given the root of
    // a different layout.
    return new ItemTimelineHeaderBinding((TextView) rootView);
  }
}
