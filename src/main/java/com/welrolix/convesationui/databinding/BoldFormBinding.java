/*
 * View binding for the bold_form layout: a title, a scrollable container of form fields, a submit
 * button and a progress bar inside a FrameLayout root. inflate creates the tree, and bind resolves
 * the five required children in order. If any child is missing, bind throws with that view's
 * resource name, so a binding never holds a null field.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.welrolix.convesationui.R;

public final class BoldFormBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Container for the form field views, placed inside formFieldsScrollview according to the ids
   * used.
   */
  @NonNull
  public final LinearLayout formFieldsContainer;

  @NonNull
  public final ScrollView formFieldsScrollview;

  @NonNull
  public final AppCompatButton formSubmitButton;

  @NonNull
  public final TextView formTitle;

  /**
   * Progress indicator view, looked up under the in_progress id.
   */
  @NonNull
  public final ProgressBar inProgress;

  private BoldFormBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout formFieldsContainer, @NonNull ScrollView formFieldsScrollview,
      @NonNull AppCompatButton formSubmitButton, @NonNull TextView formTitle,
      @NonNull ProgressBar inProgress) {
    this.rootView = rootView;
    this.formFieldsContainer = formFieldsContainer;
    this.formFieldsScrollview = formFieldsScrollview;
    this.formSubmitButton = formSubmitButton;
    this.formTitle = formTitle;
    this.inProgress = inProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BoldFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes are not resolved against a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BoldFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand only when requested. A non-null parent is
    // then required.
    View root = inflater.inflate(R.layout.bold_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BoldFormBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    // Lookups run in declaration order, and the first one to fail breaks out with its id still
    // set.
    missingId: {
      id = R.id.form_fields_container;
      LinearLayout formFieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (formFieldsContainer == null) {
        break missingId;
      }

      id = R.id.form_fields_scrollview;
      ScrollView formFieldsScrollview = ViewBindings.findChildViewById(rootView, id);
      if (formFieldsScrollview == null) {
        break missingId;
      }

      id = R.id.form_submit_button;
      AppCompatButton formSubmitButton = ViewBindings.findChildViewById(rootView, id);
      if (formSubmitButton == null) {
        break missingId;
      }

      id = R.id.form_title;
      TextView formTitle = ViewBindings.findChildViewById(rootView, id);
      if (formTitle == null) {
        break missingId;
      }

      id = R.id.in_progress;
      ProgressBar inProgress = ViewBindings.findChildViewById(rootView, id);
      if (inProgress == null) {
        break missingId;
      }

      // The cast requires the bound root to be a FrameLayout.
      return new BoldFormBinding((FrameLayout) rootView, formFieldsContainer, formFieldsScrollview,
          formSubmitButton, formTitle, inProgress);
    }
    // The failing id is turned into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
