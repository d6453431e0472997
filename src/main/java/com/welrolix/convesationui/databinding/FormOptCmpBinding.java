/*
 * Binds the form_opt_cmp layout, whose root must be a LinearLayout, to two text views, one for the
 * option name and one for its availability label. Both inflate overloads inflate with attachment
 * off, add the root to parent only when asked, then call bind. bind checks optionAvailableLabel
 * before optionName and throws naming the first one missing.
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

import com.welrolix.convesationui.R;

public final class FormOptCmpBinding implements ViewBinding {
    /**
     * Typed as LinearLayout so getRoot returns it directly; bind casts its argument to this type.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView optionAvailableLabel;

    @NonNull
    public final TextView optionName;

    private FormOptCmpBinding(@NonNull LinearLayout rootView,
            @NonNull TextView optionAvailableLabel, @NonNull TextView optionName) {
        this.rootView = rootView;
        this.optionAvailableLabel = optionAvailableLabel;
        this.optionName = optionName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FormOptCmpBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FormOptCmpBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is off here so that parent only supplies layout params; the root is added by
        // hand below when attachToParent is true, which then requires a non-null parent.
        View root = inflater.inflate(R.layout.form_opt_cmp, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FormOptCmpBinding bind(@NonNull View rootView) {
        // Looks up each required child; the first one missing is reported by its resource name.
        int id;
        // A break leaves this block with id at the missing child, skipping the return.
        missingId: {
            id = R.id.optionAvailableLabel;
            TextView optionAvailableLabel = ViewBindings.findChildViewById(rootView, id);
            if (optionAvailableLabel == null) {
                break missingId;
            }

            id = R.id.optionName;
            TextView optionName = ViewBindings.findChildViewById(rootView, id);
            if (optionName == null) {
                break missingId;
            }

            // The cast comes after both lookups succeed and throws ClassCastException if the root
            // is not a LinearLayout.
            return new FormOptCmpBinding((LinearLayout) rootView, optionAvailableLabel, optionName);
        }
        // For example, with optionAvailableLabel present and optionName absent, id is
        // R.id.optionName and that name goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
