/*
 * Binds bubble_content_view by inflating it straight into a parent the caller supplies, then
 * treating that parent as the binding's root. bind looks for an icon ImageView and a ChatTextView
 * among the root's descendants. If either is absent, it throws with the resource name of the
 * missing ID.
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

public final class BubbleContentViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView ceBubbleContentIcon;

  @NonNull
  public final ChatTextView ceBubbleContentText;

  private BubbleContentViewBinding(@NonNull View rootView,
      @NonNull ImageView ceBubbleContentIcon, @NonNull ChatTextView ceBubbleContentText) {
    this.rootView = rootView;
    this.ceBubbleContentIcon = ceBubbleContentIcon;
    this.ceBubbleContentText = ceBubbleContentText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static BubbleContentViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parameter is annotated non-null, but this explicit check makes a null parent fail right
    // away with a message that names it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent. That is why bind is given
    // parent and not a separately returned view.
    inflater.inflate(R.layout.bubble_content_view, parent);
    return bind(parent);
  }

  @NonNull
  public static BubbleContentViewBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it still holds the ID that failed. The icon
    // is checked first, so when both views are missing only the icon's name is reported.
    missingId: {
      id = R.id.ce_bubble_content_icon;
      ImageView ceBubbleContentIcon = ViewBindings.findChildViewById(rootView, id);
      if (ceBubbleContentIcon == null) {
        break missingId;
      }

      id = R.id.ce_bubble_content_text;
      ChatTextView ceBubbleContentText = ViewBindings.findChildViewById(rootView, id);
      if (ceBubbleContentText == null) {
        break missingId;
      }

      return new BubbleContentViewBinding(rootView, ceBubbleContentIcon, ceBubbleContentText);
    }
    // getResourceName turns the numeric ID into a readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
