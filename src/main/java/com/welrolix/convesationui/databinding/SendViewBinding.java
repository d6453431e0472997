/*
 * Wraps the send_view layout, whose root is a SendView exposed both through getRoot and as
 * inputSendView. Both inflate overloads end in bind, which rejects a null root and casts it, so
 * the two references always point at one view.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.views.SendView;

public final class SendViewBinding implements ViewBinding {
  @NonNull
  private final SendView rootView;

  @NonNull
  public final SendView inputSendView;

  private SendViewBinding(@NonNull SendView rootView, @NonNull SendView inputSendView) {
    this.rootView = rootView;
    this.inputSendView = inputSendView;
  }

  @Override
  @NonNull
  public SendView getRoot() {
    return rootView;
  }

  @NonNull
  public static SendViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SendViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout parameters come from parent, but attaching is left to the explicit addView below.
    View root = inflater.inflate(R.layout.send_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendViewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException when the root is not a SendView.
    SendView sendView = (SendView) rootView;

    return new SendViewBinding((SendView) rootView, sendView);
  }
}
