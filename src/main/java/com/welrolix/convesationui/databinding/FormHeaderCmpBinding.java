/*
 * Binds the form_header_cmp layout to its single heading text view. inflate attaches the layout's
 * views to a required parent and binds against that parent, so the parent is the root. bind also
 * works on any view that already contains the heading.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welrolix.convesationui.R;

public final class FormHeaderCmpBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final TextView bcFormAdditionalHeading;

    private FormHeaderCmpBinding(@NonNull View rootView,
            @NonNull TextView bcFormAdditionalHeading) {
        this.rootView = rootView;
        this.bcFormAdditionalHeading = bcFormAdditionalHeading;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static FormHeaderCmpBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The annotation alone does not block a null at run time, so it is checked here before
        // inflating.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // Attaches the inflated views to parent; bind then searches parent rather than using the
        // returned view.
        inflater.inflate(R.layout.form_header_cmp, parent);
        return bind(parent);
    }

    @NonNull
    public static FormHeaderCmpBinding bind(@NonNull View rootView) {
        // With one required child there is no labeled block: a missing heading throws at once,
        // naming its resource.
        int id = R.id.bc_form_additional_heading;
        TextView bcFormAdditionalHeading = ViewBindings.findChildViewById(rootView, id);
        if (bcFormAdditionalHeading == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new FormHeaderCmpBinding(rootView, bcFormAdditionalHeading);
    }
}
