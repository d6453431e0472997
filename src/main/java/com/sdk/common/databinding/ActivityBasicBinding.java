/*
 * Exposes the views of the activity_basic layout as final fields and provides static inflate and
 * bind entry points for it. The overloads that take no component pass DataBindingUtil's default
 * component to the deprecated overloads, and those call inflateInternal with this layout's id.
 * bind casts the result of the inherited bind(component, view, layoutId) lookup for this layout
 * id. The cast relies on that lookup returning an ActivityBasicBinding subclass, such as the one
 * DataBinderMapperImpl builds.
 */
package com.sdk.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.sdk.common.R;

public abstract class ActivityBasicBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout basicChatView;

  @NonNull
  public final ProgressBar basicLoading;

  @NonNull
  public final LinearLayout chatRoot;

  /**
   * Typed as a plain View, so only View methods are available through this field.
   */
  @NonNull
  public final View samplesToolbar;

  @NonNull
  public final TextView topicTitle;

  /**
   * Subclasses pass in views already found in the inflated tree. _localFieldCount is 0 for this
   * layout because nothing is observed.
   */
  protected ActivityBasicBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout basicChatView, ProgressBar basicLoading, LinearLayout chatRoot,
      View samplesToolbar, TextView topicTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.basicChatView = basicChatView;
    this.basicLoading = basicLoading;
    this.chatRoot = chatRoot;
    this.samplesToolbar = samplesToolbar;
    this.topicTitle = topicTitle;
  }

  @NonNull
  public static ActivityBasicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Forwards to the four-argument overload so the default component is chosen in one place.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityBasicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityBasicBinding>inflateInternal(inflater, R.layout.activity_basic, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityBasicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityBasicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, so the returned root is detached and its
    // layout params are not resolved against a parent.
    return ViewDataBinding.<ActivityBasicBinding>inflateInternal(inflater, R.layout.activity_basic, null, false, component);
  }

  public static ActivityBasicBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityBasicBinding bind(@NonNull View view, @Nullable Object component) {
    // A null result from the lookup passes through the cast as null.
    return (ActivityBasicBinding)bind(component, view, R.layout.activity_basic);
  }
}
