/*
 * Holds typed references to the main screen's views, found once from the inflated activity_main
 * layout. inflate builds the layout and passes its root to bind. bind looks up each required child
 * by id in a fixed order, hands the app bar and footer subtrees to their own bindings, and throws
 * on the first view that is missing. The root itself serves as both rootView and drawer, so it
 * must be a DrawerLayout.
 */
package io.fortunes.fortunes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.navigation.NavigationView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import io.fortunes.fortunes.R;

/**
 * Root binding of the main screen: the drawer, its app bar and its navigation views.
 */
@SuppressWarnings("AndroidJdkLibsChecker")
public final class ActivityMainBinding implements ViewBinding {
  @NotNull
  private final DrawerLayout rootView;

  @NotNull
  public final AppBarMainBinding appBarMain;

  /**
   * Same object as rootView: bind casts the root view instead of searching for a child.
   */
  @NotNull
  public final DrawerLayout drawer;

  @NotNull
  public final NavigationView navViewLeft;

  @NotNull
  public final NavigationView navViewRightBottom;

  @NotNull
  public final NavigationView navViewRightTop;

  @NotNull
  public final NavigationFooterBinding navigationFooter;

  private ActivityMainBinding(@NotNull DrawerLayout rootView, @NotNull AppBarMainBinding appBarMain,
      @NotNull DrawerLayout drawer, @NotNull NavigationView navViewLeft,
      @NotNull NavigationView navViewRightBottom, @NotNull NavigationView navViewRightTop,
      @NotNull NavigationFooterBinding navigationFooter) {
    this.rootView = rootView;
    this.appBarMain = appBarMain;
    this.drawer = drawer;
    this.navViewLeft = navViewLeft;
    this.navViewRightBottom = navViewRightBottom;
    this.navViewRightTop = navViewRightTop;
    this.navigationFooter = navigationFooter;
  }

  @Override
  @NotNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and attaches nothing, so the returned binding's root is detached.
   */
  @NotNull
  public static ActivityMainBinding inflate(@NotNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NotNull
  public static ActivityMainBinding inflate(@NotNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToRoot false makes inflate return the layout's own root, which bind needs,
    // instead of the parent; attaching is then done by hand.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NotNull
  public static ActivityMainBinding bind(@NotNull View rootView) {
    int id;
    // A break leaves id naming the first view that was not found.
    missingId: {
      id = R.id.app_bar_main;
      View appBarMainRoot = ViewBindings.findChildViewById(rootView, id);
      if (appBarMainRoot == null) {
        break missingId;
      }
      // Binding the app bar at this point means a view missing inside it throws from
      // AppBarMainBinding.bind before any navigation view is checked.
      AppBarMainBinding appBarMain = AppBarMainBinding.bind(appBarMainRoot);

      // A root that is not a DrawerLayout fails here with ClassCastException, not with the
      // missing-view message.
      DrawerLayout drawer = (DrawerLayout) rootView;

      id = R.id.nav_view_left;
      NavigationView navViewLeft = ViewBindings.findChildViewById(rootView, id);
      if (navViewLeft == null) {
        break missingId;
      }

      id = R.id.nav_view_right_bottom;
      NavigationView navViewRightBottom = ViewBindings.findChildViewById(rootView, id);
      if (navViewRightBottom == null) {
        break missingId;
      }

      id = R.id.nav_view_right_top;
      NavigationView navViewRightTop = ViewBindings.findChildViewById(rootView, id);
      if (navViewRightTop == null) {
        break missingId;
      }

      id = R.id.navigation_footer;
      View navigationFooterRoot = ViewBindings.findChildViewById(rootView, id);
      if (navigationFooterRoot == null) {
        break missingId;
      }
      NavigationFooterBinding navigationFooter = NavigationFooterBinding.bind(navigationFooterRoot);

      return new ActivityMainBinding((DrawerLayout) rootView, appBarMain, drawer, navViewLeft,
          navViewRightBottom, navViewRightTop, navigationFooter);
    }
    // Turns the numeric id into its resource name, in the package:id/name form, so the message
    // names the layout id, for example nav_view_left when that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
