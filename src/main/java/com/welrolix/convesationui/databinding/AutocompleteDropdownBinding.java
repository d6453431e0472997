/*
 * View binding for the autocomplete_dropdown layout, which has no child views bound by id, so the
 * binding only wraps the root FrameLayout.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrolix.convesationui.R;

public final class AutocompleteDropdownBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private AutocompleteDropdownBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutocompleteDropdownBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AutocompleteDropdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated without attaching and is added to the parent only on request.
    View root = inflater.inflate(R.layout.autocomplete_dropdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AutocompleteDropdownBinding bind(@NonNull View rootView) {
    // No child lookup runs here, so this explicit check is what rejects a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must be a FrameLayout or the cast throws.
    return new AutocompleteDropdownBinding((FrameLayout) rootView);
  }
}
