/*
 * Binds carousel_info_view by inflating it directly into a parent the caller supplies and using
 * that parent as the root. bind requires an icon ImageView and a ChatTextView somewhere below the
 * root. If either is missing, it throws naming that resource.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.views.ChatTextView;

public final class CarouselInfoViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView crInfoIcon;

  @NonNull
  public final ChatTextView crInfoText;

  private CarouselInfoViewBinding(@NonNull View rootView, @NonNull ImageView crInfoIcon,
      @NonNull ChatTextView crInfoText) {
    this.rootView = rootView;
    this.crInfoIcon = crInfoIcon;
    this.crInfoText = crInfoText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CarouselInfoViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // An explicit guard, so a null parent fails here with its name instead of inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Inflating with a parent attaches the views to it, so bind then searches parent's descendants
    // and keeps parent as the root.
    inflater.inflate(R.layout.carousel_info_view, parent);
    return bind(parent);
  }

  @NonNull
  public static CarouselInfoViewBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress. A break leaves it pointing at the first missing view, icon
    // before text.
    missingId: {
      id = R.id.cr_info_icon;
      ImageView crInfoIcon = ViewBindings.findChildViewById(rootView, id);
      if (crInfoIcon == null) {
        break missingId;
      }

      id = R.id.cr_info_text;
      ChatTextView crInfoText = ViewBindings.findChildViewById(rootView, id);
      if (crInfoText == null) {
        break missingId;
      }

      return new CarouselInfoViewBinding(rootView, crInfoIcon, crInfoText);
    }
    // The resource name is resolved only on failure, and it is appended to the fixed exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
