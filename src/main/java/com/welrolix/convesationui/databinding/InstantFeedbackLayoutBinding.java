/*
 * Binds the instant_feedback_layout, whose three text views (a label plus yes and no entries) are
 * placed directly into a caller-supplied parent. Unlike most holders there is no inflate overload
 * without a parent: inflate adds the layout's content to the parent and then binds against the
 * parent itself, so the holder's root is that parent. bind can also be called on any view that
 * already contains the three ids.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.welrolix.convesationui.R;

public final class InstantFeedbackLayoutBinding implements ViewBinding {
  /**
   * Either the parent passed to inflate or the view given to bind, never a separately inflated
   * view.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatTextView fbLabel;

  @NonNull
  public final AppCompatTextView fbNo;

  @NonNull
  public final AppCompatTextView fbYes;

  private InstantFeedbackLayoutBinding(@NonNull View rootView, @NonNull AppCompatTextView fbLabel,
      @NonNull AppCompatTextView fbNo, @NonNull AppCompatTextView fbYes) {
    this.rootView = rootView;
    this.fbLabel = fbLabel;
    this.fbNo = fbNo;
    this.fbYes = fbYes;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static InstantFeedbackLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated content to parent, which is why bind is then
    // called on parent rather than on the returned view.
    inflater.inflate(R.layout.instant_feedback_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static InstantFeedbackLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by resource name.
    int id;
    missingId: {
      id = R.id.fb_label;
      AppCompatTextView fbLabel = ViewBindings.findChildViewById(rootView, id);
      if (fbLabel == null) {
        break missingId;
      }

      id = R.id.fb_no;
      AppCompatTextView fbNo = ViewBindings.findChildViewById(rootView, id);
      if (fbNo == null) {
        break missingId;
      }

      id = R.id.fb_yes;
      AppCompatTextView fbYes = ViewBindings.findChildViewById(rootView, id);
      if (fbYes == null) {
        break missingId;
      }

      // No cast is applied, so any View type works as root here.
      return new InstantFeedbackLayoutBinding(rootView, fbLabel, fbNo, fbYes);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
