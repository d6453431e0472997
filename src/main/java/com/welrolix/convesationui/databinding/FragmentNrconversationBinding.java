/*
 * Holds direct references to the five children of the fragment_nrconversation layout under a
 * FrameLayout root: the chat RecyclerView, a ChatLinearLayout container, a snack-message TextView,
 * a floating FrameLayout and a background ImageView. Both inflate overloads funnel into bind,
 * which resolves every child by id and either returns a fully populated holder or throws. A holder
 * therefore never exists with a null field, and the one-argument overload inflates the layout
 * without a parent.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.views.ChatLinearLayout;

public final class FragmentNrconversationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView chatRecyclerView;

  @NonNull
  public final ChatLinearLayout conversationContainer;

  @NonNull
  public final TextView customSnackMsg;

  @NonNull
  public final FrameLayout floatingCmp;

  @NonNull
  public final ImageView fragmentConversationBackground;

  private FragmentNrconversationBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView chatRecyclerView, @NonNull ChatLinearLayout conversationContainer,
      @NonNull TextView customSnackMsg, @NonNull FrameLayout floatingCmp,
      @NonNull ImageView fragmentConversationBackground) {
    this.rootView = rootView;
    this.chatRecyclerView = chatRecyclerView;
    this.conversationContainer = conversationContainer;
    this.customSnackMsg = customSnackMsg;
    this.floatingCmp = floatingCmp;
    this.fragmentConversationBackground = fragmentConversationBackground;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNrconversationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNrconversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is only used for layout parameters here; attaching happens on the next lines, and
    // only then is a non-null parent required.
    View root = inflater.inflate(R.layout.fragment_nrconversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNrconversationBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by resource name.
    int id;
    // Any break out of this labeled block skips the constructor and lands on the throw below; for
    // example, if chatRecyclerView is found but conversation_container is not, id is left at
    // R.id.conversation_container and the message names that resource.
    missingId: {
      id = R.id.chatRecyclerView;
      RecyclerView chatRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (chatRecyclerView == null) {
        break missingId;
      }

      id = R.id.conversation_container;
      ChatLinearLayout conversationContainer = ViewBindings.findChildViewById(rootView, id);
      if (conversationContainer == null) {
        break missingId;
      }

      id = R.id.custom_snack_msg;
      TextView customSnackMsg = ViewBindings.findChildViewById(rootView, id);
      if (customSnackMsg == null) {
        break missingId;
      }

      id = R.id.floating_cmp;
      FrameLayout floatingCmp = ViewBindings.findChildViewById(rootView, id);
      if (floatingCmp == null) {
        break missingId;
      }

      id = R.id.fragment_conversation_background;
      ImageView fragmentConversationBackground = ViewBindings.findChildViewById(rootView, id);
      if (fragmentConversationBackground == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed; the root is cast to FrameLayout, so a root of
      // another type fails here with ClassCastException.
      return new FragmentNrconversationBinding((FrameLayout) rootView, chatRecyclerView,
          conversationContainer, customSnackMsg, floatingCmp, fragmentConversationBackground);
    }
    // getResourceName turns the integer id into its package:type/entry form for a readable error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
