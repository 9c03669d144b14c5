/*
 * Hosts a WebView in an activity with an up button. onCreate turns on JavaScript and DOM storage
 * and loads the extra URL. The WebViewClient keeps navigation inside the view and puts each
 * finished page's title into the toolbar, and back walks the web history before it leaves. The
 * lifecycle methods pass pause, resume and destroy on to the WebView.
 */
package de.seltatec.android.view.html;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import de.herder.kindergartenheute.R;
import de.seltatec.android.view.BasicActivity;

/**
 * In-app browser: shows the page of the extra "URL_TO_LOAD" and follows its links in place. With
 * the extra "OPEN_IN_BROWSER_ENABLED" the menu offers to open the current page in the browser.
 */
public class ExternalWebViewActivity extends BasicActivity {

    private static final int MENU_OPEN_IN_BROWSER = 1;

    private WebView webView;
    private boolean openInBrowserEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.external_web_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title stays blank until onPageFinished supplies the page title.
        setTitle("");

        openInBrowserEnabled = getIntent().getBooleanExtra("OPEN_IN_BROWSER_ENABLED", false);

        webView = findViewById(R.id.webview_external);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With a WebViewClient set, clicked links load in this view instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                setTitle(view.getTitle());
            }
        });

        String url = getIntent().getStringExtra("URL_TO_LOAD");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (openInBrowserEnabled) {
            // The item is absent unless the extra was true; onOptionsItemSelected recognises it by
            // MENU_OPEN_IN_BROWSER.
            menu.add(Menu.NONE, MENU_OPEN_IN_BROWSER, Menu.NONE, "Im Browser öffnen");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == MENU_OPEN_IN_BROWSER) {
            // This prefers the page shown now, which differs from the extra once links have been
            // followed; the extra is used only while the view has no URL yet.
            String url = webView.getUrl() != null ? webView.getUrl() : getIntent().getStringExtra("URL_TO_LOAD");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the pages visited inside the view; only when no history is left
        // does it close the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        // another screen (the news detail) may have paused the process-wide web view timers
        webView.resumeTimers();
    }

    @Override
    protected void onPause() {
        // The WebView is paused ahead of super.onPause, and onDestroy likewise destroys it ahead
        // of super.onDestroy.
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
