/*
 * Binds the fragment_web_content layout, a FrameLayout root holding a WebView and a ProgressBar,
 * into a holder with one field per child. Inflating through either overload ends in bind, which
 * must find both children by id before building the holder. A missing child produces a
 * NullPointerException naming that id instead of a partially filled holder.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrolix.convesationui.R;

public final class FragmentWebContentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView webContentView;

  @NonNull
  public final ProgressBar webLoadingView;

  private FragmentWebContentBinding(@NonNull FrameLayout rootView,
      @NonNull WebView webContentView, @NonNull ProgressBar webLoadingView) {
    this.rootView = rootView;
    this.webContentView = webContentView;
    this.webLoadingView = webLoadingView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies layout parameters; adding to the parent
    // is done explicitly below when requested.
    View root = inflater.inflate(R.layout.fragment_web_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebContentBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by resource name.
    int id;
    // A break leaves id at the failed lookup: if webContentView exists but webLoadingView does
    // not, id is R.id.webLoadingView and the message names it.
    missingId: {
      id = R.id.webContentView;
      WebView webContentView = ViewBindings.findChildViewById(rootView, id);
      if (webContentView == null) {
        break missingId;
      }

      id = R.id.webLoadingView;
      ProgressBar webLoadingView = ViewBindings.findChildViewById(rootView, id);
      if (webLoadingView == null) {
        break missingId;
      }

      // The FrameLayout cast assumes the layout root type; another root type raises
      // ClassCastException.
      return new FragmentWebContentBinding((FrameLayout) rootView, webContentView, webLoadingView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
