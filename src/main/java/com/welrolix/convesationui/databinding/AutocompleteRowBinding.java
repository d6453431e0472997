/*
 * View binding for the autocomplete_row layout: it inflates a FrameLayout row and exposes its
 * single text view. bind fails with the resource name when that view is absent.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrolix.convesationui.R;

public final class AutocompleteRowBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView autoRow;

  private AutocompleteRowBinding(@NonNull FrameLayout rootView, @NonNull TextView autoRow) {
    this.rootView = rootView;
    this.autoRow = autoRow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutocompleteRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AutocompleteRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is returned unattached unless attachToParent asks for it to be added. A null parent
    // then cannot be used.
    View root = inflater.inflate(R.layout.autocomplete_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AutocompleteRowBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      // The single required lookup; if it fails, the break goes to the error path with this id.
      id = R.id.auto_row;
      TextView autoRow = ViewBindings.findChildViewById(rootView, id);
      if (autoRow == null) {
        break missingId;
      }

      // The root must be a FrameLayout for the cast to succeed.
      return new AutocompleteRowBinding((FrameLayout) rootView, autoRow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
