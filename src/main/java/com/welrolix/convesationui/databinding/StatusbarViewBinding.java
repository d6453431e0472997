/*
 * Binds the statusbar_view layout, a StatusView plus a timestamp AppCompatTextView, which is
 * always placed straight into a caller-supplied parent. inflate adds the content to the parent and
 * binds against that parent, so the holder's root is the parent rather than a view of its own.
 * bind can equally be pointed at any view containing both ids, and there is no overload without a
 * parent.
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

public final class StatusbarViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final StatusView statusbarStatus;

  @NonNull
  public final AppCompatTextView statusbarTimestamp;

  private StatusbarViewBinding(@NonNull View rootView, @NonNull StatusView statusbarStatus,
      @NonNull AppCompatTextView statusbarTimestamp) {
    this.rootView = rootView;
    this.statusbarStatus = statusbarStatus;
    this.statusbarTimestamp = statusbarTimestamp;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static StatusbarViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root, this inflate overload attaches the content to parent, which is why the
    // lookups run on parent next.
    inflater.inflate(R.layout.statusbar_view, parent);
    return bind(parent);
  }

  @NonNull
  public static StatusbarViewBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by resource name.
    int id;
    // If statusbar_status is found but statusbar_timestamp is not, id is left at
    // R.id.statusbar_timestamp and the thrown message names it.
    missingId: {
      id = R.id.statusbar_status;
      StatusView statusbarStatus = ViewBindings.findChildViewById(rootView, id);
      if (statusbarStatus == null) {
        break missingId;
      }

      id = R.id.statusbar_timestamp;
      AppCompatTextView statusbarTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (statusbarTimestamp == null) {
        break missingId;
      }

      // rootView is stored uncast, so any View type is accepted as root.
      return new StatusbarViewBinding(rootView, statusbarStatus, statusbarTimestamp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
