/*
 * Holds typed references to the three text views of the dummy_feedback_layout resource, all under
 * one root view. inflate adds the layout's views directly to a required parent and then binds
 * against that parent, so the parent itself becomes the root. bind can also be called on any view
 * that already holds those children. It looks them up by ID in a fixed order and either returns a
 * complete binding or throws, so a returned binding never has a null field.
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

public final class DummyFeedbackLayoutBinding implements ViewBinding {
    /**
     * The view passed to bind; after inflate this is the caller's parent, not a view created by
     * the inflation.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final AppCompatTextView fbLabel;

    @NonNull
    public final AppCompatTextView fbNo;

    @NonNull
    public final AppCompatTextView fbYes;

    private DummyFeedbackLayoutBinding(@NonNull View rootView, @NonNull AppCompatTextView fbLabel,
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
    public static DummyFeedbackLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The annotation is not enforced at run time, so a null parent is rejected here: without
        // it there is nowhere to attach the views and nothing to bind against.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // The two-argument inflate attaches the new views to parent; its return value is dropped
        // because bind searches parent itself.
        inflater.inflate(R.layout.dummy_feedback_layout, parent);
        return bind(parent);
    }

    @NonNull
    public static DummyFeedbackLayoutBinding bind(@NonNull View rootView) {
        // Looks up each required child; the first one missing is reported by its resource name.
        int id;
        // A break out of this labeled block skips the return and leaves id holding the child that
        // was not found.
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

            return new DummyFeedbackLayoutBinding(rootView, fbLabel, fbNo, fbYes);
        }
        // For example, if fb_label and fb_no are found but fb_yes is not, id still equals
        // R.id.fb_yes and the message names that resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
