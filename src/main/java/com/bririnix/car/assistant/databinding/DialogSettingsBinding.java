/*
 * Inflates the settings dialog layout and keeps typed references to its input views: an access-key
 * text field, front and rear camera spinners, three switches and a location status label. The
 * inflate overloads always end in bind, which resolves each id within the given root and only then
 * builds an instance, so a binding never exists with a null field. Reading or writing the settings
 * these views show is left to the caller; this class only locates the views. A layout lacking any
 * of the seven ids makes bind throw, with the missing id named in the message.
 */
package com.bririnix.car.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bririnix.car.assistant.R;

public final class DialogSettingsBinding implements ViewBinding {
  /**
   * Holds the root exactly as given to bind, narrowed to LinearLayout, which getRoot returns.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etAccessKey;

  @NonNull
  public final Spinner spinnerFrontCamera;

  @NonNull
  public final Spinner spinnerRearCamera;

  /**
   * The three switches share one type, so they differ only by the id each was found under in bind.
   */
  @NonNull
  public final SwitchMaterial switchAutoStart;

  @NonNull
  public final SwitchMaterial switchBackendStt;

  @NonNull
  public final SwitchMaterial switchElevenLabs;

  @NonNull
  public final TextView tvLocationStatus;

  private DialogSettingsBinding(@NonNull LinearLayout rootView, @NonNull EditText etAccessKey,
      @NonNull Spinner spinnerFrontCamera, @NonNull Spinner spinnerRearCamera,
      @NonNull SwitchMaterial switchAutoStart, @NonNull SwitchMaterial switchBackendStt,
      @NonNull SwitchMaterial switchElevenLabs, @NonNull TextView tvLocationStatus) {
    this.rootView = rootView;
    this.etAccessKey = etAccessKey;
    this.spinnerFrontCamera = spinnerFrontCamera;
    this.spinnerRearCamera = spinnerRearCamera;
    this.switchAutoStart = switchAutoStart;
    this.switchBackendStt = switchBackendStt;
    this.switchElevenLabs = switchElevenLabs;
    this.tvLocationStatus = tvLocationStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, leaving the caller to place the root, for example
    // as a dialog's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching here would make inflate return the parent; inflating unattached keeps root as the
    // layout's own top view, which bind requires.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must not be null, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The labeled block acts as a single exit for every failed lookup: each null check breaks past
    // the return, and control reaches the error code with id naming the view that failed.
    missingId: {
      id = R.id.etAccessKey;
      EditText etAccessKey = ViewBindings.findChildViewById(rootView, id);
      if (etAccessKey == null) {
        break missingId;
      }

      // Both spinners are found by separate ids, so swapping those ids in the layout would
      // silently swap which camera each field controls.
      id = R.id.spinnerFrontCamera;
      Spinner spinnerFrontCamera = ViewBindings.findChildViewById(rootView, id);
      if (spinnerFrontCamera == null) {
        break missingId;
      }

      id = R.id.spinnerRearCamera;
      Spinner spinnerRearCamera = ViewBindings.findChildViewById(rootView, id);
      if (spinnerRearCamera == null) {
        break missingId;
      }

      id = R.id.switchAutoStart;
      SwitchMaterial switchAutoStart = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoStart == null) {
        break missingId;
      }

      id = R.id.switchBackendStt;
      SwitchMaterial switchBackendStt = ViewBindings.findChildViewById(rootView, id);
      if (switchBackendStt == null) {
        break missingId;
      }

      id = R.id.switchElevenLabs;
      SwitchMaterial switchElevenLabs = ViewBindings.findChildViewById(rootView, id);
      if (switchElevenLabs == null) {
        break missingId;
      }

      id = R.id.tvLocationStatus;
      TextView tvLocationStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException when bind is handed a view that is not a LinearLayout,
      // even if every child id was found.
      return new DialogSettingsBinding((LinearLayout) rootView, etAccessKey, spinnerFrontCamera,
          spinnerRearCamera, switchAutoStart, switchBackendStt, switchElevenLabs,
          tvLocationStatus);
    }
    // getResourceName turns the numeric id into a readable package:id/name string, for example
    // ending in id/switchElevenLabs when that switch is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
