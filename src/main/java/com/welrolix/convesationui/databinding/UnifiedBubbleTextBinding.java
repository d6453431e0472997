/*
 * Binds the unified_bubble_text layout, whose root is a plain TextView, for a chat bubble's text.
 * inflate never lets the inflater attach, adds the root to the parent itself when asked, and hands
 * it to bind, which casts it once for both fields.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrolix.convesationui.R;

/**
 * The root is itself the bound view, so rootView and ceBubbleContentTextView always refer to the same TextView.
 */
public final class UnifiedBubbleTextBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView ceBubbleContentTextView;

  private UnifiedBubbleTextBinding(@NonNull TextView rootView, @NonNull TextView ceBubbleContentTextView) {
    this.rootView = rootView;
    this.ceBubbleContentTextView = ceBubbleContentTextView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static UnifiedBubbleTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the inflated root rather than the parent, which bind
    // could not cast.
    View root = inflater.inflate(R.layout.unified_bubble_text, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null or this throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UnifiedBubbleTextBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Any root that is not a TextView throws ClassCastException.
    return new UnifiedBubbleTextBinding((TextView) rootView, (TextView) rootView);
  }
}
