/*
 * Binds the row from R.layout.item_risk_record, whose root is a RelativeLayout, to eight child
 * views held as final fields: an image, two LinearLayouts, four text views and one plain View. The
 * inflate overloads create the tree and hand it to bind. bind finds the eight children in a fixed
 * order and constructs the binding only when all of them exist. Otherwise it throws with the first
 * missing id. No state is shared beyond the view tree each instance wraps.
 */
package com.OBRENEX.YSD.PDB.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.OBRENEX.YSD.PDB.R;

public final class ItemRiskRecordBinding implements ViewBinding {
  /**
   * Unlike the card bindings, the root here is a RelativeLayout, and getRoot returns that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView appName;

  /**
   * Exposed as a LinearLayout, so its children can be managed as a ViewGroup without a cast.
   */
  @NonNull
  public final LinearLayout contentLayout;

  /**
   * Also a LinearLayout container. Callers that add or remove views at run time do so through this
   * field.
   */
  @NonNull
  public final LinearLayout permissionChips;

  /**
   * Declared as TextView, so bind accepts any TextView subclass, Button included, under this id.
   */
  @NonNull
  public final TextView revokePermissionButton;

  @NonNull
  public final TextView riskLevel;

  /**
   * A plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View timelineIndicator;

  @NonNull
  public final TextView usageTime;

  private ItemRiskRecordBinding(@NonNull RelativeLayout rootView, @NonNull ImageView appIcon,
      @NonNull TextView appName, @NonNull LinearLayout contentLayout,
      @NonNull LinearLayout permissionChips, @NonNull TextView revokePermissionButton,
      @NonNull TextView riskLevel, @NonNull View timelineIndicator, @NonNull TextView usageTime) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.appName = appName;
    this.contentLayout = contentLayout;
    this.permissionChips = permissionChips;
    this.revokePermissionButton = revokePermissionButton;
    this.riskLevel = riskLevel;
    this.timelineIndicator = timelineIndicator;
    this.usageTime = usageTime;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRiskRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the result is detached and has no container
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRiskRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root's layout parameters match that container, while attachToRoot
    // stays false. Adding to parent happens below and needs a non-null parent when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.item_risk_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRiskRecordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    // Eight lookups in field order. If riskLevel and usageTime are both absent, the block is left
    // at riskLevel, and usageTime is never looked up.
    missingId: {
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

      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.permissionChips;
      LinearLayout permissionChips = ViewBindings.findChildViewById(rootView, id);
      if (permissionChips == null) {
        break missingId;
      }

      id = R.id.revokePermissionButton;
      TextView revokePermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (revokePermissionButton == null) {
        break missingId;
      }

      id = R.id.riskLevel;
      TextView riskLevel = ViewBindings.findChildViewById(rootView, id);
      if (riskLevel == null) {
        break missingId;
      }

      id = R.id.timelineIndicator;
      View timelineIndicator = ViewBindings.findChildViewById(rootView, id);
      if (timelineIndicator == null) {
        break missingId;
      }

      id = R.id.usageTime;
      TextView usageTime = ViewBindings.findChildViewById(rootView, id);
      if (usageTime == null) {
        break missingId;
      }

      // Throws ClassCastException if the root view is not a RelativeLayout.
      return new ItemRiskRecordBinding((RelativeLayout) rootView, appIcon, appName, contentLayout,
          permissionChips, revokePermissionButton, riskLevel, timelineIndicator, usageTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports only the first missing id; fixing it may expose the next one on the following bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
