/*
 * Binds the form_select_cmp layout to a spinner, its selection label and an error text view.
 * inflate attaches the layout's views to a required parent and binds against that parent, making
 * the parent the root. bind looks the three children up in a fixed order and throws on the first
 * missing one, so a returned binding has all three fields set.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welrolix.convesationui.R;

public final class FormSelectCmpBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final Spinner bcFormSelectSpinner;

    @NonNull
    public final TextView bcFormSelectionLabel;

    @NonNull
    public final TextView selectionErrorTextView;

    private FormSelectCmpBinding(@NonNull View rootView, @NonNull Spinner bcFormSelectSpinner,
            @NonNull TextView bcFormSelectionLabel, @NonNull TextView selectionErrorTextView) {
        this.rootView = rootView;
        this.bcFormSelectSpinner = bcFormSelectSpinner;
        this.bcFormSelectionLabel = bcFormSelectionLabel;
        this.selectionErrorTextView = selectionErrorTextView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static FormSelectCmpBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The NonNull annotation is not enforced when the code runs, so null is turned away here
        // with a named exception.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // This overload attaches to parent; the returned view is not kept because bind runs on
        // parent.
        inflater.inflate(R.layout.form_select_cmp, parent);
        return bind(parent);
    }

    @NonNull
    public static FormSelectCmpBinding bind(@NonNull View rootView) {
        // Looks up each required child; the first one missing is reported by its resource name.
        int id;
        // break leaves the block early with id naming the child that was not found.
        missingId: {
            id = R.id.bc_form_select_spinner;
            Spinner bcFormSelectSpinner = ViewBindings.findChildViewById(rootView, id);
            if (bcFormSelectSpinner == null) {
                break missingId;
            }

            id = R.id.bc_form_selection_label;
            TextView bcFormSelectionLabel = ViewBindings.findChildViewById(rootView, id);
            if (bcFormSelectionLabel == null) {
                break missingId;
            }

            // Looked up last; if only this error view is missing, the spinner and label lookups
            // have already succeeded and are discarded with the thrown exception.
            id = R.id.selectionErrorTextView;
            TextView selectionErrorTextView = ViewBindings.findChildViewById(rootView, id);
            if (selectionErrorTextView == null) {
                break missingId;
            }

            return new FormSelectCmpBinding(rootView, bcFormSelectSpinner, bcFormSelectionLabel,
                    selectionErrorTextView);
        }
        // For example, if bc_form_selection_label is missing, id is that ID and
        // selectionErrorTextView is not searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
