/*
 * Gives typed, final references to the views of the fragment_toukui layout, among them a
 * TextureView and a CardView. Callers inflate through either overload, which funnels into bind, or
 * pass an existing root straight to bind. bind looks up eleven children by id and reuses the root
 * as main. It builds the binding only when all of them were found, and otherwise throws with the
 * name of the first absent id.
 */
package com.OBRENEX.YSD.PDB.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.OBRENEX.YSD.PDB.R;

public final class FragmentToukuiBinding implements ViewBinding {
  /**
   * Exposed through getRoot; bind stores the cast root here and again in main.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnCloseCamera;

  @NonNull
  public final TextView btnStartProtection;

  @NonNull
  public final TextView btnSwitchCamera;

  /**
   * The generic result of findChildViewById is assigned to this type, so a view of another class
   * under this id makes bind throw ClassCastException instead of returning a binding.
   */
  @NonNull
  public final TextureView cameraPreview;

  /**
   * Typed as the androidx CardView, so the layout must declare that class or a subclass under this
   * id for bind to succeed.
   */
  @NonNull
  public final CardView cameraPreviewCard;

  @NonNull
  public final TextView cameraStatusText;

  @NonNull
  public final ImageView globeImage;

  @NonNull
  public final LinearLayout instructionTextContainer;

  /**
   * The root view itself, cast in bind without an id lookup; main and getRoot return one object.
   */
  @NonNull
  public final RelativeLayout main;

  @NonNull
  public final LinearLayout securityText;

  @NonNull
  public final LinearLayout statusContainer;

  @NonNull
  public final TextView titleText;

  private FragmentToukuiBinding(@NonNull RelativeLayout rootView, @NonNull TextView btnCloseCamera,
      @NonNull TextView btnStartProtection, @NonNull TextView btnSwitchCamera,
      @NonNull TextureView cameraPreview, @NonNull CardView cameraPreviewCard,
      @NonNull TextView cameraStatusText, @NonNull ImageView globeImage,
      @NonNull LinearLayout instructionTextContainer, @NonNull RelativeLayout main,
      @NonNull LinearLayout securityText, @NonNull LinearLayout statusContainer,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.btnCloseCamera = btnCloseCamera;
    this.btnStartProtection = btnStartProtection;
    this.btnSwitchCamera = btnSwitchCamera;
    this.cameraPreview = cameraPreview;
    this.cameraPreviewCard = cameraPreviewCard;
    this.cameraStatusText = cameraStatusText;
    this.globeImage = globeImage;
    this.instructionTextContainer = instructionTextContainer;
    this.main = main;
    this.securityText = securityText;
    this.statusContainer = statusContainer;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentToukuiBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent, so layout parameters on the XML root are ignored and
    // the caller must place the returned root in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentToukuiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the returned view is the layout root and not
    // parent; parent, when given, only shapes the root's layout parameters.
    View root = inflater.inflate(R.layout.fragment_toukui, parent, false);
    // Manual attach; a null parent with attachToParent true fails here with NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentToukuiBinding bind(@NonNull View rootView) {
    // Children are looked up in order; the first missing one leaves the block with its id.
    int id;
    missingId: {
      // btnCloseCamera is checked first, so it is the id reported when several children are
      // absent.
      id = R.id.btnCloseCamera;
      TextView btnCloseCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseCamera == null) {
        break missingId;
      }

      id = R.id.btnStartProtection;
      TextView btnStartProtection = ViewBindings.findChildViewById(rootView, id);
      if (btnStartProtection == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      TextView btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.cameraPreview;
      TextureView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.cameraPreviewCard;
      CardView cameraPreviewCard = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreviewCard == null) {
        break missingId;
      }

      id = R.id.cameraStatusText;
      TextView cameraStatusText = ViewBindings.findChildViewById(rootView, id);
      if (cameraStatusText == null) {
        break missingId;
      }

      id = R.id.globeImage;
      ImageView globeImage = ViewBindings.findChildViewById(rootView, id);
      if (globeImage == null) {
        break missingId;
      }

      id = R.id.instructionTextContainer;
      LinearLayout instructionTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (instructionTextContainer == null) {
        break missingId;
      }

      // If the root is not a RelativeLayout, this cast throws ClassCastException after the first
      // eight lookups have passed but before securityText is checked.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.securityText;
      LinearLayout securityText = ViewBindings.findChildViewById(rootView, id);
      if (securityText == null) {
        break missingId;
      }

      id = R.id.statusContainer;
      LinearLayout statusContainer = ViewBindings.findChildViewById(rootView, id);
      if (statusContainer == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Only reached when every lookup found its view, so none of the constructor arguments is
      // null.
      return new FragmentToukuiBinding((RelativeLayout) rootView, btnCloseCamera,
          btnStartProtection, btnSwitchCamera, cameraPreview, cameraPreviewCard, cameraStatusText,
          globeImage, instructionTextContainer, main, securityText, statusContainer, titleText);
    }
    // Resolves the id left by the failed lookup into a name such as package:id/cameraPreview, so
    // the exception message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
