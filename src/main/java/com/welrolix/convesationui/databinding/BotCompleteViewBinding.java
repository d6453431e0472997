/*
 * Binds the bot_complete_view layout, whose root is itself an AutocompleteView, so no child
 * lookups are needed. Both inflate overloads build the view and pass it to bind, which casts the
 * root and exposes that same object twice: through getRoot and as completionInput.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.views.autocomplete.AutocompleteView;

public final class BotCompleteViewBinding implements ViewBinding {
  @NonNull
  private final AutocompleteView rootView;

  @NonNull
  public final AutocompleteView completionInput;

  private BotCompleteViewBinding(@NonNull AutocompleteView rootView,
      @NonNull AutocompleteView completionInput) {
    this.rootView = rootView;
    this.completionInput = completionInput;
  }

  @NonNull
  @Override
  public AutocompleteView getRoot() {
    return rootView;
  }

  @NonNull
  public static BotCompleteViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attachment, the inflated view gets no layout params from any
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BotCompleteViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the view, though a non-null parent still
    // supplies its layout params. Attaching happens on the next lines instead, so attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.bot_complete_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BotCompleteViewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // completionInput and rootView are one object. A layout root of any other type throws
    // ClassCastException here.
    AutocompleteView completionInput = (AutocompleteView) rootView;

    return new BotCompleteViewBinding((AutocompleteView) rootView, completionInput);
  }
}
