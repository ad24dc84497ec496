/*
 * Binds a layout whose root is itself the header label, so no child lookup is needed and there is
 * no missing-view case.
 */
package io.fortunes.fortunes.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import org.jetbrains.annotations.NotNull;

/**
 * Header of the left drawer; its only view is the root label.
 */
@SuppressWarnings("AndroidJdkLibsChecker")
public final class NavigationHeaderBinding implements ViewBinding {
  @NotNull
  private final TextView rootView;

  @NotNull
  public final TextView navLeftHeaderLabel;

  private NavigationHeaderBinding(@NotNull TextView rootView,
      @NotNull TextView navLeftHeaderLabel) {
    this.rootView = rootView;
    this.navLeftHeaderLabel = navLeftHeaderLabel;
  }

  @Override
  @NotNull
  public TextView getRoot() {
    return rootView;
  }

  @NotNull
  public static NavigationHeaderBinding bind(@NotNull View rootView) {
    // Casting null would succeed without error, so this check is what turns a null root into a
    // failure, with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both fields end up holding the same TextView; a root of any other type throws
    // ClassCastException.
    TextView navLeftHeaderLabel = (TextView) rootView;
    return new NavigationHeaderBinding((TextView) rootView, navLeftHeaderLabel);
  }
}
