/*
 * Binds the fragment_huiyuan layout into typed fields: package rows with their price labels,
 * payment option rows and icons, an agreement checkbox and text, header and card views, and the
 * top bar with its back control. inflate creates the view tree and always goes through bind. bind
 * looks up all 27 required children one by one, in the same order as the fields. It stops at the
 * first missing one and throws with that view's resource name. The holder it returns keeps the
 * RelativeLayout root for getRoot. All fields are final and set once, so a binding stays tied to
 * the view tree it was built from.
 */
package com.OBRENEX.YSD.PDB.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.OBRENEX.YSD.PDB.R;

public final class FragmentHuiyuanBinding implements ViewBinding {
  /**
   * The layout's root; it is passed in to bind and cast, not found by id, and getRoot returns it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView alipayIcon;

  @NonNull
  public final LinearLayout alipayOption;

  @NonNull
  public final LinearLayout bottomPaymentArea;

  /**
   * btnBack is an ImageView and btnPay a TextView, not Button widgets, so clicks on them are
   * handled through the general View listener methods.
   */
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnPay;

  /**
   * The only CheckBox bound here; code reading whether the agreement was accepted must go through
   * this field's checked state.
   */
  @NonNull
  public final CheckBox cbAgreeVip;

  @NonNull
  public final LinearLayout packageContainer;

  /**
   * packageLifetime, packageMonthly, packageQuarterly and packageYearly pair by suffix with the
   * four price text views below. Each is bound on its own, so adding or removing a package means
   * changing the layout, the fields, the constructor and bind together.
   */
  @NonNull
  public final LinearLayout packageLifetime;

  @NonNull
  public final LinearLayout packageMonthly;

  @NonNull
  public final LinearLayout packageQuarterly;

  @NonNull
  public final LinearLayout packageYearly;

  @NonNull
  public final TextView priceLifetime;

  @NonNull
  public final TextView priceMonthly;

  @NonNull
  public final TextView priceQuarterly;

  @NonNull
  public final TextView priceYearly;

  @NonNull
  public final TextView privilegeTitle;

  @NonNull
  public final LinearLayout reviewsContainer;

  /**
   * topBar and vipCard are RelativeLayouts while the other containers are LinearLayouts. Each
   * field type must match the element class in the layout, or the assignment from
   * findChildViewById throws ClassCastException.
   */
  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TextView tvVipAgreement;

  @NonNull
  public final LinearLayout vipAgreementRow;

  @NonNull
  public final RelativeLayout vipCard;

  @NonNull
  public final LinearLayout vipHeader;

  @NonNull
  public final TextView vipStatusTag;

  @NonNull
  public final TextView vipSubtitle;

  @NonNull
  public final TextView vipTitleText;

  @NonNull
  public final ImageView wechatIcon;

  @NonNull
  public final LinearLayout wechatOption;

  /**
   * Arguments are positional and many share a type, nine LinearLayouts and eleven TextViews. Two
   * swapped arguments of the same type would compile and silently bind the wrong views, so the
   * order must match the call in bind exactly.
   */
  private FragmentHuiyuanBinding(@NonNull RelativeLayout rootView, @NonNull ImageView alipayIcon,
      @NonNull LinearLayout alipayOption, @NonNull LinearLayout bottomPaymentArea,
      @NonNull ImageView btnBack, @NonNull TextView btnPay, @NonNull CheckBox cbAgreeVip,
      @NonNull LinearLayout packageContainer, @NonNull LinearLayout packageLifetime,
      @NonNull LinearLayout packageMonthly, @NonNull LinearLayout packageQuarterly,
      @NonNull LinearLayout packageYearly, @NonNull TextView priceLifetime,
      @NonNull TextView priceMonthly, @NonNull TextView priceQuarterly,
      @NonNull TextView priceYearly, @NonNull TextView privilegeTitle,
      @NonNull LinearLayout reviewsContainer, @NonNull RelativeLayout topBar,
      @NonNull TextView tvVipAgreement, @NonNull LinearLayout vipAgreementRow,
      @NonNull RelativeLayout vipCard, @NonNull LinearLayout vipHeader,
      @NonNull TextView vipStatusTag, @NonNull TextView vipSubtitle, @NonNull TextView vipTitleText,
      @NonNull ImageView wechatIcon, @NonNull LinearLayout wechatOption) {
    this.rootView = rootView;
    this.alipayIcon = alipayIcon;
    this.alipayOption = alipayOption;
    this.bottomPaymentArea = bottomPaymentArea;
    this.btnBack = btnBack;
    this.btnPay = btnPay;
    this.cbAgreeVip = cbAgreeVip;
    this.packageContainer = packageContainer;
    this.packageLifetime = packageLifetime;
    this.packageMonthly = packageMonthly;
    this.packageQuarterly = packageQuarterly;
    this.packageYearly = packageYearly;
    this.priceLifetime = priceLifetime;
    this.priceMonthly = priceMonthly;
    this.priceQuarterly = priceQuarterly;
    this.priceYearly = priceYearly;
    this.privilegeTitle = privilegeTitle;
    this.reviewsContainer = reviewsContainer;
    this.topBar = topBar;
    this.tvVipAgreement = tvVipAgreement;
    this.vipAgreementRow = vipAgreementRow;
    this.vipCard = vipCard;
    this.vipHeader = vipHeader;
    this.vipStatusTag = vipStatusTag;
    this.vipSubtitle = vipSubtitle;
    this.vipTitleText = vipTitleText;
    this.wechatIcon = wechatIcon;
    this.wechatOption = wechatOption;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHuiyuanBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching; the caller places the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHuiyuanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that bind receives the inflated root itself. With true,
    // inflate would return the parent instead.
    View root = inflater.inflate(R.layout.fragment_huiyuan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHuiyuanBinding bind(@NonNull View rootView) {
    int id;
    // The 27 lookups run in alphabetical field order. On the first null, the labeled break jumps
    // past the constructor call with id still set to that view's id. For example, if only
    // vipHeader were missing, the 21 views before it would be found and then discarded, and the
    // message would name vipHeader.
    missingId: {
      id = R.id.alipayIcon;
      ImageView alipayIcon = ViewBindings.findChildViewById(rootView, id);
      if (alipayIcon == null) {
        break missingId;
      }

      id = R.id.alipayOption;
      LinearLayout alipayOption = ViewBindings.findChildViewById(rootView, id);
      if (alipayOption == null) {
        break missingId;
      }

      id = R.id.bottomPaymentArea;
      LinearLayout bottomPaymentArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomPaymentArea == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnPay;
      TextView btnPay = ViewBindings.findChildViewById(rootView, id);
      if (btnPay == null) {
        break missingId;
      }

      id = R.id.cbAgreeVip;
      CheckBox cbAgreeVip = ViewBindings.findChildViewById(rootView, id);
      if (cbAgreeVip == null) {
        break missingId;
      }

      id = R.id.packageContainer;
      LinearLayout packageContainer = ViewBindings.findChildViewById(rootView, id);
      if (packageContainer == null) {
        break missingId;
      }

      id = R.id.packageLifetime;
      LinearLayout packageLifetime = ViewBindings.findChildViewById(rootView, id);
      if (packageLifetime == null) {
        break missingId;
      }

      id = R.id.packageMonthly;
      LinearLayout packageMonthly = ViewBindings.findChildViewById(rootView, id);
      if (packageMonthly == null) {
        break missingId;
      }

      id = R.id.packageQuarterly;
      LinearLayout packageQuarterly = ViewBindings.findChildViewById(rootView, id);
      if (packageQuarterly == null) {
        break missingId;
      }

      id = R.id.packageYearly;
      LinearLayout packageYearly = ViewBindings.findChildViewById(rootView, id);
      if (packageYearly == null) {
        break missingId;
      }

      id = R.id.priceLifetime;
      TextView priceLifetime = ViewBindings.findChildViewById(rootView, id);
      if (priceLifetime == null) {
        break missingId;
      }

      id = R.id.priceMonthly;
      TextView priceMonthly = ViewBindings.findChildViewById(rootView, id);
      if (priceMonthly == null) {
        break missingId;
      }

      id = R.id.priceQuarterly;
      TextView priceQuarterly = ViewBindings.findChildViewById(rootView, id);
      if (priceQuarterly == null) {
        break missingId;
      }

      id = R.id.priceYearly;
      TextView priceYearly = ViewBindings.findChildViewById(rootView, id);
      if (priceYearly == null) {
        break missingId;
      }

      id = R.id.privilegeTitle;
      TextView privilegeTitle = ViewBindings.findChildViewById(rootView, id);
      if (privilegeTitle == null) {
        break missingId;
      }

      id = R.id.reviewsContainer;
      LinearLayout reviewsContainer = ViewBindings.findChildViewById(rootView, id);
      if (reviewsContainer == null) {
        break missingId;
      }

      id = R.id.topBar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvVipAgreement;
      TextView tvVipAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvVipAgreement == null) {
        break missingId;
      }

      id = R.id.vipAgreementRow;
      LinearLayout vipAgreementRow = ViewBindings.findChildViewById(rootView, id);
      if (vipAgreementRow == null) {
        break missingId;
      }

      id = R.id.vipCard;
      RelativeLayout vipCard = ViewBindings.findChildViewById(rootView, id);
      if (vipCard == null) {
        break missingId;
      }

      id = R.id.vipHeader;
      LinearLayout vipHeader = ViewBindings.findChildViewById(rootView, id);
      if (vipHeader == null) {
        break missingId;
      }

      id = R.id.vipStatusTag;
      TextView vipStatusTag = ViewBindings.findChildViewById(rootView, id);
      if (vipStatusTag == null) {
        break missingId;
      }

      id = R.id.vipSubtitle;
      TextView vipSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (vipSubtitle == null) {
        break missingId;
      }

      id = R.id.vipTitleText;
      TextView vipTitleText = ViewBindings.findChildViewById(rootView, id);
      if (vipTitleText == null) {
        break missingId;
      }

      id = R.id.wechatIcon;
      ImageView wechatIcon = ViewBindings.findChildViewById(rootView, id);
      if (wechatIcon == null) {
        break missingId;
      }

      id = R.id.wechatOption;
      LinearLayout wechatOption = ViewBindings.findChildViewById(rootView, id);
      if (wechatOption == null) {
        break missingId;
      }

      // Reached only when all 27 lookups succeeded. The cast requires the inflated root to be a
      // RelativeLayout.
      return new FragmentHuiyuanBinding((RelativeLayout) rootView, alipayIcon, alipayOption,
          bottomPaymentArea, btnBack, btnPay, cbAgreeVip, packageContainer, packageLifetime,
          packageMonthly, packageQuarterly, packageYearly, priceLifetime, priceMonthly,
          priceQuarterly, priceYearly, privilegeTitle, reviewsContainer, topBar, tvVipAgreement,
          vipAgreementRow, vipCard, vipHeader, vipStatusTag, vipSubtitle, vipTitleText, wechatIcon,
          wechatOption);
    }
    // Converts the failing int id into its resource name so the NullPointerException message
    // points at the exact view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
