/*
 * Wraps the card inflated from R.layout.item_app_usage together with its five child views, one
 * image and four text views, as final fields. inflate creates the tree and passes it to bind. bind
 * resolves each child by id in a fixed order and then either builds the binding or throws. bind
 * alone serves trees that were inflated elsewhere. Apart from these lookups the binding does no
 * work; callers fill the views themselves.
 */
package com.OBRENEX.YSD.PDB.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.OBRENEX.YSD.PDB.R;

public final class ItemAppUsageBinding implements ViewBinding {
  /**
   * Reachable only through getRoot, which narrows the return type to CardView.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView appNameText;

  @NonNull
  public final TextView devicesText;

  @NonNull
  public final TextView lastActiveText;

  @NonNull
  public final TextView packageNameText;

  private ItemAppUsageBinding(@NonNull CardView rootView, @NonNull ImageView appIcon,
      @NonNull TextView appNameText, @NonNull TextView devicesText,
      @NonNull TextView lastActiveText, @NonNull TextView packageNameText) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.appNameText = appNameText;
    this.devicesText = devicesText;
    this.lastActiveText = lastActiveText;
    this.packageNameText = packageNameText;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppUsageBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppUsageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and attaching happens separately below. That step needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_app_usage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppUsageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    // Each failed lookup jumps past the return to the throw below, with id still holding the
    // failing resource. For example, a layout missing only lastActiveText reaches the throw with
    // id equal to R.id.lastActiveText.
    missingId: {
      id = R.id.appIcon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.appNameText;
      TextView appNameText = ViewBindings.findChildViewById(rootView, id);
      if (appNameText == null) {
        break missingId;
      }

      id = R.id.devicesText;
      TextView devicesText = ViewBindings.findChildViewById(rootView, id);
      if (devicesText == null) {
        break missingId;
      }

      id = R.id.lastActiveText;
      TextView lastActiveText = ViewBindings.findChildViewById(rootView, id);
      if (lastActiveText == null) {
        break missingId;
      }

      id = R.id.packageNameText;
      TextView packageNameText = ViewBindings.findChildViewById(rootView, id);
      if (packageNameText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root view is not a CardView.
      return new ItemAppUsageBinding((CardView) rootView, appIcon, appNameText, devicesText,
          lastActiveText, packageNameText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A mismatch between the layout and these fields shows up here at bind time, not as a null
    // dereference later when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
