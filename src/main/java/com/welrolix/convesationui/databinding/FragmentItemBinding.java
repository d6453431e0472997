/*
 * Binds the fragment_item layout, whose root must be a LinearLayout, to two text views, content
 * and id. Both inflate overloads inflate detached, add the root to parent only when attachToParent
 * is true, then call bind. bind finds content first, then id, and throws naming whichever is
 * missing first.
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

public final class FragmentItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView content;

    /**
     * A TextView, not a numeric ID: it holds the child found under R.id.id.
     */
    @NonNull
    public final TextView id;

    private FragmentItemBinding(@NonNull LinearLayout rootView, @NonNull TextView content,
            @NonNull TextView id) {
        this.rootView = rootView;
        this.content = content;
        this.id = id;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is off so parent only supplies layout params; the root is added below when
        // attachToParent is true, which then needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentItemBinding bind(@NonNull View rootView) {
        // Looks up each required child; the first one missing is reported by its resource name.
        int id;
        // A break leaves the block with the int id set to the missing child's ID.
        missingId: {
            id = R.id.content;
            TextView content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.id;
            // Named id_ because a local int called id is already in scope; a second local with the
            // same name would not compile.
            TextView id_ = ViewBindings.findChildViewById(rootView, id);
            if (id_ == null) {
                break missingId;
            }

            // The cast runs after both lookups succeed and throws ClassCastException if the root
            // is not a LinearLayout.
            return new FragmentItemBinding((LinearLayout) rootView, content, id_);
        }
        // For example, if content is present but the id view is missing, the int id equals R.id.id
        // and the message names that resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
