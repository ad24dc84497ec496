/*
 * Gives typed access to the view_button layout, whose root is a single TextView. The inflate
 * overloads create that view and pass it to bind, which exposes the same TextView both as the root
 * and as textviewSubscription.
 */
package io.fortunes.fortunes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import io.fortunes.fortunes.R;

@SuppressWarnings("AndroidJdkLibsChecker")
public final class ViewButtonBinding implements ViewBinding {
  @NotNull
  private final TextView rootView;

  @NotNull
  public final TextView textviewSubscription;

  private ViewButtonBinding(@NotNull TextView rootView, @NotNull TextView textviewSubscription) {
    this.rootView = rootView;
    this.textviewSubscription = textviewSubscription;
  }

  @Override
  @NotNull
  public TextView getRoot() {
    return rootView;
  }

  @NotNull
  public static ViewButtonBinding inflate(@NotNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NotNull
  public static ViewButtonBinding inflate(@NotNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens below, and attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NotNull
  public static ViewButtonBinding bind(@NotNull View rootView) {
    // Rejects null here, since casting null below would not fail and would produce a binding with
    // null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup: the root itself is the view, so a root that is not a TextView throws a
    // ClassCastException.
    TextView textviewSubscription = (TextView) rootView;
    return new ViewButtonBinding((TextView) rootView, textviewSubscription);
  }
}
