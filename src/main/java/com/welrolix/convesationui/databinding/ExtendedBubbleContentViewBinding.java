/*
 * Binds the extended_bubble_content_view layout to typed fields: a frame container, a second
 * linear container, an icon, a ChatTextView for the content, a linear layout for inner options and
 * a read-more text view. inflate adds the layout's views straight into a required parent and then
 * binds against that parent, so the parent becomes the root. bind looks up the six children in a
 * fixed order and throws naming the first one it cannot find. A returned binding therefore always
 * has every field non-null.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.views.ChatTextView;

public final class ExtendedBubbleContentViewBinding implements ViewBinding {
    /**
     * Kept as a plain View because bind accepts any view; after inflate it is the parent passed
     * in.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final FrameLayout ceExBubbleContainer;

    @NonNull
    public final LinearLayout ceExBubbleContainer2;

    @NonNull
    public final ImageView ceExBubbleContentIcon;

    @NonNull
    public final ChatTextView ceExBubbleContentText;

    @NonNull
    public final LinearLayout ceExBubbleInnerOptions;

    @NonNull
    public final TextView ceExBubbleReadmoreText;

    private ExtendedBubbleContentViewBinding(@NonNull View rootView,
            @NonNull FrameLayout ceExBubbleContainer,
            @NonNull LinearLayout ceExBubbleContainer2, @NonNull ImageView ceExBubbleContentIcon,
            @NonNull ChatTextView ceExBubbleContentText,
            @NonNull LinearLayout ceExBubbleInnerOptions,
            @NonNull TextView ceExBubbleReadmoreText) {
        this.rootView = rootView;
        this.ceExBubbleContainer = ceExBubbleContainer;
        this.ceExBubbleContainer2 = ceExBubbleContainer2;
        this.ceExBubbleContentIcon = ceExBubbleContentIcon;
        this.ceExBubbleContentText = ceExBubbleContentText;
        this.ceExBubbleInnerOptions = ceExBubbleInnerOptions;
        this.ceExBubbleReadmoreText = ceExBubbleReadmoreText;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ExtendedBubbleContentViewBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The NonNull annotation does not stop a null at run time, so this check throws before the
        // inflater is reached.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // With a non-null parent this call attaches the inflated views to it; the result is not
        // kept because bind then searches parent.
        inflater.inflate(R.layout.extended_bubble_content_view, parent);
        return bind(parent);
    }

    @NonNull
    public static ExtendedBubbleContentViewBinding bind(@NonNull View rootView) {
        // Looks up each required child; the first one missing is reported by its resource name.
        int id;
        // A labeled block lets every failed lookup share one error path: break exits it with id
        // left at the failing child.
        missingId: {
            id = R.id.ce_ex_bubble_container;
            FrameLayout ceExBubbleContainer = ViewBindings.findChildViewById(rootView, id);
            if (ceExBubbleContainer == null) {
                break missingId;
            }

            id = R.id.ce_ex_bubble_container2;
            LinearLayout ceExBubbleContainer2 = ViewBindings.findChildViewById(rootView, id);
            if (ceExBubbleContainer2 == null) {
                break missingId;
            }

            id = R.id.ce_ex_bubble_content_icon;
            ImageView ceExBubbleContentIcon = ViewBindings.findChildViewById(rootView, id);
            if (ceExBubbleContentIcon == null) {
                break missingId;
            }

            id = R.id.ce_ex_bubble_content_text;
            // The lookup is typed as the app's own ChatTextView; a view with this ID of any other
            // class fails with ClassCastException rather than reaching the null check.
            ChatTextView ceExBubbleContentText = ViewBindings.findChildViewById(rootView, id);
            if (ceExBubbleContentText == null) {
                break missingId;
            }

            id = R.id.ce_ex_bubble_inner_options;
            LinearLayout ceExBubbleInnerOptions = ViewBindings.findChildViewById(rootView, id);
            if (ceExBubbleInnerOptions == null) {
                break missingId;
            }

            id = R.id.ce_ex_bubble_readmore_text;
            TextView ceExBubbleReadmoreText = ViewBindings.findChildViewById(rootView, id);
            if (ceExBubbleReadmoreText == null) {
                break missingId;
            }

            // Reached only when all six lookups succeeded, in the order container, container2,
            // icon, text, inner options, read-more.
            return new ExtendedBubbleContentViewBinding(rootView, ceExBubbleContainer,
                    ceExBubbleContainer2, ceExBubbleContentIcon, ceExBubbleContentText,
                    ceExBubbleInnerOptions, ceExBubbleReadmoreText);
        }
        // For example, if the first four children exist but ce_ex_bubble_inner_options does not,
        // id is that ID and ce_ex_bubble_readmore_text is never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
