/*
 * Binds chat_component_view_test, whose root must be a ConstraintLayout containing three
 * FrameLayout containers, for the bubble, the items and the options. inflate creates the view
 * unattached, adds it to the parent on request, and passes it to bind. bind resolves the
 * containers in a fixed order and casts the root only once all three are found.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.welrolix.convesationui.R;

public final class ChatComponentViewTestBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout ceBubbleContainer;

  @NonNull
  public final FrameLayout ceItemsContainer;

  @NonNull
  public final FrameLayout ceOptionsContainer;

  private ChatComponentViewTestBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout ceBubbleContainer, @NonNull FrameLayout ceItemsContainer,
      @NonNull FrameLayout ceOptionsContainer) {
    this.rootView = rootView;
    this.ceBubbleContainer = ceBubbleContainer;
    this.ceItemsContainer = ceItemsContainer;
    this.ceOptionsContainer = ceOptionsContainer;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatComponentViewTestBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload returns a detached view that gets no layout params from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatComponentViewTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, but a non-null parent still supplies layout params.
    // attachToParent true needs that parent to be non-null for addView below.
    View root = inflater.inflate(R.layout.chat_component_view_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatComponentViewTestBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID before searching, in the order bubble, items, options. For example,
    // if only ce_options_container is missing, id holds its ID when the break happens and the
    // exception names it.
    missingId: {
      id = R.id.ce_bubble_container;
      FrameLayout ceBubbleContainer = ViewBindings.findChildViewById(rootView, id);
      if (ceBubbleContainer == null) {
        break missingId;
      }

      id = R.id.ce_items_container;
      FrameLayout ceItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (ceItemsContainer == null) {
        break missingId;
      }

      id = R.id.ce_options_container;
      FrameLayout ceOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (ceOptionsContainer == null) {
        break missingId;
      }

      // The cast comes after all lookups, so missing children are reported before a wrong root
      // type. A wrong root type throws ClassCastException.
      return new ChatComponentViewTestBinding((ConstraintLayout) rootView, ceBubbleContainer,
          ceItemsContainer, ceOptionsContainer);
    }
    // Only the first missing container is named. Later ones are never looked up once the block is
    // left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
