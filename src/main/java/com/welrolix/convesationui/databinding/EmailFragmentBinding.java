/*
 * Binds the email_fragment layout, whose root must be a ConstraintLayout, to typed fields for a
 * cancel image button, an email edit text, a label and an OK button. Both inflate overloads
 * inflate with attachment off, add the root to parent only when asked, and pass the new root to
 * bind. bind checks the four children in a fixed order and throws on the first one missing, so a
 * returned binding has every field set.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.welrolix.convesationui.R;

public final class EmailFragmentBinding implements ViewBinding {
    /**
     * Typed as ConstraintLayout so getRoot can return it without a cast; bind produces this type
     * by casting the view it is given.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageButton cancelBtn;

    @NonNull
    public final AppCompatEditText emailEdit;

    @NonNull
    public final AppCompatTextView emailLabel;

    @NonNull
    public final AppCompatButton okBtn;

    private EmailFragmentBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatImageButton cancelBtn, @NonNull AppCompatEditText emailEdit,
            @NonNull AppCompatTextView emailLabel, @NonNull AppCompatButton okBtn) {
        this.rootView = rootView;
        this.cancelBtn = cancelBtn;
        this.emailEdit = emailEdit;
        this.emailLabel = emailLabel;
        this.okBtn = okBtn;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static EmailFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root comes back detached for the caller to place.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static EmailFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachment off lets the inflater use parent for the root's layout
        // params while keeping the root out of parent until the check below.
        View root = inflater.inflate(R.layout.email_fragment, parent, false);
        // A true attachToParent needs a non-null parent, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static EmailFragmentBinding bind(@NonNull View rootView) {
        // Looks up each required child; the first one missing is reported by its resource name.
        int id;
        // Any break jumps past the return with id set to the child that was not found.
        missingId: {
            id = R.id.cancel_btn;
            AppCompatImageButton cancelBtn = ViewBindings.findChildViewById(rootView, id);
            if (cancelBtn == null) {
                break missingId;
            }

            id = R.id.email_edit;
            AppCompatEditText emailEdit = ViewBindings.findChildViewById(rootView, id);
            if (emailEdit == null) {
                break missingId;
            }

            id = R.id.email_label;
            AppCompatTextView emailLabel = ViewBindings.findChildViewById(rootView, id);
            if (emailLabel == null) {
                break missingId;
            }

            id = R.id.ok_btn;
            AppCompatButton okBtn = ViewBindings.findChildViewById(rootView, id);
            if (okBtn == null) {
                break missingId;
            }

            // The cast runs only after all four children were found; it throws ClassCastException
            // if rootView is not a ConstraintLayout.
            return new EmailFragmentBinding((ConstraintLayout) rootView, cancelBtn, emailEdit,
                    emailLabel, okBtn);
        }
        // For example, if cancel_btn and email_edit are found but email_label is not, id is
        // R.id.email_label and ok_btn is never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
