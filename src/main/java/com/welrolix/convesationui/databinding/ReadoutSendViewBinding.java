/*
 * Wraps the readout_send_view layout, whose root is a ReadoutSendView; the same object is returned
 * by getRoot and exposed as inputSendView. The inflate overloads create the view and pass it to
 * bind, which null-checks it and performs the cast.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.views.ReadoutSendView;

public final class ReadoutSendViewBinding implements ViewBinding {
  @NonNull
  private final ReadoutSendView rootView;

  /**
   * Same instance as rootView; both are set from one cast in bind.
   */
  @NonNull
  public final ReadoutSendView inputSendView;

  private ReadoutSendViewBinding(@NonNull ReadoutSendView rootView,
      @NonNull ReadoutSendView inputSendView) {
    this.rootView = rootView;
    this.inputSendView = inputSendView;
  }

  @Override
  @NonNull
  public ReadoutSendView getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadoutSendViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadoutSendViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; attaching is done explicitly below.
    View root = inflater.inflate(R.layout.readout_send_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadoutSendViewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a ReadoutSendView.
    ReadoutSendView sendView = (ReadoutSendView) rootView;

    return new ReadoutSendViewBinding((ReadoutSendView) rootView, sendView);
  }
}
