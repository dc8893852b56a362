/*
 * Gives typed, final references to the views of the fragment_tongxin layout, so callers reach its
 * children without repeated lookups. Both inflate overloads end in bind, and bind can also be
 * handed a root that was inflated elsewhere. bind resolves eleven children by id and reuses the
 * root itself as main. It calls the private constructor only after that, so no binding exists
 * unless every child was found, and each binding stays tied to the one view tree it was built
 * from.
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

public final class FragmentTongxinBinding implements ViewBinding {
  /**
   * Same object as main; getRoot returns it typed as RelativeLayout because bind casts the root to
   * that class.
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
   * Not a looked-up child: bind casts the root into this field, so main and getRoot refer to one
   * view.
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
  public final ImageView warningImage;

  private FragmentTongxinBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView btnStartProtection, @NonNull TextView btnViewHistory,
      @NonNull ImageView circleRingImage, @NonNull ImageView globeImage,
      @NonNull RelativeLayout main, @NonNull ImageView microphoneButton,
      @NonNull LinearLayout securityText, @NonNull ImageView soundWaveImage,
      @NonNull LinearLayout statusContainer, @NonNull TextView subtitleText,
      @NonNull TextView titleText, @NonNull ImageView warningImage) {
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
    this.warningImage = warningImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTongxinBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attaching, so the layout parameters written on the XML root are ignored
    // and the caller must add the returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTongxinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout root and not parent,
    // which is what bind needs to search and cast; parent, when given, only supplies the root's
    // layout parameters.
    View root = inflater.inflate(R.layout.fragment_tongxin, parent, false);
    // Attaching is done by hand after inflation; with attachToParent true and a null parent,
    // addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTongxinBinding bind(@NonNull View rootView) {
    // Children are looked up in order; the first missing one leaves the block with its id.
    int id;
    missingId: {
      // findChildViewById searches the root's descendants and yields null when no view carries the
      // id; id keeps the value being tried so the code after the block can report it.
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

      // The root needs no lookup; if the layout's root is not a RelativeLayout this cast throws
      // ClassCastException before microphoneButton and the later children are checked.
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

      id = R.id.warningImage;
      ImageView warningImage = ViewBindings.findChildViewById(rootView, id);
      if (warningImage == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned views, matching the @NonNull fields.
      return new FragmentTongxinBinding((RelativeLayout) rootView, btnStartProtection,
          btnViewHistory, circleRingImage, globeImage, main, microphoneButton, securityText,
          soundWaveImage, statusContainer, subtitleText, titleText, warningImage);
    }
    // Converts the numeric id into its full resource name, such as package:id/titleText, for the
    // message; if titleText and warningImage were both absent, only titleText would be named
    // because its check comes first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
