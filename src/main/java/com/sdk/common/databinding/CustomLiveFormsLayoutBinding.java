package com.sdk.common.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Binding for custom_live_forms_layout, the container the sample app puts its own live-chat forms
 * in. The layout has no views with ids, so only the root is bound.
 */
public abstract class CustomLiveFormsLayoutBinding extends ViewDataBinding {
  protected CustomLiveFormsLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
