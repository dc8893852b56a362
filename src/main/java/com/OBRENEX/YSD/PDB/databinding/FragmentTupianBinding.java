/*
 * Gives typed, final references to the views of the fragment_tupian layout, including a badge
 * container with its own text view. Either inflate overload produces the root and then hands it to
 * bind, which can also be called directly on an already inflated tree. bind checks thirteen
 * children by id in a fixed order and reuses the root as main. It returns a binding only when all
 * thirteen children are present, and otherwise throws naming the first missing id, so every public
 * field of a returned binding is a live view from that one tree.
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

public final class FragmentTupianBinding implements ViewBinding {
  /**
   * Returned by getRoot; holds the same RelativeLayout that bind also stores in main.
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
   * Filled by casting the root in bind, not by an id lookup, so it is never a distinct child view.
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

  /**
   * The badge container and trialBadgeText are two separate required lookups; a layout that drops
   * either one makes bind throw, so the badge can only be hidden through visibility while it still
   * exists in the tree.
   */
  @NonNull
  public final LinearLayout trialBadge;

  @NonNull
  public final TextView trialBadgeText;

  @NonNull
  public final ImageView warningImage;

  private FragmentTupianBinding(@NonNull RelativeLayout rootView,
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
  public static FragmentTupianBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the XML root's layout parameters are ignored and the
    // returned root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTupianBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root rather than parent; bind
    // depends on receiving that root to search it and cast it.
    View root = inflater.inflate(R.layout.fragment_tupian, parent, false);
    // The caller's attach request is honoured here instead; it requires a non-null parent, or
    // addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTupianBinding bind(@NonNull View rootView) {
    // Children are looked up in order; the first missing one leaves the block with its id.
    int id;
    missingId: {
      // Each findChildViewById call searches the root's descendants and returns null for an absent
      // id, which triggers the break with id still set.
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

      // Cast without a lookup; a root that is not a RelativeLayout throws ClassCastException here,
      // before microphoneButton and the remaining children are checked.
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

      // Reached only after all thirteen lookups succeeded, so the constructor receives no null
      // argument.
      return new FragmentTupianBinding((RelativeLayout) rootView, btnStartProtection,
          btnViewHistory, circleRingImage, globeImage, main, microphoneButton, securityText,
          soundWaveImage, statusContainer, subtitleText, titleText, trialBadge, trialBadgeText,
          warningImage);
    }
    // Turns the last tried id into a name such as package:id/trialBadgeText; with both trialBadge
    // and warningImage absent, only trialBadge is reported because it is checked earlier.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
