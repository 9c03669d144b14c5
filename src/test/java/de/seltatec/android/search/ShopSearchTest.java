/*
 * Robolectric tests of the search panel in MainActivity. open() taps a component in the bottom
 * bar, building the activity on its first call and then reusing it. It waits until the catalogue
 * provider no longer needs a refresh. submit() sets a query in the SearchView and runs the main
 * looper. The tests then read the result list's row texts through results(), which lays the list
 * out tall enough for every row to be bound. This file's waitFor does not fail by itself when it
 * runs out of rounds: each test asserts afterwards. download() marks a catalogue book as on the
 * device, so the library search has something to find offline.
 */
package de.seltatec.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.TestContentServer;
import de.seltatec.android.ViewTexts;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.shop.ShopFragment;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search panel of the shop (online, content server) and of the library (offline). */
@RunWith(RobolectricTestRunner.class)
public class ShopSearchTest
{
    /**
     * Child indexes in the component bar. SHOP is also the application-component index of the
     * LibraryProvider polled in open().
     */
    private static final int SHOP = 1, LIBRARY = 2;

    @Rule
    public final TestContentServer server = new TestContentServer();

    private final SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    /**
     * Null until the first open(), which builds the activity once for the test. Each later call
     * only switches the component.
     */
    private MainActivity activity;

    @Test
    public void onlineSearchShowsBookAndPageHitsAndIgnoresEmptyQueries() throws Exception
    {
        open(SHOP);
        submit("sprache");
        waitFor(() -> adapter().getItemCount() > 0);
        // Each section opens with its name and its hit count. The "Ausgaben" section has one book
        // hit, and the page hits of "Kindermagazin 1/2024" number three.
        assertEquals(Arrays.asList("Ausgaben", "1", "Sonderheft Sprache", "Nur für Plus-Abonnenten",
                "Kindermagazin 1/2024", "3", "Seite 1"), results().subList(0, 7));
        // The third section, with two page hits, starts at index 12 of the row texts.
        assertEquals(Arrays.asList("Sonderheft Sprache", "2", "Seite 1"), results().subList(12, 15));

        ((ShopFragment) activity.getCurrentFragment()).onQueryTextSubmit("");
        // An empty submitted query leaves the query field as it was.
        assertEquals("sprache", searchView().getQuery().toString());
        // 3 + 6 means the previous results remain: three section headers and 1 + 3 + 2 = 6 hits.
        assertEquals(3 + 6, adapter().getItemCount());

        submit("Xylophon");
        waitFor(() -> view(R.id.layout_shop_search_result_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.recyclerview_shop_search_result).getVisibility());
        assertEquals("Die Suche hat leider keine Treffer ergeben", ((TextView) view(R.id.textview_search_result_empty_message)).getText().toString());
        // The button that repeats the search online is hidden in the shop, which is already
        // online.
        assertEquals(View.GONE, view(R.id.button_search_result_empty_online).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageWhileMoreAreAvailable() throws Exception
    {
        open(SHOP);
        submit("Kinder");
        waitFor(() -> adapter().getItemCount() > 0);
        // 20 of 23 hits in 4 sections: 2 issues found by title, page hits in 3 issues (10, 6, 2)
        assertEquals(4 + 20, adapter().getItemCount());

        scrollToEnd();
        waitFor(() -> adapter().getItemCount() > 24);
        // one more page hit of the third issue, two of a fourth
        assertEquals(24 + 1 + 1 + 2, adapter().getItemCount());
        assertTrue(results().contains("Sonderheft Sprache"));
    }

    @Test
    public void changingTheTextCancelsTheRunningSearch() throws Exception
    {
        open(SHOP);
        submit("Kinder");
        // Changing the text without submitting cancels the search started just above.
        searchView().setQuery("Kinde", false);
        // Twenty rounds of settling and sleeping give the cancelled search time to return. No
        // result and no empty message may appear.
        for (int round = 0; round < 20; round++)
        {
            settle();
            Thread.sleep(25);
        }
        assertEquals(0, adapter().getItemCount());
        assertEquals(View.GONE, view(R.id.layout_shop_search_result_empty).getVisibility());

        submit("Kinder");
        waitFor(() -> adapter().getItemCount() > 0);
        // A new submit loads the first page again: 4 headers and 20 hits.
        assertEquals(24, adapter().getItemCount());
    }

    @Test
    public void librarySearchFindsADownloadedBookWithoutAConnection() throws Exception
    {
        download("kh-2024-01");
        open(LIBRARY);
        // A null active network means there is no connection, so the library search must work on
        // the device's data alone.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        submit("magazin 1/2024");
        // The offline search finishes within submit's settle, so no polling is needed.
        assertEquals(Arrays.asList("Bibliothek", "1", "Kindermagazin 1/2024", "Sprache im Alltag"), results());
        // a word that stands only in the book's description (its long text)
        submit("Bilderbücher");
        assertEquals(Arrays.asList("Bibliothek", "1", "Kindermagazin 1/2024", "Sprache im Alltag"), results());

        submit("Draußen");
        assertEquals(View.VISIBLE, view(R.id.layout_shop_search_result_empty).getVisibility());
        assertEquals("Die Suche in Ihrer Bibliothek hat leider keine Treffer ergeben",
                ((TextView) view(R.id.textview_search_result_empty_message)).getText().toString());
    }

    @Test
    public void fallbackRunsTheLibraryQueryOnlineInTheShop() throws Exception
    {
        download("kh-2024-01");
        open(LIBRARY);
        submit("Draußen");
        // In the library, the empty result shows a button that repeats the query in the online
        // shop.
        view(R.id.button_search_result_empty_online).performClick();
        waitFor(() -> adapter().getItemCount() > 0);

        assertTrue(activity.getCurrentFragment() instanceof ShopFragment);
        assertEquals("Shop", activity.getTitle().toString());
        assertEquals("Draußen", searchView().getQuery().toString());
        assertEquals(Arrays.asList("Kindermagazin 2/2024", "2", "Seite 1"), results().subList(0, 3));
        // The row after the first page hit's heading holds its text snippet, which contains the
        // query.
        assertTrue(results().get(3).contains("Draußen sind Kinder"));
    }

    @Test
    public void aBookHitOpensTheBookAndAPageHitTheReaderAtItsPage() throws Exception
    {
        download("kh-2024-01");
        open(SHOP);
        submit("sprache");
        waitFor(() -> adapter().getItemCount() > 0);

        // Adapter position 1 is the first book hit, just under the "Ausgaben" header.
        click(1);
        Intent book = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("kh-sprache-spezial", book.getStringExtra("bookId"));

        // Position 5 lies in the page hits of kh-2024-01, which is marked downloaded above. The
        // click opens the PDF reader at that hit's page and passes along the query.
        click(5);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderContainerActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("kh-2024-01", page.getStringExtra("bookId"));
        assertEquals("2", page.getStringExtra("startPage"));
        assertEquals("sprache", page.getStringExtra("searchQuery"));
        assertEquals(ReaderContainerActivity.ReaderMode.PDF, page.getSerializableExtra("readerMode"));
    }

    /** Loads the catalogue through the shop and marks the book downloaded, as a finished download does. */
    private void download(final String bookId) throws Exception
    {
        // Opening the shop loads the catalogue, so the book's Realm row exists when it is updated.
        // If the book were missing, findFirst would return null and the update would throw.
        open(SHOP);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.where(Book.class).equalTo("id", bookId).findFirst()
                .setInstallationState(Book.InstallationState.DOWNLOADED.getValue()));
        realm.close();
    }

    private void open(int component) throws Exception
    {
        if (activity == null)
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) activity.findViewById(R.id.component_bar)).getChildAt(component).performClick();
        // the shop loads the catalogue from the server; the library shows what is on the device
        LibraryProvider provider = (LibraryProvider) app.getAppComponent(SHOP);
        // Both the shop and the library wait on the shop's provider, so the catalogue is loaded
        // before any search runs.
        waitFor(() -> !provider.shouldRefresh(false));
    }

    private void submit(String query)
    {
        // true submits the query, as the keyboard's search action would.
        searchView().setQuery(query, true);
        settle();
    }

    private void scrollToEnd()
    {
        RecyclerView list = (RecyclerView) view(R.id.recyclerview_shop_search_result);
        // Scrolling 100000 pixels reaches the end of any result list here, which triggers the next
        // page.
        list.scrollBy(0, 100000);
        settle();
    }

    private void click(int position)
    {
        RecyclerView list = layOutAllRows();
        // Without the tall layout, rows below the screen would have no holder, and itemView would
        // throw.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    private SearchView searchView()
    {
        return (SearchView) view(R.id.searchview_shop);
    }

    private RecyclerView.Adapter<?> adapter()
    {
        return ((RecyclerView) view(R.id.recyclerview_shop_search_result)).getAdapter();
    }

    private View view(int id)
    {
        return activity.findViewById(id);
    }

    /** The texts of the result rows on screen, in order. */
    private List<String> results()
    {
        List<String> texts = new ArrayList<>();
        ViewTexts.collect(layOutAllRows(), texts);
        return texts;
    }

    /** Lays the result list out tall enough for all its rows (the test screen shows only a few). */
    private RecyclerView layOutAllRows()
    {
        RecyclerView list = (RecyclerView) view(R.id.recyclerview_shop_search_result);
        // 1000 by 5000 pixels, set exactly, is tall enough to bind every row these tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list;
    }


    /** Runs the main looper's due work and a few frames, so lists lay out their rows. */
    private static void settle()
    {
        // Idling for 100 ms advances the looper's clock, so delayed tasks run as well as due ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // 400 rounds of at least 25 ms each allow about 10 s for slow server replies.
        for (int round = 0; round < 400 && !done.getAsBoolean(); round++)
        {
            settle();
            Thread.sleep(25);
        }
        // A last settle lays out the rows bound by the final round before the caller reads them.
        settle();
    }
}
