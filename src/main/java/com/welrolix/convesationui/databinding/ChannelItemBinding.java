/*
 * Binds channel_item, whose root must be a LinearLayout holding an icon ImageView and a name
 * TextView. inflate creates the view, optionally adds it to the parent, and calls bind. bind fills
 * three view fields, but channelItemLayout is the same object as the root, so only two lookups are
 * made.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrolix.convesationui.R;

public final class ChannelItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView channelIcon;

  @NonNull
  public final LinearLayout channelItemLayout;

  @NonNull
  public final TextView channelName;

  private ChannelItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView channelIcon,
      @NonNull LinearLayout channelItemLayout, @NonNull TextView channelName) {
    this.rootView = rootView;
    this.channelIcon = channelIcon;
    this.channelItemLayout = channelItemLayout;
    this.channelName = channelName;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attachment, the returned view has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, so a null parent combined with attachToParent true fails at
    // addView.
    View root = inflater.inflate(R.layout.channel_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelItemBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so a break leaves it on the view that is missing, icon
    // first and name second.
    missingId: {
      id = R.id.channelIcon;
      ImageView channelIcon = ViewBindings.findChildViewById(rootView, id);
      if (channelIcon == null) {
        break missingId;
      }

      // The root layout itself serves as the channel item layout.
      LinearLayout channelItemLayout = (LinearLayout) rootView;

      // The root cast above runs before this lookup. A non-LinearLayout root therefore fails with
      // ClassCastException even when channelName is also missing.
      id = R.id.channelName;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      return new ChannelItemBinding((LinearLayout) rootView, channelIcon, channelItemLayout,
          channelName);
    }
    // The failure message names the missing view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
