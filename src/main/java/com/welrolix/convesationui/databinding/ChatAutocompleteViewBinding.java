/*
 * Binds chat_autocomplete_view by inflating it into a parent the caller supplies and using that
 * parent as the binding root. bind needs an upload AppCompatImageView and a send FrameLayout below
 * the root. It throws with the missing resource name if either cannot be found.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.welrolix.convesationui.R;

public final class ChatAutocompleteViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatImageView inputUploadView;

  @NonNull
  public final FrameLayout sendViewContainer;

  private ChatAutocompleteViewBinding(@NonNull View rootView,
      @NonNull AppCompatImageView inputUploadView, @NonNull FrameLayout sendViewContainer) {
    this.rootView = rootView;
    this.inputUploadView = inputUploadView;
    this.sendViewContainer = sendViewContainer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatAutocompleteViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The explicit null check turns a null parent into an exception that names it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Inflating with a parent attaches the views to it. That is why bind is given parent, whose
    // descendants are then searched.
    inflater.inflate(R.layout.chat_autocomplete_view, parent);
    return bind(parent);
  }

  @NonNull
  public static ChatAutocompleteViewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run upload view first, then send container. id is set before each one, so a break
    // leaves id naming the missing view.
    missingId: {
      id = R.id.input_upload_view;
      AppCompatImageView inputUploadView = ViewBindings.findChildViewById(rootView, id);
      if (inputUploadView == null) {
        break missingId;
      }

      id = R.id.send_view_container;
      FrameLayout sendViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (sendViewContainer == null) {
        break missingId;
      }

      return new ChatAutocompleteViewBinding(rootView, inputUploadView, sendViewContainer);
    }
    // The resource name is resolved only on the failure path and added to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
