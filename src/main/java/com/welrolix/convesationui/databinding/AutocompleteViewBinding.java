/*
 * View binding for the autocomplete_view layout, whose views are inflated straight into a caller's
 * container instead of under a root of their own. inflate adds the children to the parent and
 * binds that parent, so the parent is the binding's root. bind requires the autocomplete field,
 * back image and input row, and throws naming the first id it cannot find.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.views.autocomplete.CustomedAutocompleteTextView;

public final class AutocompleteViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final CustomedAutocompleteTextView bAutocomplete;

  @NonNull
  public final ImageView backImage;

  @NonNull
  public final LinearLayout inputViews;

  private AutocompleteViewBinding(@NonNull View rootView,
      @NonNull CustomedAutocompleteTextView bAutocomplete, @NonNull ImageView backImage,
      @NonNull LinearLayout inputViews) {
    this.rootView = rootView;
    this.bAutocomplete = bAutocomplete;
    this.backImage = backImage;
    this.inputViews = inputViews;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Unlike the other bindings, a parent is mandatory here and there is no attach flag.
   */
  @NonNull
  public static AutocompleteViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout's children to the parent at once.
    inflater.inflate(R.layout.autocomplete_view, parent);
    // Lookups run over the parent's whole tree, which now includes the new children.
    return bind(parent);
  }

  @NonNull
  public static AutocompleteViewBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.b_autocomplete;
      CustomedAutocompleteTextView bAutocomplete = ViewBindings.findChildViewById(rootView, id);
      if (bAutocomplete == null) {
        break missingId;
      }

      id = R.id.back_image;
      ImageView backImage = ViewBindings.findChildViewById(rootView, id);
      if (backImage == null) {
        break missingId;
      }

      id = R.id.input_views;
      LinearLayout inputViews = ViewBindings.findChildViewById(rootView, id);
      if (inputViews == null) {
        break missingId;
      }

      // No cast is needed because the root stays a generic View.
      return new AutocompleteViewBinding(rootView, bAutocomplete, backImage, inputViews);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
