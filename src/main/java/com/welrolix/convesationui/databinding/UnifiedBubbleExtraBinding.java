/*
 * Binds unified_bubble_extra, whose root LinearLayout holds a read-more container, its text and an
 * included options container. bind checks each required view under the root in turn and throws
 * with the first missing id. The included layout gets its own binding from
 * InternalOptionsContainerBinding.bind, which runs before the remaining lookups.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrolix.convesationui.R;

/**
 * Binding for unified_bubble_extra: the read-more area and the included internal options
 * container. The root must be a LinearLayout.
 */
public final class UnifiedBubbleExtraBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the binding of the included layout, whose root is the view with id
   * ce_bubble_internal_options.
   */
  @NonNull
  public final InternalOptionsContainerBinding ceBubbleInternalOptions;

  @NonNull
  public final FrameLayout ceBubbleReadmoreContainer;

  @NonNull
  public final TextView ceBubbleReadmoreText;

  private UnifiedBubbleExtraBinding(@NonNull LinearLayout rootView,
      @NonNull InternalOptionsContainerBinding ceBubbleInternalOptions,
      @NonNull FrameLayout ceBubbleReadmoreContainer, @NonNull TextView ceBubbleReadmoreText) {
    this.rootView = rootView;
    this.ceBubbleInternalOptions = ceBubbleInternalOptions;
    this.ceBubbleReadmoreContainer = ceBubbleReadmoreContainer;
    this.ceBubbleReadmoreText = ceBubbleReadmoreText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UnifiedBubbleExtraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so parent only supplies layout params. A true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.unified_bubble_extra, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UnifiedBubbleExtraBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it names the view that wasn't found. The
    // order is internal options, read-more container, then read-more text.
    missingId: {
      id = R.id.ce_bubble_internal_options;
      View ceBubbleInternalOptions = ViewBindings.findChildViewById(rootView, id);
      if (ceBubbleInternalOptions == null) {
        break missingId;
      }
      // Bound as soon as the include is found, before the read-more views are checked.
      InternalOptionsContainerBinding binding_ceBubbleInternalOptions =
          InternalOptionsContainerBinding.bind(ceBubbleInternalOptions);

      id = R.id.ce_bubble_readmore_container;
      FrameLayout ceBubbleReadmoreContainer = ViewBindings.findChildViewById(rootView, id);
      if (ceBubbleReadmoreContainer == null) {
        break missingId;
      }

      id = R.id.ce_bubble_readmore_text;
      TextView ceBubbleReadmoreText = ViewBindings.findChildViewById(rootView, id);
      if (ceBubbleReadmoreText == null) {
        break missingId;
      }

      // A root that isn't a LinearLayout throws ClassCastException here, and only after all three
      // lookups have succeeded.
      return new UnifiedBubbleExtraBinding((LinearLayout) rootView,
          binding_ceBubbleInternalOptions, ceBubbleReadmoreContainer, ceBubbleReadmoreText);
    }
    // Turns the id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
