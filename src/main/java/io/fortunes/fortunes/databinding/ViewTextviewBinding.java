/*
 * Binds the view_textview layout, a lone TextView with no child views to look up, so the binding
 * holds only the root that getRoot returns.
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
public final class ViewTextviewBinding implements ViewBinding {
  @NotNull
  private final TextView rootView;

  private ViewTextviewBinding(@NotNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NotNull
  public TextView getRoot() {
    return rootView;
  }

  @NotNull
  public static ViewTextviewBinding inflate(@NotNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NotNull
  public static ViewTextviewBinding inflate(@NotNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachToParent true needs a non-null parent for
    // addView.
    View root = inflater.inflate(R.layout.view_textview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NotNull
  public static ViewTextviewBinding bind(@NotNull View rootView) {
    // Rejects null up front, because the cast below would let null through into the binding.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewTextviewBinding((TextView) rootView);
  }
}
