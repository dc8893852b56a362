/*
 * Binds the fragment_qieting layout, giving typed access to its title and subtitle, two text
 * buttons, several image views, status and trial-badge containers, and the root RelativeLayout.
 * inflate creates the tree and passes it to bind. bind checks thirteen children by id and reports
 * the first one that is absent. The root itself fills both rootView and the public field main, so
 * callers can reach the same view through either name. Fields are final and set once by the
 * private constructor.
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

public final class FragmentQietingBinding implements ViewBinding {
  /**
   * Same object as main; getRoot returns this reference.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnStartProtection;

  @NonNull
  public final TextView btnViewHistory;

  @NonNull
  public final ImageView circleRingImage;

  @NonNull
  public final ImageView globeImage;

  /**
   * Not a child lookup: bind assigns the root view itself here, so main and getRoot() are the same
   * RelativeLayout.
   */
  @NonNull
  public final RelativeLayout main;

  @NonNull
  public final ImageView microphoneButton;

  @NonNull
  public final LinearLayout securityText;

  @NonNull
  public final ImageView soundWaveImage;

  @NonNull
  public final LinearLayout statusContainer;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LinearLayout trialBadge;

  @NonNull
  public final TextView trialBadgeText;

  @NonNull
  public final ImageView warningImage;

  /**
   * Fifteen parameters in fixed order, with several of the same type. A swapped pair of ImageViews
   * or TextViews would compile and bind the wrong views, so the order must match the call in bind.
   */
  private FragmentQietingBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView btnStartProtection, @NonNull TextView btnViewHistory,
      @NonNull ImageView circleRingImage, @NonNull ImageView globeImage,
      @NonNull RelativeLayout main, @NonNull ImageView microphoneButton,
      @NonNull LinearLayout securityText, @NonNull ImageView soundWaveImage,
      @NonNull LinearLayout statusContainer, @NonNull TextView subtitleText,
      @NonNull TextView titleText, @NonNull LinearLayout trialBadge,
      @NonNull TextView trialBadgeText, @NonNull ImageView warningImage) {
    this.rootView = rootView;
    this.btnStartProtection = btnStartProtection;
    this.btnViewHistory = btnViewHistory;
    this.circleRingImage = circleRingImage;
    this.globeImage = globeImage;
    this.main = main;
    this.microphoneButton = microphoneButton;
    this.securityText = securityText;
    this.soundWaveImage = soundWaveImage;
    this.statusContainer = statusContainer;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.trialBadge = trialBadge;
    this.trialBadgeText = trialBadgeText;
    this.warningImage = warningImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQietingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the caller is responsible for adding the root view and giving it layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQietingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout root. Attaching is
    // done separately, only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_qieting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQietingBinding bind(@NonNull View rootView) {
    int id;
    // Before each lookup, id is set to the view being sought. A null result breaks out with that
    // id, and the first missing child in this order is the one reported.
    missingId: {
      id = R.id.btnStartProtection;
      TextView btnStartProtection = ViewBindings.findChildViewById(rootView, id);
      if (btnStartProtection == null) {
        break missingId;
      }

      id = R.id.btnViewHistory;
      TextView btnViewHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnViewHistory == null) {
        break missingId;
      }

      id = R.id.circleRingImage;
      ImageView circleRingImage = ViewBindings.findChildViewById(rootView, id);
      if (circleRingImage == null) {
        break missingId;
      }

      id = R.id.globeImage;
      ImageView globeImage = ViewBindings.findChildViewById(rootView, id);
      if (globeImage == null) {
        break missingId;
      }

      // main comes from casting rootView, with no search by id and no change to id. A root that is
      // not a RelativeLayout throws ClassCastException here, before the later children are
      // checked.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.microphoneButton;
      ImageView microphoneButton = ViewBindings.findChildViewById(rootView, id);
      if (microphoneButton == null) {
        break missingId;
      }

      id = R.id.securityText;
      LinearLayout securityText = ViewBindings.findChildViewById(rootView, id);
      if (securityText == null) {
        break missingId;
      }

      id = R.id.soundWaveImage;
      ImageView soundWaveImage = ViewBindings.findChildViewById(rootView, id);
      if (soundWaveImage == null) {
        break missingId;
      }

      id = R.id.statusContainer;
      LinearLayout statusContainer = ViewBindings.findChildViewById(rootView, id);
      if (statusContainer == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.trialBadge;
      LinearLayout trialBadge = ViewBindings.findChildViewById(rootView, id);
      if (trialBadge == null) {
        break missingId;
      }

      id = R.id.trialBadgeText;
      TextView trialBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (trialBadgeText == null) {
        break missingId;
      }

      id = R.id.warningImage;
      ImageView warningImage = ViewBindings.findChildViewById(rootView, id);
      if (warningImage == null) {
        break missingId;
      }

      // The second cast returns the same object as main, so the first two constructor arguments
      // are identical references.
      return new FragmentQietingBinding((RelativeLayout) rootView, btnStartProtection,
          btnViewHistory, circleRingImage, globeImage, main, microphoneButton, securityText,
          soundWaveImage, statusContainer, subtitleText, titleText, trialBadge, trialBadgeText,
          warningImage);
    }
    // Maps the int id to its resource name for the exception message, naming the first absent
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
