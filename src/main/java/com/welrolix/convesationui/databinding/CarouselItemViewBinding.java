/*
 * Binds carousel_item_view into a parent the caller provides and keeps that parent as the root.
 * bind resolves six required views: a ConstraintLayout, title and description text views, two
 * LinearLayout containers and a RoundedImageView thumbnail. All six are looked up in a fixed
 * order, and the first absent one is reported by resource name. The root stays typed as a plain
 * View, so no cast can fail.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.welrolix.convesationui.R;

public final class CarouselItemViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ConstraintLayout cItemConstraint;

  @NonNull
  public final AppCompatTextView cItemDescription;

  @NonNull
  public final LinearLayout cItemOptionsContainer;

  @NonNull
  public final LinearLayout cItemTextContainer;

  @NonNull
  public final RoundedImageView cItemThumb;

  @NonNull
  public final AppCompatTextView cItemTitle;

  private CarouselItemViewBinding(@NonNull View rootView,
      @NonNull ConstraintLayout cItemConstraint, @NonNull AppCompatTextView cItemDescription,
      @NonNull LinearLayout cItemOptionsContainer, @NonNull LinearLayout cItemTextContainer,
      @NonNull RoundedImageView cItemThumb, @NonNull AppCompatTextView cItemTitle) {
    this.rootView = rootView;
    this.cItemConstraint = cItemConstraint;
    this.cItemDescription = cItemDescription;
    this.cItemOptionsContainer = cItemOptionsContainer;
    this.cItemTextContainer = cItemTextContainer;
    this.cItemThumb = cItemThumb;
    this.cItemTitle = cItemTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CarouselItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected here with a named exception despite the non-null annotation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate adds the inflated views to parent. The following bind therefore
    // searches parent and records it as the root.
    inflater.inflate(R.layout.carousel_item_view, parent);
    return bind(parent);
  }

  @NonNull
  public static CarouselItemViewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run constraint, description, options container, text container, thumb, title, and
    // each one stores its ID before searching. For example, if only c_item_text_container is
    // absent, the first three checks pass. id then holds that container's ID when the break
    // happens, and the exception names it.
    missingId: {
      id = R.id.c_item_constraint;
      ConstraintLayout cItemConstraint = ViewBindings.findChildViewById(rootView, id);
      if (cItemConstraint == null) {
        break missingId;
      }

      id = R.id.c_item_description;
      AppCompatTextView cItemDescription = ViewBindings.findChildViewById(rootView, id);
      if (cItemDescription == null) {
        break missingId;
      }

      id = R.id.c_item_options_container;
      LinearLayout cItemOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (cItemOptionsContainer == null) {
        break missingId;
      }

      id = R.id.c_item_text_container;
      LinearLayout cItemTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (cItemTextContainer == null) {
        break missingId;
      }

      id = R.id.c_item_thumb;
      RoundedImageView cItemThumb = ViewBindings.findChildViewById(rootView, id);
      if (cItemThumb == null) {
        break missingId;
      }

      id = R.id.c_item_title;
      AppCompatTextView cItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (cItemTitle == null) {
        break missingId;
      }

      // The constructor is reached only when all six lookups returned non-null views, so every
      // public field is populated.
      return new CarouselItemViewBinding(rootView, cItemConstraint, cItemDescription,
          cItemOptionsContainer, cItemTextContainer, cItemThumb, cItemTitle);
    }
    // Only the first missing ID is reported. A second missing view shows up only after the first
    // one is fixed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
