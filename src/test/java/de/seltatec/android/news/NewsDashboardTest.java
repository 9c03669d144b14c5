/*
 * Robolectric tests that build MainActivity against the rule's content server and check the news
 * list by row position, by taps and by the intents those taps start. start() must run first in
 * each test, because it stores the controller that news() and the tests read. It returns only once
 * the list holds 13 rows. waitFor alternates main-looper idling with short sleeps until a
 * condition holds or the rounds run out, and NewsDetailTest reuses it. The row helpers scroll a
 * position into view before reading it, because a RecyclerView only has holders for rows it has
 * laid out.
 */
package de.seltatec.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.herder.kindergartenheute.R;
import de.seltatec.android.TestContentServer;
import de.seltatec.android.core.xml.NewsSliderParser;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.newsletter.NewsletterDialogFragment;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The news component in MainActivity, fed by the content server's slider and RSS feeds. */
@RunWith(RobolectricTestRunner.class)
public class NewsDashboardTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own server,
     * whose feeds fill the list and the slider.
     */
    @Rule
    public final TestContentServer server = new TestContentServer();

    /**
     * Null until start() runs. news() and the pause/resume test dereference it.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() throws Exception {
        // setup() drives the activity through create, start and resume. The feeds arrive later
        // from background work, so the row count is polled rather than read at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 13 is the dashboard's full row count for the served feeds. Until it is reached the
        // positions the tests use are not stable, and every test here relies on this wait.
        waitFor(() -> news().getAdapter().getItemCount() == 13);
        return controller.get();
    }

    private RecyclerView news() {
        return controller.get().findViewById(R.id.recyclerview_news);
    }

    /**
     * Package-visible and static so NewsDetailTest can share it. 300 rounds of at least 50 ms each
     * give roughly 15 s. The condition is tested once more after the loop, so a condition met on
     * the last idle still passes, and only a real miss fails with "timed out".
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 300 && !condition.getAsBoolean(); round++) {
            // Idling runs the tasks that background work has posted to the main thread. The sleep
            // then gives that background work time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * scrollToPosition only requests a layout. Idling performs it; otherwise
     * findViewHolderForAdapterPosition returns null for an off-screen row and itemView throws.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The result is a String typed as Object, so assertEquals compares it with the expected text
     * by equals.
     */
    private static Object text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static int visibility(RecyclerView list, int position, int id) {
        return row(list, position).findViewById(id).getVisibility();
    }

    @Test
    public void dashboardShowsEachChannelsNewestArticlesAndAHeaderShowsTheWholeChannel() throws Exception {
        MainActivity activity = start();
        RecyclerView list = news();
        // newest first, expired and not yet valid articles left out, "show all" only when there are more
        assertEquals("Aus der Redaktion", text(list, 0, R.id.news_grid_category_title));
        // The editorial channel shows "show all" because it has more valid articles than the four
        // rows listed below it at positions 1 to 4.
        assertEquals(View.VISIBLE, visibility(list, 0, R.id.textview_news_grid_category_showall));
        String[] titles = {"Hochbeete im Kita-Garten", "Basteln mit Naturmaterial", "Vorlesen in der Kita", "Elterngespräche gut vorbereiten"};
        for (int index = 0; index < titles.length; index++)
            assertEquals(titles[index], text(list, 1 + index, R.id.textview_news_grid_title));
        // events soonest first, with their city
        assertEquals(View.VISIBLE, visibility(list, 5, R.id.textview_news_grid_category_showall));
        assertEquals("Konstanz", text(list, 6, R.id.textview_news_grid_platform));
        assertEquals("Videos", text(list, 9, R.id.news_grid_category_title));
        // The Videos header keeps its space (INVISIBLE, not GONE) while hiding "show all", since
        // that channel has no more articles than it shows.
        assertEquals(View.INVISIBLE, visibility(list, 9, R.id.textview_news_grid_category_showall));
        // YouTube rows bind their title to a different view id than plain article rows.
        assertEquals("Fingerspiele zum Mitmachen", text(list, 10, R.id.textview_news_grid_title_youtube));

        // an event opens the detail screen too
        row(list, 6).performClick();
        // The detail screen receives the id as channel id, underscore and item id, the same form
        // as "news_n106" below.
        assertEquals("events_e1", shadowOf(activity).getNextStartedActivity().getStringExtra("newsId"));

        // the header shows the channel alone: all its valid articles, no slider
        row(list, 0).performClick();
        // The tap on the header switches the list to that channel. Idling lets the switch happen
        // before the list is fetched again.
        shadowOf(Looper.getMainLooper()).idle();
        list = news();
        // 7 is the number of valid articles in the news channel, the same count NewsFeedTest reads
        // from the channel's article list. The expired item is stored but not counted.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals(View.GONE, visibility(list, 0, R.id.recyclerview_news_slider));
        assertEquals(View.INVISIBLE, visibility(list, 0, R.id.textview_news_grid_category_showall));
        // The last row holds the oldest valid article, since the list is newest first.
        assertEquals("Willkommen im neuen Kita-Jahr", text(list, 6, R.id.textview_news_grid_title));
        row(list, 1).performClick();
        // Row 1 is the newest article, which is why its id matches the first title on the
        // dashboard.
        assertEquals("news_n106", shadowOf(activity).getNextStartedActivity().getStringExtra("newsId"));

        // back returns to the dashboard with its slider
        activity.onBackPressed();
        // Idling applies the return to the dashboard before row 0 is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(news(), 0, R.id.recyclerview_news_slider));
    }

    @Test
    public void sliderShowsCurrentItemsThatOpenABookTheNewsletterOrALink() throws Exception {
        MainActivity activity = start();
        Realm realm = Realm.getDefaultInstance();
        // The first slider item opens a book by id, and the catalogue loads separately from the
        // slider. Without this wait the click could find no book and show the unavailable dialog
        // instead.
        waitFor(() -> realm.where(Book.class).equalTo("id", "kh-2024-02").findFirst() != null);
        realm.close();
        RecyclerView slider = row(news(), 0).findViewById(R.id.recyclerview_news_slider);
        // the expired item and the one not valid yet are not shown; the others by position
        assertEquals(4, slider.getAdapter().getItemCount());
        assertEquals("Die neue Ausgabe\nist da", text(slider, 0, R.id.textview_news_slider_item_title));

        row(slider, 0).performClick();
        Intent book = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("kh-2024-02", book.getStringExtra("bookId"));
        row(slider, 1).performClick();
        // The newsletter dialog fragment is committed asynchronously, so the looper must run
        // before it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("newsletterDialog") instanceof NewsletterDialogFragment);
        row(slider, 2).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.org/kita", link.getDataString());
        // a book the catalogue doesn't have
        row(slider, 3).performClick();
        assertEquals(activity.getString(R.string.lvb_library_catalog_unavailable_body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void sliderItemWithoutImageOrColorShowsOnTheMainColor() throws Exception {
        MainActivity activity = start();
        // the feed's only item has no image, no background image, no color and no validity dates
        new NewsSliderParser().parseNewsSlider(server.url("/news/slider-plain.xml"));
        RecyclerView slider = row(news(), 0).findViewById(R.id.recyclerview_news_slider);
        // The adapter learns of the change asynchronously, so the count is polled.
        waitFor(() -> slider.getAdapter().getItemCount() == 1);
        assertEquals("Ohne Bild und Farbe", text(slider, 0, R.id.textview_news_slider_item_title));
        // With neither image nor color, the item's background is a ColorDrawable of the app's main
        // color.
        assertEquals(activity.getResources().getColor(R.color.LVBColorMain),
                ((ColorDrawable) row(slider, 0).findViewById(R.id.layout_news_slider_item).getBackground()).getColor());
    }

    @Test
    public void feedsRefreshAtMostEveryHalfHourUnlessPulledDown() throws Exception {
        start();
        Realm realm = Realm.getDefaultInstance();
        // All stored articles are removed, so any row that comes back must come from reading the
        // feeds again.
        realm.executeTransaction(r -> r.where(NewsArticle.class).findAll().deleteAllFromRealm());
        realm.close();
        // back on the screen: no forced refresh, the feeds are not read again (and empty channels show no header)
        controller.pause().resume();
        // A count of 0 proves the resume read no feed, and that channels left empty show no header
        // either.
        waitFor(() -> news().getAdapter().getItemCount() == 0);

        // The refresh listener lives in SwipeRefreshLayout's private field, so reflection calls it
        // the way a pull gesture would. If the library renames the field, getDeclaredField throws
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(controller.get().findViewById(R.id.swipe_refresh_layout_home))).onRefresh();
        // A forced refresh reads the feeds again and restores all 13 rows.
        waitFor(() -> news().getAdapter().getItemCount() == 13);
    }
}
