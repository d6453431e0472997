/*
 * Binds unified_bubble_content_view, whose views go straight into a given parent instead of under
 * a root of their own. inflate adds them to the parent, and bind looks each required view up
 * beneath it, so bind also works on a parent that already holds these views. If any required view
 * is absent, bind throws and names the missing id.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;

import com.welrolix.convesationui.R;

/**
 * The layout's views are placed into a caller-supplied parent (a ConstraintLayout), and that
 * parent is the binding root.
 */
public final class UnifiedBubbleContentViewBinding implements ViewBinding {
  /**
   * This is the parent passed to inflate or bind, not a view from this layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final Barrier barrierIconBottom;

  @NonNull
  public final Barrier barrierIconEnd;

  @NonNull
  public final Barrier barrierIconStart;

  @NonNull
  public final LinearLayout ceBubbleBack;

  @NonNull
  public final ViewStub ceBubbleDetailsStub;

  @NonNull
  public final ImageView ceBubbleIcon;

  private UnifiedBubbleContentViewBinding(@NonNull View rootView,
      @NonNull Barrier barrierIconBottom, @NonNull Barrier barrierIconEnd,
      @NonNull Barrier barrierIconStart, @NonNull LinearLayout ceBubbleBack,
      @NonNull ViewStub ceBubbleDetailsStub, @NonNull ImageView ceBubbleIcon) {
    this.rootView = rootView;
    this.barrierIconBottom = barrierIconBottom;
    this.barrierIconEnd = barrierIconEnd;
    this.barrierIconStart = barrierIconStart;
    this.ceBubbleBack = ceBubbleBack;
    this.ceBubbleDetailsStub = ceBubbleDetailsStub;
    this.ceBubbleIcon = ceBubbleIcon;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static UnifiedBubbleContentViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The annotation alone doesn't stop a null, so the parent is checked here, since the views
    // need somewhere to be added.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches the views to parent, which then serves as the binding root.
    inflater.inflate(R.layout.unified_bubble_content_view, parent);
    return bind(parent);
  }

  @NonNull
  public static UnifiedBubbleContentViewBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last id looked up, so after a break it names the first missing view in
    // this order: bottom, end and start barriers, then bubble back, details stub and icon.
    missingId: {
      id = R.id.barrier_icon_bottom;
      // A view with this id but of another type fails with ClassCastException, not with the
      // missing-view error.
      Barrier barrierIconBottom = ViewBindings.findChildViewById(rootView, id);
      if (barrierIconBottom == null) {
        break missingId;
      }

      id = R.id.barrier_icon_end;
      Barrier barrierIconEnd = ViewBindings.findChildViewById(rootView, id);
      if (barrierIconEnd == null) {
        break missingId;
      }

      id = R.id.barrier_icon_start;
      Barrier barrierIconStart = ViewBindings.findChildViewById(rootView, id);
      if (barrierIconStart == null) {
        break missingId;
      }

      id = R.id.ce_bubble_back;
      LinearLayout ceBubbleBack = ViewBindings.findChildViewById(rootView, id);
      if (ceBubbleBack == null) {
        break missingId;
      }

      id = R.id.ce_bubble_details_stub;
      ViewStub ceBubbleDetailsStub = ViewBindings.findChildViewById(rootView, id);
      if (ceBubbleDetailsStub == null) {
        break missingId;
      }

      id = R.id.ce_bubble_icon;
      ImageView ceBubbleIcon = ViewBindings.findChildViewById(rootView, id);
      if (ceBubbleIcon == null) {
        break missingId;
      }

      return new UnifiedBubbleContentViewBinding(rootView, barrierIconBottom, barrierIconEnd,
          barrierIconStart, ceBubbleBack, ceBubbleDetailsStub, ceBubbleIcon);
    }
    // Turns the id into its full package:type/name resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
