/*
 * Checks that openExternalWebView starts an activity whose intent, built into
 * ExternalWebViewActivity, makes its WebView load the given URL.
 */
package de.seltatec.android.view.html;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExternalWebViewActivityTest
{
    @Test
    public void showsTheUrlGivenToLoad()
    {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        // A plain Activity serves as the caller; the started intent is caught by its shadow rather
        // than launched.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.openExternalWebView(activity, "http://localhost:8089/terms.html");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Building the web activity from the captured intent runs its set-up, which must load the
        // URL.
        ExternalWebViewActivity web = Robolectric.buildActivity(ExternalWebViewActivity.class, intent).setup().get();
        WebView webView = web.findViewById(R.id.webview_external);
        assertEquals("http://localhost:8089/terms.html", shadowOf(webView).getLastLoadedUrl());
    }
}
