/*
 * Inflates the floating overlay layout and exposes its exit and settings buttons, mic button,
 * pulse ring, transcript card and log text as fields. Both inflate overloads call bind, which
 * finds every view by id inside the given root and builds the binding only when all six are
 * present. A missing view ends in a NullPointerException whose message names its id.
 */
package com.bririnix.car.assistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bririnix.car.assistant.R;

public final class OverlayFloatingBinding implements ViewBinding {
  /**
   * The same view bind received, narrowed to LinearLayout and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnExit;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final FloatingActionButton fabMic;

  @NonNull
  public final View pulseRing;

  /**
   * Typed as MaterialCardView, so card-specific methods are usable on the transcript panel without
   * a cast.
   */
  @NonNull
  public final MaterialCardView transcriptPanel;

  @NonNull
  public final TextView tvLog;

  private OverlayFloatingBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnExit,
      @NonNull ImageButton btnSettings, @NonNull FloatingActionButton fabMic,
      @NonNull View pulseRing, @NonNull MaterialCardView transcriptPanel, @NonNull TextView tvLog) {
    this.rootView = rootView;
    this.btnExit = btnExit;
    this.btnSettings = btnSettings;
    this.fabMic = fabMic;
    this.pulseRing = pulseRing;
    this.transcriptPanel = transcriptPanel;
    this.tvLog = tvLog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayFloatingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root has no parent layout params and is not attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayFloatingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the root's layout params; attaching is done next with
    // addView so bind works on the root view rather than the parent.
    View root = inflater.inflate(R.layout.overlay_floating, parent, false);
    if (attachToParent) {
      // Calls addView on parent directly, so attachToParent set to true with a null parent throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayFloatingBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Lookups proceed in order; the first null one breaks out with id still set, and the return
    // below is skipped.
    missingId: {
      id = R.id.btnExit;
      ImageButton btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      // The btnSettings id is looked up only within this root, so a view with the same id in
      // another layout is never matched here.
      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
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

      id = R.id.transcriptPanel;
      MaterialCardView transcriptPanel = ViewBindings.findChildViewById(rootView, id);
      if (transcriptPanel == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      // Throws ClassCastException if the root handed to bind is not a LinearLayout.
      return new OverlayFloatingBinding((LinearLayout) rootView, btnExit, btnSettings, fabMic,
          pulseRing, transcriptPanel, tvLog);
    }
    // For example, with no transcript card present, id still holds R.id.transcriptPanel and the
    // message ends in id/transcriptPanel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
