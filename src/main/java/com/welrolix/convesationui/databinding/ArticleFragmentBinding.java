/*
 * View binding for the article_fragment layout, which shows an article in a WebView with a title,
 * progress bar, close control, channeling list and a container. inflate builds the view tree and
 * hands it to bind. bind looks up each required child by id in a fixed order and returns a binding
 * holding direct references to them. If any child is absent it throws, naming the resource of the
 * first one missing.
 */
package com.welrolix.convesationui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.views.CloseView;

public final class ArticleFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout articleBody;

  @NonNull
  public final RecyclerView articleChanneling;

  @NonNull
  public final ProgressBar articleProgressbar;

  @NonNull
  public final AppCompatTextView articleTitle;

  @NonNull
  public final WebView articleWebview;

  /**
   * ConstraintLayout barriers are kept as fields like any other view that has an id.
   */
  @NonNull
  public final Barrier barrierChannelTop;

  @NonNull
  public final Barrier barrierFbTop;

  @NonNull
  public final CloseView closeView;

  @NonNull
  public final FrameLayout fbContainer;

  private ArticleFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout articleBody, @NonNull RecyclerView articleChanneling,
      @NonNull ProgressBar articleProgressbar, @NonNull AppCompatTextView articleTitle,
      @NonNull WebView articleWebview, @NonNull Barrier barrierChannelTop,
      @NonNull Barrier barrierFbTop, @NonNull CloseView closeView,
      @NonNull FrameLayout fbContainer) {
    this.rootView = rootView;
    this.articleBody = articleBody;
    this.articleChanneling = articleChanneling;
    this.articleProgressbar = articleProgressbar;
    this.articleTitle = articleTitle;
    this.articleWebview = articleWebview;
    this.barrierChannelTop = barrierChannelTop;
    this.barrierFbTop = barrierFbTop;
    this.closeView = closeView;
    this.fbContainer = fbContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than the parent. It
    // is then added by hand when asked, so a non-null parent is needed in that case.
    View root = inflater.inflate(R.layout.article_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleFragmentBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    // Each break leaves the labelled block before the return, with id still holding the lookup
    // that failed. For example, a missing title reports article_title even though earlier lookups
    // passed.
    missingId: {
      id = R.id.article_body;
      ConstraintLayout articleBody = ViewBindings.findChildViewById(rootView, id);
      if (articleBody == null) {
        break missingId;
      }

      id = R.id.article_channeling;
      RecyclerView articleChanneling = ViewBindings.findChildViewById(rootView, id);
      if (articleChanneling == null) {
        break missingId;
      }

      id = R.id.article_progressbar;
      ProgressBar articleProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (articleProgressbar == null) {
        break missingId;
      }

      id = R.id.article_title;
      AppCompatTextView articleTitle = ViewBindings.findChildViewById(rootView, id);
      if (articleTitle == null) {
        break missingId;
      }

      id = R.id.article_webview;
      WebView articleWebview = ViewBindings.findChildViewById(rootView, id);
      if (articleWebview == null) {
        break missingId;
      }

      id = R.id.barrier_channel_top;
      Barrier barrierChannelTop = ViewBindings.findChildViewById(rootView, id);
      if (barrierChannelTop == null) {
        break missingId;
      }

      id = R.id.barrier_fb_top;
      Barrier barrierFbTop = ViewBindings.findChildViewById(rootView, id);
      if (barrierFbTop == null) {
        break missingId;
      }

      id = R.id.close_view;
      CloseView closeView = ViewBindings.findChildViewById(rootView, id);
      if (closeView == null) {
        break missingId;
      }

      id = R.id.fb_container;
      FrameLayout fbContainer = ViewBindings.findChildViewById(rootView, id);
      if (fbContainer == null) {
        break missingId;
      }

      // The cast requires the bound root to be a FrameLayout; any other view type throws
      // ClassCastException.
      return new ArticleFragmentBinding((FrameLayout) rootView, articleBody, articleChanneling,
          articleProgressbar, articleTitle, articleWebview, barrierChannelTop, barrierFbTop,
          closeView, fbContainer);
    }
    // getResourceName turns the numeric id back into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
