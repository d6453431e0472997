/*
 * Binds c_item_inner_option_view, whose root is itself an AppCompatTextView. inflate creates the
 * view, optionally adds it to the parent, and passes it to bind. bind casts the root and exposes
 * it both as getRoot and as cItemInnerOptionsText.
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

public final class CItemInnerOptionViewBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  @NonNull
  public final AppCompatTextView cItemInnerOptionsText;

  private CItemInnerOptionViewBinding(@NonNull AppCompatTextView rootView,
      @NonNull AppCompatTextView cItemInnerOptionsText) {
    this.rootView = rootView;
    this.cItemInnerOptionsText = cItemInnerOptionsText;
  }

  @NonNull
  @Override
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static CItemInnerOptionViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CItemInnerOptionViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the following lines, so a non-null parent only supplies layout params
    // here. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.c_item_inner_option_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CItemInnerOptionViewBinding bind(@NonNull View rootView) {
    // This check reports a null argument by name, even though the parameter is annotated non-null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The text field and the root are the same view. A root of any other type throws
    // ClassCastException.
    AppCompatTextView cItemInnerOptionsText = (AppCompatTextView) rootView;

    return new CItemInnerOptionViewBinding((AppCompatTextView) rootView, cItemInnerOptionsText);
  }
}
