/*
 * Binds chat_header_view, whose root must be a FrameLayout with one AppCompatTextView below it.
 * inflate creates the view, optionally adds it to the parent, and calls bind. bind finds the
 * header text and casts the root.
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
import androidx.appcompat.widget.AppCompatTextView;

import com.welrolix.convesationui.R;

public final class ChatHeaderViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatTextView headerText;

  private ChatHeaderViewBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatTextView headerText) {
    this.rootView = rootView;
    this.headerText = headerText;
  }

  @NonNull
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatHeaderViewBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload returns a detached view without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatHeaderViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is handled separately below, so attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.chat_header_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatHeaderViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // With a single lookup, a failure can only report header_text.
      id = R.id.header_text;
      AppCompatTextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      // The root cast runs after the lookup succeeds. A root that is not a FrameLayout throws
      // ClassCastException.
      return new ChatHeaderViewBinding((FrameLayout) rootView, headerText);
    }
    // The message combines the fixed prefix with the resource name of header_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
