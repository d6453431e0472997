/*
 * Binds the fragment_article layout, whose root must be a FrameLayout, to typed fields for a body
 * container, a recycler view, a feedback container, a progress bar, a title and a web view. Both
 * inflate overloads create the root detached, add it to parent only when asked, and pass it to
 * bind. bind checks the six children in a fixed order and throws naming the first one missing.
 * Because the cast to FrameLayout happens only after every lookup succeeds, a missing child is
 * reported before a wrong root type is.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.welrolix.convesationui.R;

public final class FragmentArticleBinding implements ViewBinding {
    /**
     * Typed as FrameLayout so getRoot can hand it back without a cast; bind casts its argument to
     * produce it.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout fragmentArticleBody;

    @NonNull
    public final RecyclerView fragmentArticleChannelingRecycler;

    @NonNull
    public final FrameLayout fragmentArticleFeedbackLayoutContainer;

    @NonNull
    public final ProgressBar fragmentArticleProgressbar;

    @NonNull
    public final TextView fragmentArticleTitle;

    @NonNull
    public final WebView fragmentArticleWebview;

    private FragmentArticleBinding(@NonNull FrameLayout rootView,
            @NonNull LinearLayout fragmentArticleBody,
            @NonNull RecyclerView fragmentArticleChannelingRecycler,
            @NonNull FrameLayout fragmentArticleFeedbackLayoutContainer,
            @NonNull ProgressBar fragmentArticleProgressbar, @NonNull TextView fragmentArticleTitle,
            @NonNull WebView fragmentArticleWebview) {
        this.rootView = rootView;
        this.fragmentArticleBody = fragmentArticleBody;
        this.fragmentArticleChannelingRecycler = fragmentArticleChannelingRecycler;
        this.fragmentArticleFeedbackLayoutContainer = fragmentArticleFeedbackLayoutContainer;
        this.fragmentArticleProgressbar = fragmentArticleProgressbar;
        this.fragmentArticleTitle = fragmentArticleTitle;
        this.fragmentArticleWebview = fragmentArticleWebview;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentArticleBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the returned root is detached and its layout params are not
        // taken from any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentArticleBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is turned off so that parent, when given, only supplies layout params; adding
        // the root is decided by the flag below.
        View root = inflater.inflate(R.layout.fragment_article, parent, false);
        // A true flag requires a non-null parent, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentArticleBinding bind(@NonNull View rootView) {
        // Looks up each required child; the first one missing is reported by its resource name.
        int id;
        // A break exits this block with id left at the child that was not found, so the code after
        // the block can name it.
        missingId: {
            id = R.id.fragment_article_body;
            LinearLayout fragmentArticleBody = ViewBindings.findChildViewById(rootView, id);
            if (fragmentArticleBody == null) {
                break missingId;
            }

            id = R.id.fragment_article_channeling_recycler;
            RecyclerView fragmentArticleChannelingRecycler = ViewBindings.findChildViewById(rootView, id);
            if (fragmentArticleChannelingRecycler == null) {
                break missingId;
            }

            // The ID is used exactly as declared in the resources; renaming it in the layout
            // requires changing this lookup to match.
            id = R.id.fragment_article_feedbackLayout_container;
            FrameLayout fragmentArticleFeedbackLayoutContainer = ViewBindings.findChildViewById(rootView, id);
            if (fragmentArticleFeedbackLayoutContainer == null) {
                break missingId;
            }

            id = R.id.fragment_article_progressbar;
            ProgressBar fragmentArticleProgressbar = ViewBindings.findChildViewById(rootView, id);
            if (fragmentArticleProgressbar == null) {
                break missingId;
            }

            id = R.id.fragment_article_title;
            TextView fragmentArticleTitle = ViewBindings.findChildViewById(rootView, id);
            if (fragmentArticleTitle == null) {
                break missingId;
            }

            id = R.id.fragment_article_webview;
            WebView fragmentArticleWebview = ViewBindings.findChildViewById(rootView, id);
            if (fragmentArticleWebview == null) {
                break missingId;
            }

            // The cast throws ClassCastException if rootView is not a FrameLayout, even though all
            // six children were found.
            return new FragmentArticleBinding((FrameLayout) rootView, fragmentArticleBody,
                    fragmentArticleChannelingRecycler, fragmentArticleFeedbackLayoutContainer,
                    fragmentArticleProgressbar, fragmentArticleTitle, fragmentArticleWebview);
        }
        // For example, if the body, recycler, feedback container and progress bar are found but
        // fragment_article_title is not, id is that ID and the web view lookup never runs.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
