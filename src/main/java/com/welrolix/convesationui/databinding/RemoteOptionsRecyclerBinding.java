/*
 * Wraps the remote_options_recycler layout, whose root is a RecyclerView; getRoot and
 * viewholderRemoteBubbleOptionsRecycler return that same object. Callers inflate through either
 * overload, which delegates to bind, or call bind on an existing view; bind rejects null and casts
 * without any child lookup.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.welrolix.convesationui.R;

public final class RemoteOptionsRecyclerBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  /**
   * Alias of rootView, since bind passes the same cast reference for both.
   */
  @NonNull
  public final RecyclerView viewholderRemoteBubbleOptionsRecycler;

  private RemoteOptionsRecyclerBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView viewholderRemoteBubbleOptionsRecycler) {
    this.rootView = rootView;
    this.viewholderRemoteBubbleOptionsRecycler = viewholderRemoteBubbleOptionsRecycler;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static RemoteOptionsRecyclerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoteOptionsRecyclerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Only layout parameters come from parent here; the addView below attaches the view, and only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.remote_options_recycler, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoteOptionsRecyclerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RecyclerView fails here with ClassCastException.
    RecyclerView recyclerView = (RecyclerView) rootView;

    return new RemoteOptionsRecyclerBinding((RecyclerView) rootView, recyclerView);
  }
}
