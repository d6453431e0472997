/*
 * Binds carousel_view_holder, whose root must be a LinearLayout containing a RecyclerView and a
 * title TextView. inflate creates the view unattached, adds it to the parent if asked, and passes
 * it to bind. bind finds both children below the root before casting the root.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.welrolix.convesationui.R;

public final class CarouselViewHolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView carouselRecycler;

  @NonNull
  public final TextView carouselTitle;

  private CarouselViewHolderBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView carouselRecycler, @NonNull TextView carouselTitle) {
    this.rootView = rootView;
    this.carouselRecycler = carouselRecycler;
    this.carouselTitle = carouselTitle;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarouselViewHolderBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload gives a detached view with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarouselViewHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false leaves attaching to the code below, while a non-null parent still lends its layout
    // params. attachToParent true needs a non-null parent, or addView fails.
    View root = inflater.inflate(R.layout.carousel_view_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarouselViewHolderBinding bind(@NonNull View rootView) {
    int id;
    // The recycler is checked before the title, and id always holds the ID of the lookup that just
    // ran. A break therefore names the first missing view.
    missingId: {
      id = R.id.carousel_recycler;
      RecyclerView carouselRecycler = ViewBindings.findChildViewById(rootView, id);
      if (carouselRecycler == null) {
        break missingId;
      }

      id = R.id.carousel_title;
      TextView carouselTitle = ViewBindings.findChildViewById(rootView, id);
      if (carouselTitle == null) {
        break missingId;
      }

      // The cast runs only after both children are found. A non-LinearLayout root then throws
      // ClassCastException instead of the missing-view exception.
      return new CarouselViewHolderBinding((LinearLayout) rootView, carouselRecycler, carouselTitle);
    }
    // The message combines the fixed prefix with the resource name of the ID that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
