/*
 * Wraps the unified_bubble_bottom_statusbar layout, whose root is a BottomStatusbarView reachable
 * both through getRoot and as ceBubbleBottomStatusbar. The inflate overloads create the view and
 * pass it to bind, which rejects null and casts it; no child lookups are performed.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.views.BottomStatusbarView;

public final class UnifiedBubbleBottomStatusbarBinding implements ViewBinding {
  @NonNull
  private final BottomStatusbarView rootView;

  /**
   * Same object as rootView; bind assigns both from one cast.
   */
  @NonNull
  public final BottomStatusbarView ceBubbleBottomStatusbar;

  private UnifiedBubbleBottomStatusbarBinding(@NonNull BottomStatusbarView rootView,
      @NonNull BottomStatusbarView ceBubbleBottomStatusbar) {
    this.rootView = rootView;
    this.ceBubbleBottomStatusbar = ceBubbleBottomStatusbar;
  }

  @Override
  @NonNull
  public BottomStatusbarView getRoot() {
    return rootView;
  }

  @NonNull
  public static UnifiedBubbleBottomStatusbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UnifiedBubbleBottomStatusbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Only layout parameters are taken from parent; the addView below attaches the view when
    // requested and then needs a non-null parent.
    View root = inflater.inflate(R.layout.unified_bubble_bottom_statusbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UnifiedBubbleBottomStatusbarBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of another type fails here with ClassCastException.
    BottomStatusbarView bottomStatusbarView = (BottomStatusbarView) rootView;

    return new UnifiedBubbleBottomStatusbarBinding((BottomStatusbarView) rootView,
        bottomStatusbarView);
  }
}
