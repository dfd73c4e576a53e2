/*
 * Inflates the main activity layout and holds direct references to seven of its views (settings
 * button, camera preview, mic button, pulse ring, log scroller, log text and status text) so
 * callers skip repeated id lookups. Both inflate overloads funnel into bind, which looks each view
 * up by id and passes them all to the private constructor, so every public field is non-null once
 * an instance exists. When any view is absent, bind throws instead of returning a partial binding.
 */
package com.bririnix.car.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bririnix.car.assistant.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Holds the same object bind received, narrowed to ConstraintLayout; getRoot hands it back for
   * setContentView or similar use.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final PreviewView cameraPreview;

  @NonNull
  public final FloatingActionButton fabMic;

  /**
   * Typed as plain View, so callers get only View methods here unless they cast.
   */
  @NonNull
  public final View pulseRing;

  @NonNull
  public final ScrollView scrollLog;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvStatus;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnSettings,
      @NonNull PreviewView cameraPreview, @NonNull FloatingActionButton fabMic,
      @NonNull View pulseRing, @NonNull ScrollView scrollLog, @NonNull TextView tvLog,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.cameraPreview = cameraPreview;
    this.fabMic = fabMic;
    this.pulseRing = pulseRing;
    this.scrollLog = scrollLog;
    this.tvLog = tvLog;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no parent-derived layout params and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params resolve against it; attaching is done
    // separately because inflate with attach set to true returns the parent, and bind needs the
    // layout's own root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Any failed lookup breaks out of this block with id still set, skipping the return. Lookups
    // run in field order, so if several views are missing only the first in this order is
    // reported.
    missingId: {
      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.cameraPreview;
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.fabMic;
      FloatingActionButton fabMic = ViewBindings.findChildViewById(rootView, id);
      if (fabMic == null) {
        break missingId;
      }

      id = R.id.pulseRing;
      View pulseRing = ViewBindings.findChildViewById(rootView, id);
      if (pulseRing == null) {
        break missingId;
      }

      id = R.id.scrollLog;
      ScrollView scrollLog = ViewBindings.findChildViewById(rootView, id);
      if (scrollLog == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed to bind is not a ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnSettings, cameraPreview,
          fabMic, pulseRing, scrollLog, tvLog, tvStatus);
    }
    // For example, if tvLog is missing, id still holds R.id.tvLog, and the message reads "Missing
    // required view with ID: " followed by a name of the form package:id/tvLog.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
