/*
 * Shows a URL passed in by the launching intent inside an in-app WebView, with a toolbar standing
 * in for the action bar and an up button enabled. onCreate sets up the toolbar, finds the WebView
 * and, when the "passedURL" extra is present, calls loadWebView. loadWebView attaches the page
 * client, configures settings and a chrome client, then starts the load. The inner client logs
 * page start and finish, puts the loaded page's title in the toolbar, and reports load errors in a
 * toast. The view field is shared by onCreate and loadWebView, so it must be assigned before
 * loadWebView runs.
 */
package com.cyratec.cyratec;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ExternalWebview extends AppCompatActivity {
    WebView view;
    private static final String TAG = "WebView";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_webview);

        //SUBSTITUTING STRIPPED ACTIONBAR WITH TOOLBAR
        Toolbar myToolbar = findViewById(R.id.toolbar);
        // The title starts blank so the toolbar shows nothing until onPageFinished puts the page
        // title there.
        myToolbar.setTitle("");
        myToolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        setSupportActionBar(myToolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);


        /*
         * WE NEED TO LOAD IN THE EXTRAS SO THAT WE CAN DISPLAY THE LINK INSIDE A BROWSER IN A NATIVE WEB VIEW INSIDE THE APP
         * */
        final Bundle extras = getIntent().getExtras();

        Log.d(TAG, "IN EXTERNAL WEB VIEW");
        /*
         * WE NEED TO LOAD IN THE WEBVIEW ON THE LAYOUT FILE AND DISPLAY THE PASSED IN URL
         * */
        view = findViewById(R.id.webView);
        // A transparent background lets the layout behind the WebView show until the page paints.
        view.setBackgroundColor(Color.TRANSPARENT);

        // Only a non-null passedURL triggers a load; otherwise the WebView stays empty.
        String passedURL = extras.getString("passedURL");
        if(passedURL != null){
            loadWebView(passedURL);
        }
    }

    void loadWebView(String url){
        Log.v(TAG, "WebView ### +++ LOADING URL:" + url + " ++++");
        // The client is attached before loadUrl so the first page's start, finish and error
        // callbacks reach myWebClient, and links followed from the page load inside this view.
        view.setWebViewClient(new myWebClient());
        Log.v(TAG, "WebView ##### LOAD URL=" + url + "#####");

        // Settings turn on JavaScript, file and content access, a wide viewport, and pinch zoom
        // with the on-screen zoom buttons hidden.
        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        view.setWebChromeClient(new WebChromeClient(){

            // For Android 5.0
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
                Log.v(TAG, "WebView ##### 5.0+ File Chooser Upload Message: "+filePath+"#####");
                Log.v(TAG, "WebView ##### 5.0+ File Chooser Params: "+fileChooserParams+"#####");
                return true;

            }

            // For older Android versions
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Log.v(TAG, "WebView ##### File Chooser Upload Message:" + uploadMsg+"#####");
                Log.v(TAG, "WebView ##### File Chooser Accept Type:"+acceptType+"#####");
                Log.v(TAG, "WebView ##### File Chooser Capture:"+capture+"#####");

            }

        });
        // Loading starts last, so every setting and client above applies to the first page.
        view.loadUrl(url);
    }

    /**
     * A non-static inner class, so its callbacks can call the activity's setTitle, findViewById
     * and setSupportActionBar.
     */
    public class myWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Log.v(TAG, "WebView #######################################");
            Log.v(TAG, "WebView # STARTED loading");
            Log.v(TAG, "WebView # URL: " + url);
            Log.v(TAG, "WebView #######################################");

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.v(TAG, "WebView #######################################");
            Log.v(TAG, "WebView # Finished loading");
            Log.v(TAG, "WebView # URL: " + url);
            Log.v(TAG, "WebView #######################################");

            // After each page finishes, both the activity title and the toolbar title take the
            // title the WebView reports for that page.
            setTitle(view.getTitle());
            Toolbar myToolbar = findViewById(R.id.toolbar);
            myToolbar.setTitle(view.getTitle());
            myToolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            // The toolbar is installed again as the support action bar so the new title shows on
            // it.
            setSupportActionBar(myToolbar);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // The code, description and failing URL are joined with no separators, so the toast
            // reads as one run of text.
            Toast.makeText(ExternalWebview.this, "ERROR CODE: " + errorCode + "DESCRIPTION: " + description + "FOR URL: " + failingUrl, Toast.LENGTH_SHORT).show();
            Log.v(TAG, "WebView ERROR CODE: " + errorCode + "DESCRIPTION: " + description + "FOR URL: " + failingUrl);
        }

    }

}
