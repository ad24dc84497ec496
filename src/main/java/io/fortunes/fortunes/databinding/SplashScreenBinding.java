/*
 * Binds the splash layout by looking up one TextView under a FrameLayout root; the binding exists
 * only if that view is present.
 */
package io.fortunes.fortunes.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.jetbrains.annotations.NotNull;

import io.fortunes.fortunes.R;

/**
 * Splash screen layout, shown until the web app's first page finishes.
 */
@SuppressWarnings("AndroidJdkLibsChecker")
public final class SplashScreenBinding implements ViewBinding {
  @NotNull
  private final FrameLayout rootView;

  @NotNull
  public final TextView splashscreen;

  private SplashScreenBinding(@NotNull FrameLayout rootView, @NotNull TextView splashscreen) {
    this.rootView = rootView;
    this.splashscreen = splashscreen;
  }

  @Override
  @NotNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With a single lookup the labelled block has one exit. Either the TextView is found and the
   * binding returned, or the splashscreen id is named in the thrown message.
   */
  @NotNull
  public static SplashScreenBinding bind(@NotNull View rootView) {
    int id;
    // A break leaves id naming the first view that was not found.
    missingId: {
      id = R.id.splashscreen;
      TextView splashscreen = ViewBindings.findChildViewById(rootView, id);
      if (splashscreen == null) {
        break missingId;
      }

      // Here the root and the label are distinct views, unlike the header bindings, where the root
      // is the label.
      return new SplashScreenBinding((FrameLayout) rootView, splashscreen);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
