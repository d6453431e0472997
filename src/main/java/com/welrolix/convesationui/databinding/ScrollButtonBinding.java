/*
 * Wraps the scroll_button layout, whose root is a single AppCompatButton exposed both through
 * getRoot and as scrollDownFb. The inflate overloads create the button and hand it to bind, which
 * null-checks and casts it; no children are looked up.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.welrolix.convesationui.R;

public final class ScrollButtonBinding implements ViewBinding {
  @NonNull
  private final AppCompatButton rootView;

  /**
   * Refers to the same button as rootView.
   */
  @NonNull
  public final AppCompatButton scrollDownFb;

  private ScrollButtonBinding(@NonNull AppCompatButton rootView,
      @NonNull AppCompatButton scrollDownFb) {
    this.rootView = rootView;
    this.scrollDownFb = scrollDownFb;
  }

  @Override
  @NonNull
  public AppCompatButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScrollButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout parameters only; attachToParent true requires a non-null parent
    // for the addView below.
    View root = inflater.inflate(R.layout.scroll_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollButtonBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of another type fails this cast with ClassCastException.
    AppCompatButton appCompatButton = (AppCompatButton) rootView;

    return new ScrollButtonBinding((AppCompatButton) rootView, appCompatButton);
  }
}
