/*
 * Drives MainActivity under Robolectric against the test content server to check the shop and
 * library lists. open clicks an entry of the component bar and waits until that component's
 * LibraryProvider no longer asks for a refresh, which the tests treat as the catalogue fetch
 * having finished; the tests open index 1 for the shop and 2 for the library. texts reads a
 * RecyclerView by creating and binding one holder per adapter position, so the result does not
 * depend on what is laid out on screen. waitFor alternates main-looper idles with short sleeps so
 * background work can post its results back.
 */
package de.seltatec.android.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.TestContentServer;
import de.seltatec.android.ViewTexts;
import de.seltatec.android.core.security.HttpAuthenticator;
import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.core.xml.ChannelIndexParser;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.model.User;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.shop.ShopCategoryRecyclerViewAdapter;

import io.realm.Realm;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShopFragmentTest
{
    @Rule
    public final TestContentServer server = new TestContentServer();

    /**
     * The same application object the activities use, so replacing its authenticator or login user
     * affects the app under test.
     */
    private final SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();

    @Test
    public void shopShowsTheServersCategoriesAndBooksAndAChipShowsItsCategory() throws Exception
    {
        // Four books on the shop's first load, in the order the list presents them.
        MainActivity activity = open(Robolectric.buildActivity(MainActivity.class).setup(), 1);
        assertEquals(Arrays.asList("Alle", "Krippe", "Kita-Alltag"), texts(activity, R.id.recyclerview_shop_category_chips));
        assertEquals(Arrays.asList("Kindermagazin 2/2024", "Kindermagazin 1/2024", "Sonderheft Sprache", "Krippe: Der Start"),
                texts(activity, R.id.recyclerview_shop_list));

        // Chip 1 is Krippe: the chip row then shows Krippe and its subcategory Sprache, and the
        // list narrows to the three books in that category.
        click(activity, R.id.recyclerview_shop_category_chips, 1);
        assertEquals(Arrays.asList("Krippe", "Sprache"), texts(activity, R.id.recyclerview_shop_category_chips));
        assertEquals(Arrays.asList("Kindermagazin 1/2024", "Sonderheft Sprache", "Krippe: Der Start"),
                texts(activity, R.id.recyclerview_shop_list));

        // The first book of the filtered list is kh-2024-01, and tapping it starts the detail
        // screen with that id as the bookId extra.
        click(activity, R.id.recyclerview_shop_list, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("kh-2024-01", started.getStringExtra("bookId"));
    }

    @Test
    public void catalogueRefreshesOnResumeAfterHalfAnHourAndOnPullButNotWithAWrongPassword() throws Exception
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = open(controller, 1);
        // The shop's provider, whose last-update time decides whether a resume triggers a fetch.
        LibraryProvider provider = (LibraryProvider) app.getAppComponent(1);
        List<String> all = texts(activity, R.id.recyclerview_shop_list);
        assertEquals(4, all.size());

        // Deleting a book locally makes any refetch visible: only a new fetch from the server
        // brings it back.
        removeBook("kh-2024-02");
        controller.pause().resume();
        // The condition is never true, so this runs all 80 rounds, about 2 s, giving a refresh
        // time to happen; the list must still lack the first entry, kh-2024-02.
        waitFor(() -> false, 80);
        assertEquals(all.subList(1, 4), texts(activity, R.id.recyclerview_shop_list));
        // Backdating the last update by 31 minutes puts it past the half-hour limit, so the next
        // resume must fetch again and restore all four books.
        provider.setLastUpdated(new Date(System.currentTimeMillis() - 31 * 60 * 1000));
        controller.pause().resume();
        waitFor(() -> !provider.shouldRefresh(false), 400);
        assertEquals(all, texts(activity, R.id.recyclerview_shop_list));

        // Pull-to-refresh must refetch even though the last update is recent.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.layout_shop);
        removeBook("kh-2024-02");
        pull(swipe);
        waitFor(() -> texts(activity, R.id.recyclerview_shop_list).size() == 4, 400);
        assertEquals(all, texts(activity, R.id.recyclerview_shop_list));
        assertFalse(swipe.isRefreshing());

        // A wrong password makes the fetch fail; the log is cleared first so refused only sees
        // messages from this pull.
        app.authenticator = new HttpAuthenticator("kiga-content", "falsch");
        ShadowLog.clear();
        pull(swipe);
        // After the refused fetch the spinner must stop and the list keeps the four books already
        // stored.
        waitFor(() -> refused() && !swipe.isRefreshing(), 400);
        assertTrue(refused());
        assertFalse(swipe.isRefreshing());
        assertEquals(all, texts(activity, R.id.recyclerview_shop_list));
    }

    @Test
    public void hiddenUnauthorizedPublicationsShowOnlyWithTheirPermission() throws Exception
    {
        // The setting must be on before the shop opens, so the first list already hides the
        // publication that needs a permission: 3 of the 4 books remain.
        app.getAppComponent(1).getSettings().put("HideUnauthorizedPublications", true);
        MainActivity activity = open(Robolectric.buildActivity(MainActivity.class).setup(), 1);
        assertFalse(texts(activity, R.id.recyclerview_shop_list).contains("Sonderheft Sprache"));
        assertEquals(3, texts(activity, R.id.recyclerview_shop_list).size());

        // KH_PLUS matches the permission stored for the special edition.
        User user = new User();
        user.setUserName("erzieherin");
        user.getPermissions().put("KH_PLUS", "1");
        // The login provider's user field is private, so it is written by reflection before
        // listeners are notified.
        FieldUtils.writeField(app.loginProvider, "user", user, true);
        // Removed first so that the book can only reappear through a new catalogue fetch.
        removeBook("kh-sprache-spezial");
        app.loginProvider.notifyChanged();
        // RefreshOnLogin fetches the catalogue again, which brings the removed book back
        waitFor(() -> texts(activity, R.id.recyclerview_shop_list).contains("Sonderheft Sprache"), 400);
        assertTrue(texts(activity, R.id.recyclerview_shop_list).contains("Sonderheft Sprache"));
    }

    @Test
    public void libraryShowsDownloadedAndPendingBooksWithTheirStatus() throws Exception
    {
        // Parses the catalogue before opening the library so the states below can be set on stored
        // books.
        new ChannelIndexParser(app, app.authenticator).parseChannelIndex(server.url("/content/channelindex.xml"));
        try (Realm realm = Realm.getDefaultInstance())
        {
            // kh-2024-01 is installed at version 2 while the index's latest is 3, kh-krippe-start
            // is waiting for download, and kh-2024-02 is downloaded at its latest version 2.
            realm.executeTransaction(r -> {
                Book old = r.where(Book.class).equalTo("id", "kh-2024-01").findFirst();
                old.setVersion("2");
                old.setInstallationState(Book.InstallationState.INSTALLED.getValue());
                r.where(Book.class).equalTo("id", "kh-krippe-start").findFirst().setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                Book current = r.where(Book.class).equalTo("id", "kh-2024-02").findFirst();
                current.setVersion("2");
                current.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
            });
        }
        MainActivity activity = open(Robolectric.buildActivity(MainActivity.class).setup(), 2);
        // Sizes are formatted from the stub PDFs the server delivers, so the expected texts follow
        // whatever files are in stubs.
        String size1 = FormatUtils.formatFileSize(new File("stubs/data/content/kh-2024-01/heft.pdf").length());
        String size4 = FormatUtils.formatFileSize(new File("stubs/data/content/kh-krippe-start/heft.pdf").length());
        // Three books appear; the entries for kh-2024-01 and kh-krippe-start show a file size
        // after the title, kh-2024-02 does not.
        assertEquals(Arrays.asList("Kindermagazin 2/2024", "Kindermagazin 1/2024", size1, "Krippe: Der Start", size4),
                texts(activity, R.id.recyclerview_shop_list));
        // The library hides the category chips.
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerview_shop_category_chips).getVisibility());

        // Position 1 is kh-2024-01, which is installed, so tapping it starts the reader rather
        // than the detail screen.
        click(activity, R.id.recyclerview_shop_list, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderContainerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("kh-2024-01", started.getStringExtra("bookId"));
    }

    @Test
    public void categoryRowsShowTheirTitleAndBookCount() throws Exception
    {
        MainActivity activity = open(Robolectric.buildActivity(MainActivity.class).setup(), 1);
        Realm realm = Realm.getDefaultInstance();
        // The adapter is fed root categories (parent id 0) sorted by their order field and
        // attached to a new list that is never laid out; texts binds each row directly.
        ShopCategoryRecyclerViewAdapter adapter = new ShopCategoryRecyclerViewAdapter(activity.getCurrentFragment(), realm, 0.75f) {};
        adapter.updateData(realm.where(BookCategory.class).equalTo("parentCategory.id", "0").sort("order", Sort.ASCENDING).findAll());
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Each row yields its title and then its book count: 3 for Krippe and 2 for Kita-Alltag.
        assertEquals(Arrays.asList("Krippe", "3 Bücher", "Kita-Alltag", "2 Bücher"), texts(list));
    }

    /**
     * Assumes the controller has already run setup, so the component bar exists; waits up to 400
     * rounds, about 10 s, for the fetch.
     */
    private MainActivity open(ActivityController<MainActivity> controller, int component) throws Exception
    {
        MainActivity activity = controller.get();
        ((LinearLayout) activity.findViewById(R.id.component_bar)).getChildAt(component).performClick();
        LibraryProvider provider = (LibraryProvider) app.getAppComponent(component);
        waitFor(() -> !provider.shouldRefresh(false), 400);
        return activity;
    }

    /**
     * findFirst returns null for an unknown id, so this only works for books that are stored.
     */
    private static void removeBook(String id)
    {
        try (Realm realm = Realm.getDefaultInstance())
        {
            realm.executeTransaction(r -> r.where(Book.class).equalTo("id", id).findFirst().deleteFromRealm());
        }
    }

    /**
     * setRefreshing(true) sets the spinner state a pull gesture would, then the private listener
     * is read by reflection and called directly.
     */
    private static void pull(SwipeRefreshLayout swipe) throws Exception
    {
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) FieldUtils.readField(swipe, "mListener", true)).onRefresh();
    }

    /**
     * True once the channel index error message has been logged under that tag.
     */
    private static boolean refused()
    {
        return ShadowLog.getLogsForTag("SELTATEC").stream().anyMatch(log -> log.msg.contains("error during channelindex parsing"));
    }

    /** Runs the main looper while background work goes on, until done or after rounds * 25 ms. */
    private static void waitFor(BooleanSupplier done, int rounds) throws InterruptedException
    {
        // Stops early once done holds; with 400 rounds the limit is about 10 s.
        for (int round = 0; round < rounds && !done.getAsBoolean(); round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs work posted after the final check, and runs once even when done held
        // from the start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getChildAt counts laid-out children, so position only works for items currently on screen;
     * the idle lets the click's posted work run.
     */
    private static void click(MainActivity activity, int recycler, int position)
    {
        ((RecyclerView) activity.findViewById(recycler)).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews of a list's items, as its adapter binds them, in order. */
    private static List<String> texts(MainActivity activity, int id)
    {
        return texts((RecyclerView) activity.findViewById(id));
    }

    /**
     * The unchecked cast lets createViewHolder and bindViewHolder take the adapter's own holder
     * type.
     */
    @SuppressWarnings("unchecked")
    private static List<String> texts(RecyclerView list)
    {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int position = 0; position < adapter.getItemCount(); position++)
        {
            // Creates a fresh holder per position using its view type, so every item counts,
            // including those never shown.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            ViewTexts.collect(holder.itemView, texts);
        }
        return texts;
    }

}
