/*
 * Wraps the queue_strip_text layout, whose root is a single AppCompatTextView that the binding
 * exposes through getRoot. Both inflate overloads produce that view and pass it to bind, which
 * rejects null with a NullPointerException and casts it.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.welrolix.convesationui.R;

public final class QueueStripTextBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  private QueueStripTextBinding(@NonNull AppCompatTextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static QueueStripTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QueueStripTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends layout parameters only; addView below attaches when attachToParent is true,
    // which requires a non-null parent.
    View root = inflater.inflate(R.layout.queue_strip_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QueueStripTextBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type fails here with ClassCastException.
    return new QueueStripTextBinding((AppCompatTextView) rootView);
  }
}
