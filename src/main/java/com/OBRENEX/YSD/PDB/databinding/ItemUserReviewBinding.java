/*
 * Binds R.layout.item_user_review, a LinearLayout root with eight children held as final fields:
 * two text views, five separate star image views and an avatar image view. Both inflate overloads
 * create the tree and call bind. bind resolves all eight children by id in field order, and either
 * builds the binding or throws NullPointerException with the first missing id. bind can also be
 * applied to an existing view tree.
 */
package com.OBRENEX.YSD.PDB.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.OBRENEX.YSD.PDB.R;

public final class ItemUserReviewBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView reviewText;

  /**
   * star1 to star5 are five distinct fields rather than an array, so code that shows a rating has
   * to address each one by name.
   */
  @NonNull
  public final ImageView star1;

  @NonNull
  public final ImageView star2;

  @NonNull
  public final ImageView star3;

  @NonNull
  public final ImageView star4;

  @NonNull
  public final ImageView star5;

  @NonNull
  public final ImageView userAvatar;

  @NonNull
  public final TextView userName;

  private ItemUserReviewBinding(@NonNull LinearLayout rootView, @NonNull TextView reviewText,
      @NonNull ImageView star1, @NonNull ImageView star2, @NonNull ImageView star3,
      @NonNull ImageView star4, @NonNull ImageView star5, @NonNull ImageView userAvatar,
      @NonNull TextView userName) {
    this.rootView = rootView;
    this.reviewText = reviewText;
    this.star1 = star1;
    this.star2 = star2;
    this.star3 = star3;
    this.star4 = star4;
    this.star5 = star5;
    this.userAvatar = userAvatar;
    this.userName = userName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUserReviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; the addView below does it. That call needs parent to be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.item_user_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserReviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    // Lookup order is reviewText, star1 to star5, userAvatar, userName. For example, a layout with
    // only four stars reaches the throw with id equal to R.id.star5, and the avatar and name are
    // never looked up.
    missingId: {
      id = R.id.reviewText;
      TextView reviewText = ViewBindings.findChildViewById(rootView, id);
      if (reviewText == null) {
        break missingId;
      }

      id = R.id.star1;
      ImageView star1 = ViewBindings.findChildViewById(rootView, id);
      if (star1 == null) {
        break missingId;
      }

      id = R.id.star2;
      ImageView star2 = ViewBindings.findChildViewById(rootView, id);
      if (star2 == null) {
        break missingId;
      }

      id = R.id.star3;
      ImageView star3 = ViewBindings.findChildViewById(rootView, id);
      if (star3 == null) {
        break missingId;
      }

      id = R.id.star4;
      ImageView star4 = ViewBindings.findChildViewById(rootView, id);
      if (star4 == null) {
        break missingId;
      }

      id = R.id.star5;
      ImageView star5 = ViewBindings.findChildViewById(rootView, id);
      if (star5 == null) {
        break missingId;
      }

      id = R.id.userAvatar;
      ImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.userName;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      // Throws ClassCastException if the root view is not a LinearLayout.
      return new ItemUserReviewBinding((LinearLayout) rootView, reviewText, star1, star2, star3,
          star4, star5, userAvatar, userName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing star or text view therefore fails at bind time instead of causing a null field to
    // be used later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
