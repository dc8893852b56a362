/*
 * Gives typed, final references to the seventeen child views of the fragment_wode layout: menu
 * rows, their icons, a list container, user texts and a card with its own button and text. Both
 * inflate overloads inflate the layout and pass its root to bind, which can also be called on an
 * existing tree. bind looks up every child by id in a fixed order and throws with the name of the
 * first one absent. Only after all are found does it cast the root and call the private
 * constructor. This layout's root has no field of its own besides rootView.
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

public final class FragmentWodeBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the root to RelativeLayout when constructing, so this is never
   * another view class.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnOpenVip;

  @NonNull
  public final ImageView iconAboutUs;

  @NonNull
  public final ImageView iconCustomerService;

  @NonNull
  public final ImageView iconFeedback;

  @NonNull
  public final ImageView iconPrivacyPolicy;

  @NonNull
  public final ImageView iconSettings;

  /**
   * Each menu row is bound as a RelativeLayout separately from its icon ImageView, so a row and
   * its icon are two independent required lookups and dropping either makes bind throw.
   */
  @NonNull
  public final RelativeLayout menuAboutUs;

  @NonNull
  public final RelativeLayout menuCustomerService;

  @NonNull
  public final RelativeLayout menuFeedback;

  /**
   * Typed LinearLayout, so a different container class under this id makes bind throw
   * ClassCastException rather than the missing-view exception.
   */
  @NonNull
  public final LinearLayout menuList;

  @NonNull
  public final RelativeLayout menuPrivacyPolicy;

  @NonNull
  public final RelativeLayout menuSettings;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ImageView userAvatar;

  @NonNull
  public final TextView userName;

  /**
   * The card is bound as a RelativeLayout, with btnOpenVip and vipExpiry bound as separate
   * required views.
   */
  @NonNull
  public final RelativeLayout vipCard;

  @NonNull
  public final TextView vipExpiry;

  private FragmentWodeBinding(@NonNull RelativeLayout rootView, @NonNull TextView btnOpenVip,
      @NonNull ImageView iconAboutUs, @NonNull ImageView iconCustomerService,
      @NonNull ImageView iconFeedback, @NonNull ImageView iconPrivacyPolicy,
      @NonNull ImageView iconSettings, @NonNull RelativeLayout menuAboutUs,
      @NonNull RelativeLayout menuCustomerService, @NonNull RelativeLayout menuFeedback,
      @NonNull LinearLayout menuList, @NonNull RelativeLayout menuPrivacyPolicy,
      @NonNull RelativeLayout menuSettings, @NonNull TextView titleText,
      @NonNull ImageView userAvatar, @NonNull TextView userName, @NonNull RelativeLayout vipCard,
      @NonNull TextView vipExpiry) {
    this.rootView = rootView;
    this.btnOpenVip = btnOpenVip;
    this.iconAboutUs = iconAboutUs;
    this.iconCustomerService = iconCustomerService;
    this.iconFeedback = iconFeedback;
    this.iconPrivacyPolicy = iconPrivacyPolicy;
    this.iconSettings = iconSettings;
    this.menuAboutUs = menuAboutUs;
    this.menuCustomerService = menuCustomerService;
    this.menuFeedback = menuFeedback;
    this.menuList = menuList;
    this.menuPrivacyPolicy = menuPrivacyPolicy;
    this.menuSettings = menuSettings;
    this.titleText = titleText;
    this.userAvatar = userAvatar;
    this.userName = userName;
    this.vipCard = vipCard;
    this.vipExpiry = vipExpiry;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the XML root's layout parameters are ignored
    // and the caller must add the root to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root, not parent; parent, when
    // given, only contributes layout parameters.
    View root = inflater.inflate(R.layout.fragment_wode, parent, false);
    // A true attachToParent with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWodeBinding bind(@NonNull View rootView) {
    // Children are looked up in order; the first missing one leaves the block with its id.
    int id;
    missingId: {
      // findChildViewById searches below the root at any depth; if two descendants share an id,
      // the first one the search meets is bound.
      id = R.id.btnOpenVip;
      TextView btnOpenVip = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenVip == null) {
        break missingId;
      }

      id = R.id.iconAboutUs;
      ImageView iconAboutUs = ViewBindings.findChildViewById(rootView, id);
      if (iconAboutUs == null) {
        break missingId;
      }

      id = R.id.iconCustomerService;
      ImageView iconCustomerService = ViewBindings.findChildViewById(rootView, id);
      if (iconCustomerService == null) {
        break missingId;
      }

      id = R.id.iconFeedback;
      ImageView iconFeedback = ViewBindings.findChildViewById(rootView, id);
      if (iconFeedback == null) {
        break missingId;
      }

      id = R.id.iconPrivacyPolicy;
      ImageView iconPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (iconPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.iconSettings;
      ImageView iconSettings = ViewBindings.findChildViewById(rootView, id);
      if (iconSettings == null) {
        break missingId;
      }

      id = R.id.menuAboutUs;
      RelativeLayout menuAboutUs = ViewBindings.findChildViewById(rootView, id);
      if (menuAboutUs == null) {
        break missingId;
      }

      id = R.id.menuCustomerService;
      RelativeLayout menuCustomerService = ViewBindings.findChildViewById(rootView, id);
      if (menuCustomerService == null) {
        break missingId;
      }

      id = R.id.menuFeedback;
      RelativeLayout menuFeedback = ViewBindings.findChildViewById(rootView, id);
      if (menuFeedback == null) {
        break missingId;
      }

      id = R.id.menuList;
      LinearLayout menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      id = R.id.menuPrivacyPolicy;
      RelativeLayout menuPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (menuPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.menuSettings;
      RelativeLayout menuSettings = ViewBindings.findChildViewById(rootView, id);
      if (menuSettings == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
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

      id = R.id.vipCard;
      RelativeLayout vipCard = ViewBindings.findChildViewById(rootView, id);
      if (vipCard == null) {
        break missingId;
      }

      id = R.id.vipExpiry;
      TextView vipExpiry = ViewBindings.findChildViewById(rootView, id);
      if (vipExpiry == null) {
        break missingId;
      }

      // The root is cast only here, after all seventeen lookups succeeded, so a root that is not a
      // RelativeLayout throws ClassCastException rather than the missing-view
      // NullPointerException.
      return new FragmentWodeBinding((RelativeLayout) rootView, btnOpenVip, iconAboutUs,
          iconCustomerService, iconFeedback, iconPrivacyPolicy, iconSettings, menuAboutUs,
          menuCustomerService, menuFeedback, menuList, menuPrivacyPolicy, menuSettings, titleText,
          userAvatar, userName, vipCard, vipExpiry);
    }
    // Converts the id left by the failed lookup into a name such as package:id/menuList for the
    // message; with menuList and vipCard both absent, only menuList is named because it is checked
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
