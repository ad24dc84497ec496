/*
 * Binds the app bar subtree in one call. It finds the content and splash-screen roots under the
 * given view and binds each through its own binding class, which yields the whole nested tree. The
 * content lookup runs first, then the splash screen, and the first absent id is named in a
 * NullPointerException.
 */
package io.fortunes.fortunes.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.jetbrains.annotations.NotNull;

import io.fortunes.fortunes.R;

/**
 * App bar layout: the page's content and the splash screen over it.
 */
@SuppressWarnings("AndroidJdkLibsChecker")
public final class AppBarMainBinding implements ViewBinding {
  @NotNull
  private final FrameLayout rootView;

  @NotNull
  public final ContentMainBinding contentMain;

  @NotNull
  public final SplashScreenBinding splashScreen;

  private AppBarMainBinding(@NotNull FrameLayout rootView, @NotNull ContentMainBinding contentMain,
      @NotNull SplashScreenBinding splashScreen) {
    this.rootView = rootView;
    this.contentMain = contentMain;
    this.splashScreen = splashScreen;
  }

  @Override
  @NotNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NotNull
  public static AppBarMainBinding bind(@NotNull View rootView) {
    int id;
    // A break leaves id naming the first view that was not found.
    missingId: {
      id = R.id.content_main;
      View contentMainRoot = ViewBindings.findChildViewById(rootView, id);
      if (contentMainRoot == null) {
        break missingId;
      }
      // This nested bind can throw for a view missing inside the content layout before the splash
      // screen is looked up.
      ContentMainBinding contentMain = ContentMainBinding.bind(contentMainRoot);

      id = R.id.splash_screen;
      View splashScreenRoot = ViewBindings.findChildViewById(rootView, id);
      if (splashScreenRoot == null) {
        break missingId;
      }
      SplashScreenBinding splashScreen = SplashScreenBinding.bind(splashScreenRoot);

      // The root must be a FrameLayout; any other type fails the cast.
      return new AppBarMainBinding((FrameLayout) rootView, contentMain, splashScreen);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
