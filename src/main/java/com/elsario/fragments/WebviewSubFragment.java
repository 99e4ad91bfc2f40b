/*
 * Shows a server web page inside the app. The page name comes from ValueBundle, and the stored
 * phone number, pin, phone language and selected agent are added as query parameters. loadWebView
 * builds the URL, configures the WebView and starts loading. A progress listener fills a bar and
 * then fades out the overlay that holds it.
 */
package com.elsario.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elsario.MainActivity;
import com.elsario.MyWebViewClient;
import com.elsario.R;
import com.elsario.ValueBundle;

import java.util.Locale;

public class WebviewSubFragment extends Fragment
{
    private MainActivity mainActivity;
    private WebView webView;
    private View rootView;
    private ValueBundle valueBundle;

    public static WebviewSubFragment newInstance()
    {
        return new WebviewSubFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof MainActivity)
        {
            mainActivity = (MainActivity) context;
        } else mainActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // valueBundle is read before loadWebView, which needs it for the page name.
        valueBundle = mainActivity.valueBundle;
        rootView = inflater.inflate(R.layout.sub_fragment_webview, container, false);

        loadWebView();

        return rootView;
    }

    private void loadWebView()
    {
        // The page name is placed in the path between slashes, so a page named history makes the
        // path end in history/. The other values go through Uri.Builder and are percent-encoded.
        Uri uri = Uri.parse("https://customers.taxi-service.example/develop/scripts/elsario2/client/" + valueBundle.getWebviewPage() + "/").buildUpon()
                .appendQueryParameter("number", mainActivity.dataStorage.getData("number"))
                .appendQueryParameter("userpin", mainActivity.dataStorage.getData("userpin"))
                .appendQueryParameter("language", Locale.getDefault().getLanguage())
                .appendQueryParameter("agent", mainActivity.getUserSelectedAgent())
                .build();
        String stringUrl = uri.toString();

        webView = (WebView)rootView.findViewById(R.id.webview);
        // Must follow the webView assignment above, because the listener is installed on that
        // field.
        setWebviewLoadListener();
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(stringUrl);
    }

    public void setWebviewLoadListener()
    {
        final ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                progressBar.setProgress(progress);
                // Progress runs from 0 to 100. At 100, the overlay is hidden after a 600 ms delay,
                // so the full bar stays visible briefly before the fade.
                if (progress == 100)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            RelativeLayout rlProgress = (RelativeLayout) rootView.findViewById(R.id.rl_progress);
                            Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.fade_out);
                            rlProgress.startAnimation(anim);
                            // The fade-out animation starts and the view is set to GONE in the
                            // same step.
                            rlProgress.setVisibility(View.GONE);
                        }
                    }, 600);
                }
            }
        });
    }
}
