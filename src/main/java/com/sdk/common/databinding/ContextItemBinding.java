/*
 * Exposes a context_item entry's key field, value field and delete button, along with static
 * inflate and bind entry points. The view-based construction goes through DataBinderMapperImpl,
 * which wraps a single view into an array for this layout. Overloads without a component forward
 * DataBindingUtil's default component to the deprecated ones, which load context_item through
 * inflateInternal.
 */
package com.sdk.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.sdk.common.R;

public abstract class ContextItemBinding extends ViewDataBinding {
  @NonNull
  public final EditText contextKey;

  @NonNull
  public final EditText contextValue;

  @NonNull
  public final ImageButton deleteContext;

  /**
   * _root receives only the first of the root views that ContextItemBindingImpl is given.
   */
  protected ContextItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText contextKey, EditText contextValue, ImageButton deleteContext) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contextKey = contextKey;
    this.contextValue = contextValue;
    this.deleteContext = deleteContext;
  }

  @NonNull
  public static ContextItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContextItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated views are added to root while the binding is still
    // returned.
    return ViewDataBinding.<ContextItemBinding>inflateInternal(inflater, R.layout.context_item, root, attachToRoot, component);
  }

  @NonNull
  public static ContextItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContextItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and attachToRoot false, so the item views come back detached.
    return ViewDataBinding.<ContextItemBinding>inflateInternal(inflater, R.layout.context_item, null, false, component);
  }

  public static ContextItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContextItemBinding bind(@NonNull View view, @Nullable Object component) {
    // A null result from the lookup passes through the cast as null.
    return (ContextItemBinding)bind(component, view, R.layout.context_item);
  }
}
