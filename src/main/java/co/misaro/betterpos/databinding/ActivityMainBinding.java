/*
 * Binds the main screen's layout, R.layout.activity_main, to sixteen typed child-view fields plus
 * a FrameLayout root. Control runs from inflate to bind to the private constructor: inflate builds
 * the tree, bind finds each child by id in a fixed order, and the constructor only stores the
 * results. The error and sync overlays, the sync-status button and dot, the update pill and the
 * WebView are all reached through these public final fields, which never change after
 * construction. A layout that lacks any of the sixteen ids makes bind throw instead of returning a
 * partly filled object.
 */
package co.misaro.betterpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.misaro.betterpos.R;

/**
 * A view binding class for the layout "res/layout/activity_main.xml".
 */
@SuppressWarnings("unused")
public final class ActivityMainBinding implements ViewBinding {
  /**
   * View type(s): {@link android.widget.FrameLayout}.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * View type(s): {@link android.widget.TextView}.
   */
  @NonNull
  public final TextView connectionErrorMessage;

  /**
   * View type(s): {@link android.widget.LinearLayout}.
   */
  @NonNull
  public final LinearLayout connectionErrorOverlay;

  /**
   * View type(s): {@link android.widget.TextView}.
   */
  @NonNull
  public final TextView connectionErrorTitle;

  /**
   * View type(s): {@link android.widget.Button}.
   */
  @NonNull
  public final Button connectionRetryButton;

  /**
   * View type(s): {@link android.widget.Button}.
   */
  @NonNull
  public final Button initialSyncContinue;

  /**
   * View type(s): {@link android.widget.TextView}.
   */
  @NonNull
  public final TextView initialSyncCounts;

  /**
   * View type(s): {@link android.widget.TextView}.
   */
  @NonNull
  public final TextView initialSyncMessage;

  /**
   * View type(s): {@link android.widget.LinearLayout}.
   */
  @NonNull
  public final LinearLayout initialSyncOverlay;

  /**
   * View type(s): {@link android.widget.ProgressBar}.
   */
  @NonNull
  public final ProgressBar initialSyncProgress;

  /**
   * View type(s): {@link android.widget.Button}.
   */
  @NonNull
  public final Button initialSyncRetry;

  /**
   * View type(s): {@link android.widget.TextView}.
   */
  @NonNull
  public final TextView initialSyncTitle;

  /**
   * View type(s): {@link android.widget.FrameLayout}.
   */
  @NonNull
  public final FrameLayout syncStatusButton;

  /**
   * View type(s): {@link android.view.View}.
   */
  @NonNull
  public final View syncStatusDot;

  /**
   * View type(s): {@link android.widget.LinearLayout}.
   */
  @NonNull
  public final LinearLayout updateAvailablePill;

  /**
   * View type(s): {@link android.widget.TextView}.
   */
  @NonNull
  public final TextView updateAvailableText;

  /**
   * View type(s): {@link android.webkit.WebView}.
   */
  @NonNull
  public final WebView webView;

  /**
   * Private, so instances come only from bind, which passes every argument only after its lookup
   * returned non-null; the parameter order follows the same alphabetical order bind uses for its
   * lookups.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull TextView connectionErrorMessage, @NonNull LinearLayout connectionErrorOverlay,
      @NonNull TextView connectionErrorTitle, @NonNull Button connectionRetryButton,
      @NonNull Button initialSyncContinue, @NonNull TextView initialSyncCounts,
      @NonNull TextView initialSyncMessage, @NonNull LinearLayout initialSyncOverlay,
      @NonNull ProgressBar initialSyncProgress, @NonNull Button initialSyncRetry,
      @NonNull TextView initialSyncTitle, @NonNull FrameLayout syncStatusButton,
      @NonNull View syncStatusDot, @NonNull LinearLayout updateAvailablePill,
      @NonNull TextView updateAvailableText, @NonNull WebView webView) {
    this.rootView = rootView;
    this.connectionErrorMessage = connectionErrorMessage;
    this.connectionErrorOverlay = connectionErrorOverlay;
    this.connectionErrorTitle = connectionErrorTitle;
    this.connectionRetryButton = connectionRetryButton;
    this.initialSyncContinue = initialSyncContinue;
    this.initialSyncCounts = initialSyncCounts;
    this.initialSyncMessage = initialSyncMessage;
    this.initialSyncOverlay = initialSyncOverlay;
    this.initialSyncProgress = initialSyncProgress;
    this.initialSyncRetry = initialSyncRetry;
    this.initialSyncTitle = initialSyncTitle;
    this.syncStatusButton = syncStatusButton;
    this.syncStatusDot = syncStatusDot;
    this.updateAvailablePill = updateAvailablePill;
    this.updateAvailableText = updateAvailableText;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout that bind received, narrowing ViewBinding's View return type so
    // callers need no cast.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so the root's
    // layout_ attributes from XML are not applied until it is placed somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent stays false here because attaching through the inflater would make it return
    // the parent, and bind must receive the inflated root; the parent, when given, still supplies
    // layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException here, before any
      // lookup runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.connectionErrorMessage;
      // findChildViewById is generic, so this assignment casts to TextView; a view that carries
      // this id but has another class throws ClassCastException instead of reaching the null
      // check.
      TextView connectionErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (connectionErrorMessage == null) {
        break missingId;
      }

      id = R.id.connectionErrorOverlay;
      LinearLayout connectionErrorOverlay = ViewBindings.findChildViewById(rootView, id);
      if (connectionErrorOverlay == null) {
        break missingId;
      }

      id = R.id.connectionErrorTitle;
      TextView connectionErrorTitle = ViewBindings.findChildViewById(rootView, id);
      if (connectionErrorTitle == null) {
        break missingId;
      }

      id = R.id.connectionRetryButton;
      Button connectionRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (connectionRetryButton == null) {
        break missingId;
      }

      id = R.id.initialSyncContinue;
      Button initialSyncContinue = ViewBindings.findChildViewById(rootView, id);
      if (initialSyncContinue == null) {
        break missingId;
      }

      id = R.id.initialSyncCounts;
      TextView initialSyncCounts = ViewBindings.findChildViewById(rootView, id);
      if (initialSyncCounts == null) {
        break missingId;
      }

      id = R.id.initialSyncMessage;
      TextView initialSyncMessage = ViewBindings.findChildViewById(rootView, id);
      if (initialSyncMessage == null) {
        break missingId;
      }

      id = R.id.initialSyncOverlay;
      LinearLayout initialSyncOverlay = ViewBindings.findChildViewById(rootView, id);
      if (initialSyncOverlay == null) {
        break missingId;
      }

      id = R.id.initialSyncProgress;
      ProgressBar initialSyncProgress = ViewBindings.findChildViewById(rootView, id);
      if (initialSyncProgress == null) {
        break missingId;
      }

      id = R.id.initialSyncRetry;
      Button initialSyncRetry = ViewBindings.findChildViewById(rootView, id);
      if (initialSyncRetry == null) {
        break missingId;
      }

      id = R.id.initialSyncTitle;
      TextView initialSyncTitle = ViewBindings.findChildViewById(rootView, id);
      if (initialSyncTitle == null) {
        break missingId;
      }

      id = R.id.syncStatusButton;
      FrameLayout syncStatusButton = ViewBindings.findChildViewById(rootView, id);
      if (syncStatusButton == null) {
        break missingId;
      }

      id = R.id.syncStatusDot;
      // Declared as plain View, so any view class under this id is accepted; only its absence
      // fails the binding.
      View syncStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (syncStatusDot == null) {
        break missingId;
      }

      id = R.id.updateAvailablePill;
      LinearLayout updateAvailablePill = ViewBindings.findChildViewById(rootView, id);
      if (updateAvailablePill == null) {
        break missingId;
      }

      id = R.id.updateAvailableText;
      TextView updateAvailableText = ViewBindings.findChildViewById(rootView, id);
      if (updateAvailableText == null) {
        break missingId;
      }

      id = R.id.webView;
      // Lookups stop at the first null, so if both syncStatusDot and webView were absent, the
      // exception would name only syncStatusDot.
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeed; the cast requires the layout's top-level
      // element to be a FrameLayout, otherwise ClassCastException is thrown.
      return new ActivityMainBinding((FrameLayout) rootView, connectionErrorMessage,
          connectionErrorOverlay, connectionErrorTitle, connectionRetryButton, initialSyncContinue,
          initialSyncCounts, initialSyncMessage, initialSyncOverlay, initialSyncProgress,
          initialSyncRetry, initialSyncTitle, syncStatusButton, syncStatusDot, updateAvailablePill,
          updateAvailableText, webView);
    }
    // Breaking out of missingId leaves id set to the failed lookup's constant; getResourceName
    // turns it into a package:type/entry string for the message, and the exception propagates to
    // whoever called bind or inflate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
