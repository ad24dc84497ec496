/*
 * Wraps the subscription_content layout so callers reach its close icon, subscription list,
 * divider and text views through typed fields instead of repeated lookups. Either inflate overload
 * builds the view tree and hands it to bind, which finds each child by ID and creates one
 * immutable holder; bind can also be called directly on a view inflated elsewhere. The root
 * ConstraintLayout is held twice, as rootView for getRoot and as subscriptionsContainer.
 */
package io.fortunes.fortunes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import io.fortunes.fortunes.R;

/**
 * Subscription content layout.
 */
@SuppressWarnings("AndroidJdkLibsChecker")
public final class SubscriptionContentBinding implements ViewBinding {
  @NotNull
  private final ConstraintLayout rootView;

  @NotNull
  public final View divider;

  @NotNull
  public final ImageView imageViewClose;

  @NotNull
  public final LinearLayout linearLayoutSubscriptions;

  @NotNull
  public final ConstraintLayout subscriptionsContainer;

  @NotNull
  public final TextView textView;

  @NotNull
  public final TextView textViewArtistName;

  @NotNull
  public final TextView textViewDescription;

  @NotNull
  public final TextView textViewTermOfService;

  @NotNull
  public final TextView textViewTitle;

  /**
   * Private so that instances come only from bind, which has already checked that every view
   * passed here is non-null.
   */
  private SubscriptionContentBinding(@NotNull ConstraintLayout rootView, @NotNull View divider,
      @NotNull ImageView imageViewClose, @NotNull LinearLayout linearLayoutSubscriptions,
      @NotNull ConstraintLayout subscriptionsContainer, @NotNull TextView textView,
      @NotNull TextView textViewArtistName, @NotNull TextView textViewDescription,
      @NotNull TextView textViewTermOfService, @NotNull TextView textViewTitle) {
    this.rootView = rootView;
    this.divider = divider;
    this.imageViewClose = imageViewClose;
    this.linearLayoutSubscriptions = linearLayoutSubscriptions;
    this.subscriptionsContainer = subscriptionsContainer;
    this.textView = textView;
    this.textViewArtistName = textViewArtistName;
    this.textViewDescription = textViewDescription;
    this.textViewTermOfService = textViewTermOfService;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NotNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NotNull
  public static SubscriptionContentBinding inflate(@NotNull LayoutInflater inflater) {
    // Inflates with no parent, so no parent layout params are applied and the root is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NotNull
  public static SubscriptionContentBinding inflate(@NotNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params from it; attaching is done by hand
    // below. If attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.subscription_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NotNull
  public static SubscriptionContentBinding bind(@NotNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still holding the ID just searched, so
    // the code after the block can name it; only a run where every lookup succeeds returns from
    // inside.
    missingId: {
      id = R.id.divider;
      // Lookups run in this order, so when several views are missing, the first one found missing
      // here is the one reported.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.imageView_close;
      ImageView imageViewClose = ViewBindings.findChildViewById(rootView, id);
      if (imageViewClose == null) {
        break missingId;
      }

      id = R.id.linearLayout_subscriptions;
      LinearLayout linearLayoutSubscriptions = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutSubscriptions == null) {
        break missingId;
      }

      // The container is the root itself rather than a child, so nothing is looked up; a root that
      // is not a ConstraintLayout fails with a ClassCastException instead of the missing-ID error.
      ConstraintLayout subscriptionsContainer = (ConstraintLayout) rootView;

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView_artistName;
      TextView textViewArtistName = ViewBindings.findChildViewById(rootView, id);
      if (textViewArtistName == null) {
        break missingId;
      }

      id = R.id.textView_description;
      TextView textViewDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewDescription == null) {
        break missingId;
      }

      id = R.id.textView_term_of_service;
      TextView textViewTermOfService = ViewBindings.findChildViewById(rootView, id);
      if (textViewTermOfService == null) {
        break missingId;
      }

      id = R.id.textView_title;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      return new SubscriptionContentBinding((ConstraintLayout) rootView, divider, imageViewClose,
          linearLayoutSubscriptions, subscriptionsContainer, textView, textViewArtistName,
          textViewDescription, textViewTermOfService, textViewTitle);
    }
    // For example, if only textView_title is absent, id is R.id.textView_title and the message
    // ends with that ID's full resource name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
