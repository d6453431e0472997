package com.welrolix.convesationui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welrolix.convesationui.R;
import com.welrolix.convesationui.databinding.FragmentWebContentBinding;
import com.welrolix.sdkcore.utils.NRError;

public class WebViewFragment extends BoundFragment<FragmentWebContentBinding> {

    public static final String ErrorResult = "result=3";
    // the fragment initialization parameter
    private static final String ARG_URL = "param1";

    private WebView mWebView;
    private View mLoadingView;
    private WebFormListener mListener;
    /**
     * Set by onShowFileChooser and answered by onActivityResult; the WebView expects one answer
     * for each chooser request.
     */
    private ValueCallback<Uri[]> mValueCallback;
    private WebChromeClient.FileChooserParams mFileChooserParams;

    /**
     * Used as the request code of both the storage permission request and the chooser activity;
     * onActivityResult only acts on this code.
     */
    private static final int FILE_CHOOSER_REQUEST = 100;
    /**
     * Fallback info text, used when an error callback supplies an empty description, message or
     * reason phrase.
     */
    public final String WebLoadFailure = "Failed to load resource";


    public WebViewFragment() {
        // Required empty public constructor
    }

    @Override
    public FragmentWebContentBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        // attachToParent is false because the fragment manager adds the returned view to the
        // container itself.
        return FragmentWebContentBinding.inflate(inflater, container, false);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url url of the page to load.
     * @return A new instance of fragment WebViewFragment.
     */
    public static WebViewFragment newInstance(String url) {
        // The URL is kept in the arguments bundle so it survives fragment re-creation; loadForm
        // reads it back under ARG_URL.
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be set before the view is created, since loadForm can report a missing URL at once; the
     * non-favicon error, back-key and form-result paths all call mListener without a null check.
     */
    public void setListener(WebFormListener listener) {
        mListener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadForm();
    }

    private void loadForm() {

        mLoadingView = getBinding().webLoadingView;
        mWebView = getBinding().webContentView;

        Bundle args = getArguments();
        String httpUrl = args == null ? null : args.getString(ARG_URL);

        if (httpUrl == null) {
            // With no URL there is nothing to load, so the listener gets a form_load_error and a
            // dismiss straight away; the null url skips the favicon test.
            handleWebError("connection_not_available_error", "missing_params_error", null);
        } else {

            mWebView.getSettings().setJavaScriptEnabled(true);
            // Copy held in its own variable so the anonymous chrome client can pass the page URL
            // to handleWebError.
            String finalUrl = httpUrl;
            mWebView.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                    // Any ERROR-level console message from the page counts as a load failure,
                    // which reports and dismisses the form unless the page URL ends with
                    // favicon.ico; other levels get the default handling.
                    if (consoleMessage != null && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        String info = consoleMessage.message();
                        handleWebError("Connection_exception", info.isEmpty() ? WebLoadFailure : info, finalUrl);
                        return false;

                    } else
                        return super.onConsoleMessage(consoleMessage);
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // The callback is kept so onActivityResult can answer it later; returning true
                    // below commits to answering it, which the catch does with null when no
                    // activity can handle the chooser intent.
                    mValueCallback = filePathCallback;
                    mFileChooserParams = fileChooserParams;

                    // requestPermissions is asynchronous, so the chooser launch below follows it
                    // without waiting for the user's answer.
                    if (ContextCompat.checkSelfPermission(getLifecycleActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getLifecycleActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, FILE_CHOOSER_REQUEST);
                    }
                    Intent intent = mFileChooserParams.createIntent();
                    try {

                        startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getLifecycleActivity().getApplicationContext(),
                                R.string.FileChooserError, Toast.LENGTH_LONG).show();
                        filePathCallback.onReceiveValue(null);
                    }

                    return true;
                }
            });
            mWebView.setWebViewClient(new NRPresentorWebClient());
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of BACK is consumed, so the key-up and other keys get
                    // default handling; back walks the page history first and dismisses with a
                    // null result once there is none left.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();
                        } else {
                            mListener.onDismiss(null);
                        }
                        return true;
                    }
                    return false;
                }
            });

            mWebView.loadUrl(httpUrl);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only the single Uri in data.getData() is delivered, and null is delivered when no Uri
        // comes back.
        switch (requestCode) {
            case FILE_CHOOSER_REQUEST: {
                Uri[] result = null;
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // Instructs to upload just one file chosen
                        // from file system browser.
                        result = new Uri[]{uri};
                    }
                }
                // mValueCallback must already hold the callback from onShowFileChooser; resultCode
                // is not read, so a cancelled chooser that returns no data delivers null.
                mValueCallback.onReceiveValue(result);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Halts any page load still in progress once the fragment leaves its activity.
        mWebView.stopLoading();
    }

    /**
     * A failure whose URL ends in favicon.ico is only logged, so it never closes the form; any
     * other failure sends an NRError built from the error and info texts, then onDismiss(null).
     * Several callbacks can fire for one load, so the listener may receive more than one error and
     * dismiss.
     */
    void handleWebError(String error, String info, String url) {
        if (url != null && url.endsWith("favicon.ico")) {
            Log.e("ticketFragment", "WebPage Error description:" + info + "url info:" + url);
        } else {
            mListener.onError(new NRError("form_load_error", error, info));
            mListener.onDismiss(null);
        }
    }

    public interface WebFormListener {
        void onDismiss(String result);

        void onError(NRError result);
    }


    public class NRPresentorWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            mLoadingView.setVisibility(View.GONE);
        }

        /**
         * String-based overload; both overloads go through shouldOverrideUrl, so the handling does
         * not depend on which one the platform calls.
         */
        public boolean shouldOverrideUrlLoading(WebView webView, final String url) {
            return shouldOverrideUrl(webView, url);
        }

        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return shouldOverrideUrl(webView, url);
        }

        private boolean shouldOverrideUrl(WebView webView, String url) {
            if (url.startsWith("welrolix://formData/")) {
                String result = "";
                if (url.startsWith("welrolix://formData/")) {
                    result = url.substring(19);
                }
                mListener.onDismiss(result);
                return true;
            } else if (url.startsWith("welrolix://")) {
                if (url.endsWith(ErrorResult)) {

                } else {
                    mListener.onDismiss(null);
                }
                return true;
            } else {
                return false;
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            Log.e("ticketFragment", "something went wrong: " + error.toString());

            String info = error.getDescription().toString();
            // This callback also fires for subresources, so each one's URL is passed on for the
            // favicon check. Main frame failures reach the older overload through super.
            if (!request.isForMainFrame()) {
                handleWebError("Unknown", info.isEmpty() ? WebLoadFailure : info, request.getUrl().toString());
            }

            super.onReceivedError(view, request, error);
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Every HTTP error status, subresources included, goes through handleWebError, so a
            // failing image or script that is not a favicon also closes the form.
            String info = errorResponse.getReasonPhrase();
            handleWebError("Connection_exception", info.isEmpty() ? WebLoadFailure : info, request.getUrl().toString());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // An empty description is replaced by WebLoadFailure so the NRError carries some text.
            handleWebError("Unknown", description.isEmpty() ? WebLoadFailure : description, failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error reports and dismisses; super then applies WebViewClient's
            // default, which cancels the request.
            handleWebError("Connection_exception", error.toString(), error.getUrl());
            super.onReceivedSslError(view, handler, error);
        }
    }

}
