/*
 * Binds the form_text_cmp layout to a heading, a text input field and the input layout that goes
 * with it. inflate adds the layout's views into a required parent and binds against that parent,
 * so the parent is the root. bind looks up the heading, then the field, then the layout, and
 * throws naming the first one not found. The field and its layout are found by separate IDs, so
 * both must be present even though they are used together.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welrolix.convesationui.R;

public final class FormTextCmpBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final AppCompatTextView additionalHeading;

    @NonNull
    public final TextInputEditText bcFormTextField;

    @NonNull
    public final TextInputLayout bcFormTextLayout;

    private FormTextCmpBinding(@NonNull View rootView,
            @NonNull AppCompatTextView additionalHeading,
            @NonNull TextInputEditText bcFormTextField, @NonNull TextInputLayout bcFormTextLayout) {
        this.rootView = rootView;
        this.additionalHeading = additionalHeading;
        this.bcFormTextField = bcFormTextField;
        this.bcFormTextLayout = bcFormTextLayout;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static FormTextCmpBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The annotation does not stop a null parent at run time, so this check throws first.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // Attaches the inflated views to parent; bind is then given parent, not the returned view.
        inflater.inflate(R.layout.form_text_cmp, parent);
        return bind(parent);
    }

    @NonNull
    public static FormTextCmpBinding bind(@NonNull View rootView) {
        // Looks up each required child; the first one missing is reported by its resource name.
        int id;
        // Each failed lookup breaks out here with id still set to the ID just searched.
        missingId: {
            id = R.id.additional_heading;
            AppCompatTextView additionalHeading = ViewBindings.findChildViewById(rootView, id);
            if (additionalHeading == null) {
                break missingId;
            }

            id = R.id.bc_form_text_field;
            TextInputEditText bcFormTextField = ViewBindings.findChildViewById(rootView, id);
            if (bcFormTextField == null) {
                break missingId;
            }

            // Looked up by its own ID rather than derived from the text field, so a layout without
            // this ID fails here even if the field exists.
            id = R.id.bc_form_text_layout;
            TextInputLayout bcFormTextLayout = ViewBindings.findChildViewById(rootView, id);
            if (bcFormTextLayout == null) {
                break missingId;
            }

            return new FormTextCmpBinding(rootView, additionalHeading, bcFormTextField,
                    bcFormTextLayout);
        }
        // For example, if additional_heading and bc_form_text_field are found but
        // bc_form_text_layout is not, the message names bc_form_text_layout.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
