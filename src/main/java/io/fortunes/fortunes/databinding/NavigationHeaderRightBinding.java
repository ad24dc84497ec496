/*
 * Right-drawer counterpart of the left header binding: the root view is the label, so binding is
 * only a null check and a cast.
 */
package io.fortunes.fortunes.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import org.jetbrains.annotations.NotNull;

/**
 * Header of the right drawer; its only view is the root label.
 */
@SuppressWarnings("AndroidJdkLibsChecker")
public final class NavigationHeaderRightBinding implements ViewBinding {
  @NotNull
  private final TextView rootView;

  @NotNull
  public final TextView navRightHeaderLabel;

  private NavigationHeaderRightBinding(@NotNull TextView rootView,
      @NotNull TextView navRightHeaderLabel) {
    this.rootView = rootView;
    this.navRightHeaderLabel = navRightHeaderLabel;
  }

  @Override
  @NotNull
  public TextView getRoot() {
    return rootView;
  }

  @NotNull
  public static NavigationHeaderRightBinding bind(@NotNull View rootView) {
    // A null root would pass the cast unchecked, so it is rejected here by name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // navRightHeaderLabel and rootView are one object; the cast throws if the layout root is not a
    // TextView.
    TextView navRightHeaderLabel = (TextView) rootView;
    return new NavigationHeaderRightBinding((TextView) rootView, navRightHeaderLabel);
  }
}
