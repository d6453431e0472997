/*
 * Binds the unified_bubble_chat_text layout, whose root is a ChatTextView, for a chat bubble's
 * text. inflate inflates without attaching, adds the view to the parent itself when asked, and
 * then passes it to bind, which casts the root and uses it for both fields.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import com.welrolix.convesationui.views.ChatTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrolix.convesationui.R;

/**
 * The root is itself the bound view, so rootView and ceBubbleContentChatText always refer to the same ChatTextView.
 */
public final class UnifiedBubbleChatTextBinding implements ViewBinding {
  @NonNull
  private final ChatTextView rootView;

  @NonNull
  public final ChatTextView ceBubbleContentChatText;

  private UnifiedBubbleChatTextBinding(@NonNull ChatTextView rootView, @NonNull ChatTextView ceBubbleContentChatText) {
    this.rootView = rootView;
    this.ceBubbleContentChatText = ceBubbleContentChatText;
  }

  @Override
  @NonNull
  public ChatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static UnifiedBubbleChatTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the inflated root; with true, inflate would return the
    // parent, and the cast in bind would fail.
    View root = inflater.inflate(R.layout.unified_bubble_chat_text, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UnifiedBubbleChatTextBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // A root that is not a ChatTextView throws ClassCastException.
    return new UnifiedBubbleChatTextBinding((ChatTextView) rootView, (ChatTextView) rootView);
  }
}
