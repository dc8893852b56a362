/*
 * Binds the card from R.layout.item_permission_management, keeping an image, a LinearLayout, two
 * text views and a Button as final fields beside the private CardView root. Both inflate overloads
 * end in bind. bind looks up the five children by id one after another. It either returns a fully
 * populated instance or throws NullPointerException naming the first id it could not find. bind
 * can be used on its own when the view tree already exists.
 */
package com.OBRENEX.YSD.PDB.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.OBRENEX.YSD.PDB.R;

public final class ItemPermissionManagementBinding implements ViewBinding {
  /**
   * getRoot returns this as CardView; the cast in bind guarantees that type.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView permissionIcon;

  /**
   * Exposes the container itself as a LinearLayout, so ViewGroup methods work on it without a
   * cast.
   */
  @NonNull
  public final LinearLayout permissionInfoLayout;

  @NonNull
  public final TextView permissionName;

  @NonNull
  public final TextView permissionStatus;

  /**
   * findChildViewById returns whatever type the assignment asks for. If the view with this id is
   * not a Button, the assignment in bind throws ClassCastException instead of returning null.
   */
  @NonNull
  public final Button revokeButton;

  private ItemPermissionManagementBinding(@NonNull CardView rootView,
      @NonNull ImageView permissionIcon, @NonNull LinearLayout permissionInfoLayout,
      @NonNull TextView permissionName, @NonNull TextView permissionStatus,
      @NonNull Button revokeButton) {
    this.rootView = rootView;
    this.permissionIcon = permissionIcon;
    this.permissionInfoLayout = permissionInfoLayout;
    this.permissionName = permissionName;
    this.permissionStatus = permissionStatus;
    this.revokeButton = revokeButton;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPermissionManagementBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root is detached and has no container
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPermissionManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view; attaching is done explicitly below. That step throws
    // NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.item_permission_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPermissionManagementBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    // For example, if permissionName is absent, permissionIcon and permissionInfoLayout are found
    // first, id is then set to R.id.permissionName, and the block is left before permissionStatus
    // is looked up.
    missingId: {
      id = R.id.permissionIcon;
      ImageView permissionIcon = ViewBindings.findChildViewById(rootView, id);
      if (permissionIcon == null) {
        break missingId;
      }

      id = R.id.permissionInfoLayout;
      LinearLayout permissionInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (permissionInfoLayout == null) {
        break missingId;
      }

      id = R.id.permissionName;
      TextView permissionName = ViewBindings.findChildViewById(rootView, id);
      if (permissionName == null) {
        break missingId;
      }

      id = R.id.permissionStatus;
      TextView permissionStatus = ViewBindings.findChildViewById(rootView, id);
      if (permissionStatus == null) {
        break missingId;
      }

      id = R.id.revokeButton;
      Button revokeButton = ViewBindings.findChildViewById(rootView, id);
      if (revokeButton == null) {
        break missingId;
      }

      // Throws ClassCastException if the root of the supplied view is not a CardView.
      return new ItemPermissionManagementBinding((CardView) rootView, permissionIcon,
          permissionInfoLayout, permissionName, permissionStatus, revokeButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name from getResourceName rather than the bare integer
    // id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
