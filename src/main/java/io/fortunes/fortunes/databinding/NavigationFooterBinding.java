/*
 * Binds the drawer footer by finding six required views under its root, in alphabetical id order:
 * five image views and one button. No view is bound recursively. A missing id stops the search at
 * once and is reported by its resource name in a NullPointerException, so the binding is either
 * complete or never made.
 */
package io.fortunes.fortunes.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.jetbrains.annotations.NotNull;

import io.fortunes.fortunes.R;

/**
 * Footer of the left drawer: logout and the links to the website and social pages.
 */
@SuppressWarnings("AndroidJdkLibsChecker")
public final class NavigationFooterBinding implements ViewBinding {
  @NotNull
  private final LinearLayout rootView;

  @NotNull
  public final ImageView discordImage;

  @NotNull
  public final ImageView facebookImage;

  @NotNull
  public final ImageView instagramImage;

  /**
   * The only Button among the footer's views; the rest are ImageViews.
   */
  @NotNull
  public final Button logoutButton;

  @NotNull
  public final ImageView twitterImage;

  @NotNull
  public final ImageView websiteImage;

  private NavigationFooterBinding(@NotNull LinearLayout rootView, @NotNull ImageView discordImage,
      @NotNull ImageView facebookImage, @NotNull ImageView instagramImage,
      @NotNull Button logoutButton, @NotNull ImageView twitterImage,
      @NotNull ImageView websiteImage) {
    this.rootView = rootView;
    this.discordImage = discordImage;
    this.facebookImage = facebookImage;
    this.instagramImage = instagramImage;
    this.logoutButton = logoutButton;
    this.twitterImage = twitterImage;
    this.websiteImage = websiteImage;
  }

  @Override
  @NotNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The LinearLayout cast at the end means a root of another type throws ClassCastException, but
   * only after every child has been found.
   */
  @NotNull
  public static NavigationFooterBinding bind(@NotNull View rootView) {
    int id;
    // A break leaves id naming the first view that was not found.
    missingId: {
      id = R.id.discord_image;
      ImageView discordImage = ViewBindings.findChildViewById(rootView, id);
      if (discordImage == null) {
        break missingId;
      }

      id = R.id.facebook_image;
      ImageView facebookImage = ViewBindings.findChildViewById(rootView, id);
      if (facebookImage == null) {
        break missingId;
      }

      id = R.id.instagram_image;
      ImageView instagramImage = ViewBindings.findChildViewById(rootView, id);
      if (instagramImage == null) {
        break missingId;
      }

      // findChildViewById is generic, so the declared Button type decides the cast. A view of
      // another class under this id would fail with ClassCastException, not with the missing-view
      // message.
      id = R.id.logout_button;
      Button logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.twitter_image;
      ImageView twitterImage = ViewBindings.findChildViewById(rootView, id);
      if (twitterImage == null) {
        break missingId;
      }

      id = R.id.website_image;
      ImageView websiteImage = ViewBindings.findChildViewById(rootView, id);
      if (websiteImage == null) {
        break missingId;
      }

      return new NavigationFooterBinding((LinearLayout) rootView, discordImage, facebookImage,
          instagramImage, logoutButton, twitterImage, websiteImage);
    }
    // For example, a footer layout without website_image passes five lookups, breaks on the sixth
    // and throws with that id's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
