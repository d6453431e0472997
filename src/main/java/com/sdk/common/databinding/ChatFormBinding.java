/*
 * Exposes the chat_form layout's form container, root LinearLayout and start button as final
 * fields, together with static inflate and bind entry points. Overloads without a component pass
 * DataBindingUtil's default component to the deprecated overloads, which load chat_form through
 * inflateInternal. bind casts the binding found for the given view under this layout id.
 */
package com.sdk.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.common.utils.chatForm.FormFieldsContainer;
import com.sdk.common.R;

public abstract class ChatFormBinding extends ViewDataBinding {
  @NonNull
  public final FormFieldsContainer formFieldsContainer;

  /**
   * This is the layout's root view itself, not a child of it; ChatFormBindingImpl fills it from
   * bindings[0].
   */
  @NonNull
  public final LinearLayout formRoot;

  @NonNull
  public final Button startChat;

  /**
   * _localFieldCount is 0 here because the layout observes nothing.
   */
  protected ChatFormBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FormFieldsContainer formFieldsContainer, LinearLayout formRoot, Button startChat) {
    super(_bindingComponent, _root, _localFieldCount);
    this.formFieldsContainer = formFieldsContainer;
    this.formRoot = formRoot;
    this.startChat = startChat;
  }

  @NonNull
  public static ChatFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ChatFormBinding>inflateInternal(inflater, R.layout.chat_form, root, attachToRoot, component);
  }

  @NonNull
  public static ChatFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and attachToRoot false, so the inflated form comes back detached.
    return ViewDataBinding.<ChatFormBinding>inflateInternal(inflater, R.layout.chat_form, null, false, component);
  }

  public static ChatFormBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ChatFormBinding bind(@NonNull View view, @Nullable Object component) {
    // A null result from the lookup passes through the cast as null.
    return (ChatFormBinding)bind(component, view, R.layout.chat_form);
  }
}
