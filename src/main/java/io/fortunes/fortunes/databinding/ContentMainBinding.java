/*
 * Binds the main content layout by finding six required child views under its root: bottom
 * navigation, error group, close button, subGroup, swipe refresh and web view, in that order. Each
 * lookup sets id before searching, so a null result leaves the labelled block and the shared tail
 * reports that id. All six are plain views, so unlike the parent bindings this one creates no
 * nested binding.
 */
package io.fortunes.fortunes.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.jetbrains.annotations.NotNull;

import io.fortunes.fortunes.R;

/**
 * Content layout: the web app, its popup and error screens and the bottom menu.
 */
@SuppressWarnings("AndroidJdkLibsChecker")
public final class ContentMainBinding implements ViewBinding {
  @NotNull
  private final FrameLayout rootView;

  @NotNull
  public final BottomNavigationView bottomNavigation;

  @NotNull
  public final LinearLayout errorGroup;

  @NotNull
  public final Button subCloseBtn;

  @NotNull
  public final LinearLayout subGroup;

  @NotNull
  public final SwipeRefreshLayout swiperefresh;

  @NotNull
  public final WebView webview;

  private ContentMainBinding(@NotNull FrameLayout rootView,
      @NotNull BottomNavigationView bottomNavigation, @NotNull LinearLayout errorGroup,
      @NotNull Button subCloseBtn, @NotNull LinearLayout subGroup,
      @NotNull SwipeRefreshLayout swiperefresh, @NotNull WebView webview) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.errorGroup = errorGroup;
    this.subCloseBtn = subCloseBtn;
    this.subGroup = subGroup;
    this.swiperefresh = swiperefresh;
    this.webview = webview;
  }

  @Override
  @NotNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Returns only when all six views exist; a partly built layout never yields a binding.
   */
  @NotNull
  public static ContentMainBinding bind(@NotNull View rootView) {
    int id;
    // A break leaves id naming the first view that was not found.
    missingId: {
      // The check order decides which id gets reported when several are absent. For example, with
      // both error_group and webview missing, the message names error_group.
      id = R.id.bottom_navigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.error_group;
      LinearLayout errorGroup = ViewBindings.findChildViewById(rootView, id);
      if (errorGroup == null) {
        break missingId;
      }

      id = R.id.sub_close_btn;
      Button subCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (subCloseBtn == null) {
        break missingId;
      }

      id = R.id.sub_group;
      LinearLayout subGroup = ViewBindings.findChildViewById(rootView, id);
      if (subGroup == null) {
        break missingId;
      }

      id = R.id.swiperefresh;
      SwipeRefreshLayout swiperefresh = ViewBindings.findChildViewById(rootView, id);
      if (swiperefresh == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout. The fields keep the exact view
      // subtypes found, such as the WebView itself.
      return new ContentMainBinding((FrameLayout) rootView, bottomNavigation, errorGroup,
          subCloseBtn, subGroup, swiperefresh, webview);
    }
    // Reached only by a break; getResourceName turns the int id into its package:id/name form for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
