/*
 * Holds typed references to the card inflated from R.layout.item_app_history and to its six child
 * views, so callers reach them as fields instead of repeating lookups. Both inflate overloads
 * create the view tree and pass it to bind, which finds each child by id and builds the instance.
 * bind can also be called on its own for a view tree that already exists. Fields never change
 * after construction, and bind throws rather than return a binding with a view missing.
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

public final class ItemAppHistoryBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot, which returns it typed as CardView instead of plain
   * View.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView durationText;

  @NonNull
  public final ImageView permissionIcon;

  @NonNull
  public final TextView permissionTypeText;

  @NonNull
  public final ImageView statusIcon;

  /**
   * Declared as plain View, so only View methods can be called on it without a cast.
   */
  @NonNull
  public final View timelineIndicator;

  @NonNull
  public final TextView timestampText;

  private ItemAppHistoryBinding(@NonNull CardView rootView, @NonNull TextView durationText,
      @NonNull ImageView permissionIcon, @NonNull TextView permissionTypeText,
      @NonNull ImageView statusIcon, @NonNull View timelineIndicator,
      @NonNull TextView timestampText) {
    this.rootView = rootView;
    this.durationText = durationText;
    this.permissionIcon = permissionIcon;
    this.permissionTypeText = permissionTypeText;
    this.statusIcon = statusIcon;
    this.timelineIndicator = timelineIndicator;
    this.timestampText = timestampText;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root gets no layout parameters from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout parameters are built for that container;
    // attaching is left to the step below. When attachToParent is true the parent must not be
    // null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_app_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppHistoryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    // Lookups run in field order and stop at the first failure. For example, if both statusIcon
    // and timestampText are absent, only statusIcon is reported.
    missingId: {
      id = R.id.durationText;
      TextView durationText = ViewBindings.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }

      id = R.id.permissionIcon;
      ImageView permissionIcon = ViewBindings.findChildViewById(rootView, id);
      if (permissionIcon == null) {
        break missingId;
      }

      id = R.id.permissionTypeText;
      TextView permissionTypeText = ViewBindings.findChildViewById(rootView, id);
      if (permissionTypeText == null) {
        break missingId;
      }

      id = R.id.statusIcon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.timelineIndicator;
      View timelineIndicator = ViewBindings.findChildViewById(rootView, id);
      if (timelineIndicator == null) {
        break missingId;
      }

      id = R.id.timestampText;
      TextView timestampText = ViewBindings.findChildViewById(rootView, id);
      if (timestampText == null) {
        break missingId;
      }

      // Throws ClassCastException when the supplied root is not a CardView, for example when bind
      // is called on a view from a different layout.
      return new ItemAppHistoryBinding((CardView) rootView, durationText, permissionIcon,
          permissionTypeText, statusIcon, timelineIndicator, timestampText);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
