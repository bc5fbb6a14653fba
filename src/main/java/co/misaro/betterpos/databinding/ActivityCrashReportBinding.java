/*
 * Wraps the crash-report screen's layout: inflate builds the view tree from
 * R.layout.activity_crash_report and passes its root to bind. bind looks up the close, copy and
 * share buttons and the report text by id, then hands them to the private constructor, which
 * stores them as final fields. Callers reach the tree through getRoot and the children through the
 * public fields. A built instance therefore holds four non-null children, because bind throws
 * instead of returning when any lookup fails.
 */
package co.misaro.betterpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.misaro.betterpos.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityCrashReportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton closeCrashButton;

  @NonNull
  public final MaterialButton copyCrashButton;

  @NonNull
  public final TextView crashReportText;

  @NonNull
  public final MaterialButton shareCrashButton;

  private ActivityCrashReportBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton closeCrashButton, @NonNull MaterialButton copyCrashButton,
      @NonNull TextView crashReportText, @NonNull MaterialButton shareCrashButton) {
    this.rootView = rootView;
    this.closeCrashButton = closeCrashButton;
    this.copyCrashButton = copyCrashButton;
    this.crashReportText = crashReportText;
    this.shareCrashButton = shareCrashButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCrashReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCrashReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false so the inflater returns the new root rather than the
    // parent, which is the view bind needs; the parent still supplies layout params, and attaching
    // is done by hand below.
    View root = inflater.inflate(R.layout.activity_crash_report, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, otherwise this call throws
      // NullPointerException before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCrashReportBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.closeCrashButton;
      MaterialButton closeCrashButton = ViewBindings.findChildViewById(rootView, id);
      if (closeCrashButton == null) {
        break missingId;
      }

      id = R.id.copyCrashButton;
      MaterialButton copyCrashButton = ViewBindings.findChildViewById(rootView, id);
      if (copyCrashButton == null) {
        break missingId;
      }

      id = R.id.crashReportText;
      TextView crashReportText = ViewBindings.findChildViewById(rootView, id);
      if (crashReportText == null) {
        break missingId;
      }

      id = R.id.shareCrashButton;
      MaterialButton shareCrashButton = ViewBindings.findChildViewById(rootView, id);
      if (shareCrashButton == null) {
        break missingId;
      }

      // The cast requires the layout's top-level element to be a LinearLayout; any other root
      // class throws ClassCastException here.
      return new ActivityCrashReportBinding((LinearLayout) rootView, closeCrashButton,
          copyCrashButton, crashReportText, shareCrashButton);
    }
    // Reached only when a lookup returned null, with id still holding that view's id. Later views
    // are never checked, so only the first gap is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
