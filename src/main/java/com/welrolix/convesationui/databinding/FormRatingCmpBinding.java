/*
 * Binds the form_rating_cmp layout to a rating bar and its title text view. inflate adds the
 * layout's views directly to a required parent and binds against that parent, so the parent
 * becomes the root. bind looks up the rating bar first, then the title, and either returns a
 * complete binding or throws naming the missing one.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.welrolix.convesationui.R;

public final class FormRatingCmpBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final RatingBar bcFormRating;

    @NonNull
    public final AppCompatTextView bcFormRatingTitle;

    private FormRatingCmpBinding(@NonNull View rootView, @NonNull RatingBar bcFormRating,
            @NonNull AppCompatTextView bcFormRatingTitle) {
        this.rootView = rootView;
        this.bcFormRating = bcFormRating;
        this.bcFormRatingTitle = bcFormRatingTitle;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static FormRatingCmpBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // A null parent is rejected explicitly because the annotation is not checked at run time.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // Attaches the inflated views to parent and discards the return value; bind searches
        // parent instead.
        inflater.inflate(R.layout.form_rating_cmp, parent);
        return bind(parent);
    }

    @NonNull
    public static FormRatingCmpBinding bind(@NonNull View rootView) {
        // Looks up each required child; the first one missing is reported by its resource name.
        int id;
        // On a failed lookup, break exits the block with id holding that child.
        missingId: {
            id = R.id.bc_form_rating;
            RatingBar bcFormRating = ViewBindings.findChildViewById(rootView, id);
            if (bcFormRating == null) {
                break missingId;
            }

            id = R.id.bc_form_rating_title;
            AppCompatTextView bcFormRatingTitle = ViewBindings.findChildViewById(rootView, id);
            if (bcFormRatingTitle == null) {
                break missingId;
            }

            // Both views were found, so every field of the binding is non-null.
            return new FormRatingCmpBinding(rootView, bcFormRating, bcFormRatingTitle);
        }
        // For example, if bc_form_rating is missing, id is R.id.bc_form_rating and the title is
        // never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
