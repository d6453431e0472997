/*
 * Wraps the internal_options_container layout, exposing only its root view with no child fields.
 * inflate builds the view, optionally adds it to a parent, and hands it to bind, which null-checks
 * and wraps it; because the root is kept as a plain View, no cast can fail.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrolix.convesationui.R;

public final class InternalOptionsContainerBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private InternalOptionsContainerBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static InternalOptionsContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InternalOptionsContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout parameters here; attachToParent true needs a non-null parent
    // for the addView below.
    View root = inflater.inflate(R.layout.internal_options_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InternalOptionsContainerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new InternalOptionsContainerBinding(rootView);
  }
}
