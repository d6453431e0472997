/*
 * Binds bubble_local_viewholder, a layout whose root must be a LinearLayout. inflate creates the
 * view unattached, adds it to the parent if asked, and hands it to bind. bind finds a container
 * LinearLayout and a ChatTextView below the root and returns them together with the root.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.views.ChatTextView;

public final class BubbleLocalViewholderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout viewholderLocalBubbleContainer;

  @NonNull
  public final ChatTextView viewholderLocalBubbleMessageTextview;

  private BubbleLocalViewholderBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout viewholderLocalBubbleContainer,
      @NonNull ChatTextView viewholderLocalBubbleMessageTextview) {
    this.rootView = rootView;
    this.viewholderLocalBubbleContainer = viewholderLocalBubbleContainer;
    this.viewholderLocalBubbleMessageTextview = viewholderLocalBubbleMessageTextview;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BubbleLocalViewholderBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload yields a detached view with no parent layout params. The caller has to add it
    // to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BubbleLocalViewholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, but a non-null parent still supplies layout params.
    // Attaching is done by hand below, so attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.bubble_local_viewholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BubbleLocalViewholderBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID, so a break leaves id naming the view that was not found.
    // Lookups run container first, then message text.
    missingId: {
      id = R.id.viewholder_local_bubble_container;
      LinearLayout viewholderLocalBubbleContainer = ViewBindings.findChildViewById(rootView, id);
      if (viewholderLocalBubbleContainer == null) {
        break missingId;
      }

      id = R.id.viewholder_local_bubble_message_textview;
      ChatTextView viewholderLocalBubbleMessageTextview = ViewBindings.findChildViewById(rootView, id);
      if (viewholderLocalBubbleMessageTextview == null) {
        break missingId;
      }

      // The root is cast only after both lookups succeed. A missing child is therefore reported
      // before a wrong root type, which would throw ClassCastException.
      return new BubbleLocalViewholderBinding((LinearLayout) rootView,
          viewholderLocalBubbleContainer, viewholderLocalBubbleMessageTextview);
    }
    // The thrown message is "Missing required view with ID: " followed by the resource name, for
    // example the text view's name if only that child is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
