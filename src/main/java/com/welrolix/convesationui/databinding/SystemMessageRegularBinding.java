/*
 * Binds the system_message_regular layout: a FrameLayout root holding one ContentTextView exposed
 * as messageTextview. The inflate overloads create the view and call bind, which finds the text
 * view by id. If the lookup fails, bind throws a NullPointerException with the resource name, so a
 * holder is returned only when the child is present.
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

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.views.ContentTextView;

public final class SystemMessageRegularBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ContentTextView messageTextview;

  private SystemMessageRegularBinding(@NonNull FrameLayout rootView,
      @NonNull ContentTextView messageTextview) {
    this.rootView = rootView;
    this.messageTextview = messageTextview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SystemMessageRegularBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SystemMessageRegularBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false limits parent to supplying layout parameters; attaching is the explicit
    // step below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.system_message_regular, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SystemMessageRegularBinding bind(@NonNull View rootView) {
    // A missing required child is reported by resource name.
    int id;
    // The only break target; reaching its end leaves id at R.id.message_textview for the error.
    missingId: {
      id = R.id.message_textview;
      ContentTextView messageTextview = ViewBindings.findChildViewById(rootView, id);
      if (messageTextview == null) {
        break missingId;
      }

      // Requires the layout root to be a FrameLayout; otherwise this throws ClassCastException.
      return new SystemMessageRegularBinding((FrameLayout) rootView, messageTextview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
