/*
 * Binds the row from R.layout.item_timeline_record: a RelativeLayout root with three text views
 * and one image view held as final fields. Either inflate overload creates the tree and calls
 * bind. bind looks up the four children by id in order and constructs the binding, or throws
 * naming the first id it cannot find. bind also works on a view tree inflated elsewhere.
 */
package com.OBRENEX.YSD.PDB.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.OBRENEX.YSD.PDB.R;

public final class ItemTimelineRecordBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as RelativeLayout; the cast in bind fixes that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView appName;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView usageLabel;

  private ItemTimelineRecordBinding(@NonNull RelativeLayout rootView, @NonNull TextView appName,
      @NonNull ImageView icon, @NonNull TextView time, @NonNull TextView usageLabel) {
    this.rootView = rootView;
    this.appName = appName;
    this.icon = icon;
    this.time = time;
    this.usageLabel = usageLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTimelineRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the view is neither attached nor
    // sized for a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTimelineRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; the explicit addView below does it. That call needs parent
    // to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_timeline_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTimelineRecordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    // Order is appName, icon, time, usageLabel. For example, if only time is missing, id is
    // R.id.time when the block is left, and usageLabel is never looked up.
    missingId: {
      id = R.id.appName;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.usageLabel;
      TextView usageLabel = ViewBindings.findChildViewById(rootView, id);
      if (usageLabel == null) {
        break missingId;
      }

      // Throws ClassCastException if the root view is not a RelativeLayout.
      return new ItemTimelineRecordBinding((RelativeLayout) rootView, appName, icon, time,
          usageLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message uses the resource name from getResourceName, which is easier to match against
    // the layout than the numeric id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
