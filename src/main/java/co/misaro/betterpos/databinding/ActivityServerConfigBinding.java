/*
 * Binds the server-configuration layout, R.layout.activity_server_config, to seven typed fields: a
 * connect button, error, title and version texts, a logo image, a progress bar and a URL input
 * field. inflate creates the tree and hands its root to bind, which resolves each id in turn and,
 * only when all seven exist, calls the private constructor to store them. getRoot exposes the
 * LinearLayout root. The fields are final, so one instance stays tied to the one tree it was bound
 * to.
 */
package co.misaro.betterpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.misaro.betterpos.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityServerConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton connectButton;

  @NonNull
  public final TextView errorTextView;

  @NonNull
  public final ImageView logoImageView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextInputEditText serverUrlEditText;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TextView versionTextView;

  private ActivityServerConfigBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton connectButton, @NonNull TextView errorTextView,
      @NonNull ImageView logoImageView, @NonNull ProgressBar progressBar,
      @NonNull TextInputEditText serverUrlEditText, @NonNull TextView titleTextView,
      @NonNull TextView versionTextView) {
    this.rootView = rootView;
    this.connectButton = connectButton;
    this.errorTextView = errorTextView;
    this.logoImageView = logoImageView;
    this.progressBar = progressBar;
    this.serverUrlEditText = serverUrlEditText;
    this.titleTextView = titleTextView;
    this.versionTextView = versionTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServerConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so that it returns the new root, not the parent, since
    // bind must search from the root; attaching happens afterwards through addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_server_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerConfigBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.connectButton;
      MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.errorTextView;
      TextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.logoImageView;
      ImageView logoImageView = ViewBindings.findChildViewById(rootView, id);
      if (logoImageView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.serverUrlEditText;
      // TextInputEditText is a subclass of EditText, and the typed assignment means a plain
      // EditText under this id fails with ClassCastException rather than with the missing-view
      // exception.
      TextInputEditText serverUrlEditText = ViewBindings.findChildViewById(rootView, id);
      if (serverUrlEditText == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.versionTextView;
      TextView versionTextView = ViewBindings.findChildViewById(rootView, id);
      if (versionTextView == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the cast requires the layout's top-level
      // element to be a LinearLayout.
      return new ActivityServerConfigBinding((LinearLayout) rootView, connectButton, errorTextView,
          logoImageView, progressBar, serverUrlEditText, titleTextView, versionTextView);
    }
    // id holds the constant of the first lookup that returned null, so the message names exactly
    // one view even if several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
