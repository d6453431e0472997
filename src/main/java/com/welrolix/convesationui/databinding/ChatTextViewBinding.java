/*
 * Binds chat_text_view by inflating it straight into a parent the caller supplies and treating
 * that parent as the root. bind requires an AppCompatTextView and a StatusView among the root's
 * descendants. It throws with the resource name of the first one it cannot find.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.views.StatusView;

public final class ChatTextViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatTextView chatText;

  @NonNull
  public final StatusView timestampStatus;

  private ChatTextViewBinding(@NonNull View rootView, @NonNull AppCompatTextView chatText,
      @NonNull StatusView timestampStatus) {
    this.rootView = rootView;
    this.chatText = chatText;
    this.timestampStatus = timestampStatus;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatTextViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected here with a named exception, despite the non-null annotation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so bind searches parent and
    // records it as the root.
    inflater.inflate(R.layout.chat_text_view, parent);
    return bind(parent);
  }

  @NonNull
  public static ChatTextViewBinding bind(@NonNull View rootView) {
    int id;
    // The text view is checked before the status view. id keeps the ID of the current lookup, so a
    // break reports the first missing one.
    missingId: {
      id = R.id.chat_text;
      AppCompatTextView chatText = ViewBindings.findChildViewById(rootView, id);
      if (chatText == null) {
        break missingId;
      }

      id = R.id.timestamp_status;
      StatusView timestampStatus = ViewBindings.findChildViewById(rootView, id);
      if (timestampStatus == null) {
        break missingId;
      }

      return new ChatTextViewBinding(rootView, chatText, timestampStatus);
    }
    // On failure, the numeric ID is turned into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
