/*
 * Robolectric tests of the article detail screen and the two video players. Before each test,
 * readFeeds fills Realm from the rule's server. open() then builds NewsDetailActivity for a stored
 * article id passed in the "newsId" extra. The tests read the screen's views, follow the intents
 * its buttons start into the next activity, and check the player lifecycle through Robolectric's
 * WebView and VideoView shadows.
 */
package de.seltatec.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.TestContentServer;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.news.datasource.rss.NewsDataSourceRss;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.media.HSLVideoPlayerActivity;
import de.seltatec.android.view.media.VideoPlayerActivity;
import de.seltatec.android.view.news.NewsDetailActivity;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/** The article detail screen and the video players for articles read from the content server's feeds. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailTest {

    /**
     * Created anew for each test instance, so the feeds read in readFeeds come from this test's
     * own server.
     */
    @Rule
    public final TestContentServer server = new TestContentServer();

    /**
     * The test application must be SeltatecAndroidApplication, or this cast throws a
     * ClassCastException when the test instance is built.
     */
    private final SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();

    @Before
    public void readFeeds() throws Exception {
        // Passing true forces the read regardless of when the feeds were last refreshed, so every
        // article id used below exists in Realm before the test starts.
        new NewsDataSourceRss(app.getAppComponent(0).getSettings(), app.libraryProvider, app.configuration).refresh(true);
    }

    private ActivityController<NewsDetailActivity> open(String newsId) {
        // The intent carries only the article id. The activity loads everything else from Realm.
        return Robolectric.buildActivity(NewsDetailActivity.class, new Intent(app, NewsDetailActivity.class).putExtra("newsId", newsId)).setup();
    }

    private static String text(NewsDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void articleShowsDateTitleTextLinkAndAnImageThatZooms() throws Exception {
        NewsDetailActivity activity = open("news_n106").get();
        // The expected date is built with the same pattern in the default locale and time zone, so
        // the assertion holds whatever either one is.
        Date published = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse("2025-03-10T09:00:00+0100");
        assertEquals(new SimpleDateFormat("dd. MMMM yyyy").format(published), text(activity, R.id.textview_news_date));
        assertEquals("Hochbeete im Kita-Garten", text(activity, R.id.textview_news_title));
        Spanned longtext = (Spanned) ((TextView) activity.findViewById(R.id.textview_news_longtext)).getText();
        URLSpan[] links = longtext.getSpans(0, longtext.length(), URLSpan.class);
        // links[0] is the first link in the long text. If the text has no link, indexing throws
        // before the assertion.
        assertEquals("https://www.example.org/redaktion/hochbeete", links[0].getURL());
        assertTrue(longtext.toString().startsWith("Ein Hochbeet ist schnell gebaut.") && longtext.toString().contains("Weitere Informationen"));

        // the show button opens the article's https link in the in-app web view
        activity.findViewById(R.id.button_news_show).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExternalWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The show button passes the article's https link to the in-app web view under the extra
        // "URL_TO_LOAD".
        assertEquals("https://www.example.org/redaktion/hochbeete", page.getStringExtra("URL_TO_LOAD"));

        // the image comes from the server; a tap zooms it
        ImageView cover = activity.findViewById(R.id.image_cover);
        // The image loads in the background. The poll ends once the drawable is a bitmap 320
        // pixels wide, the size of the image the server serves for this article.
        NewsDashboardTest.waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 320);
        cover.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.expanded_image).getVisibility());

        // a Facebook post shows its text under a fixed heading
        Realm realm = Realm.getDefaultInstance();
        // copyToRealmOrUpdate stores the unmanaged channel and returns its managed copy. A managed
        // article can only link to that managed copy.
        realm.executeTransaction(r -> {
            NewsChannel social = new NewsChannel();
            social.setId("social");
            social.setChannelType(NewsChannel.ChannelType.FACEBOOK.getValue());
            // Only title and channel are set, so the post has no publication date.
            NewsArticle post = r.createObject(NewsArticle.class, "social_p1");
            post.setTitle("Heute <b>Sommerfest</b>!");
            post.setNewsChannel(r.copyToRealmOrUpdate(social));
        });
        realm.close();
        NewsDetailActivity post = open("social_p1").get();
        // a post without a (readable) publication date shows no date
        assertEquals("", text(post, R.id.textview_news_date));
        // For a Facebook channel the title view shows a fixed heading, and the post's own title
        // moves to the long text.
        assertEquals("Facebook-Beitrag", text(post, R.id.textview_news_title));
        // The HTML tags in the post's title are stripped, and only their text remains.
        assertEquals("Heute Sommerfest!", text(post, R.id.textview_news_longtext));
    }

    @Test
    public void youtubeArticlePlaysInTheEmbeddedPlayerWhichClosingReleases() {
        ActivityController<NewsDetailActivity> controller = open("videos_v3");
        NewsDetailActivity activity = controller.get();
        WebView player = activity.findViewById(R.id.youtubewebview_news);
        // A YouTube article shows the embedded web player and hides the cover image.
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.image_cover).getVisibility());
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(player).getLastLoadDataWithBaseURL();
        // The embed URL carries the video id taken from the article's watch link.
        assertTrue(loaded.data.contains("src=\"https://www.youtube.com/embed/Fng3rSp1e1e\""));

        // Running the whole lifecycle down to destroy is what must release the web view.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(player).wasDestroyCalled());
        // detached from the screen before it is destroyed
        assertNull(player.getParent());
    }

    @Test
    public void bothPlayersPlayAVideoUrlAndRefuseAMissingOne() {
        NewsDetailActivity caller = open("news_n104").get();
        Realm realm = Realm.getDefaultInstance();
        // The expected URL is read from the stored article. It is a plain String, so it stays
        // usable after the Realm is closed.
        String url = realm.where(NewsArticle.class).equalTo("id", "news_n104").findFirst().getVideoUrl();
        realm.close();

        caller.findViewById(R.id.button_news_show).performClick();
        // The show button started the stream player, and building an activity from that intent
        // runs it as the app would.
        HSLVideoPlayerActivity stream = Robolectric.buildActivity(HSLVideoPlayerActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        ShadowVideoView streamView = shadowOf((VideoView) stream.findViewById(R.id.video_view));
        assertEquals(url, streamView.getVideoURIString());
        // Calling the prepared listener stands for the video becoming ready. After that the player
        // must have started it.
        streamView.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, streamView.getCurrentVideoState());

        VideoPlayerActivity.launch(caller, url);
        VideoPlayerActivity simple = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        ShadowVideoView simpleView = shadowOf((VideoView) simple.findViewById(R.id.videoView));
        // The simple player starts playback without waiting for a prepared callback.
        assertEquals(ShadowVideoView.START, simpleView.getCurrentVideoState());
        // the simple player closes when the video ends
        simpleView.getOnCompletionListener().onCompletion(null);
        assertTrue(simple.isFinishing());

        // An intent with no video URL makes each player throw IllegalArgumentException during
        // setup.
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(HSLVideoPlayerActivity.class, new Intent()).setup());
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(VideoPlayerActivity.class, new Intent()).setup());
    }
}
