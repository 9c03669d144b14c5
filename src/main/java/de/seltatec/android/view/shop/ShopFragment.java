/*
 * Shows books from the local Realm database as a cover grid, either the books of one shop category
 * with a row of category chips, or every book whose installation state runs from DOWNLOADPENDING
 * up to but not including DELETED, with an optional search panel above the grid. onCreateView
 * reads the component settings, runs loadItems to build the queries, then wires the chips, grid,
 * swipe refresh and search views to their adapters. onResume and change notifications from the
 * library and login providers run reloadContent or loadItems again, so the shown data follows the
 * database. Queries go to one Search source, online in shop mode and offline in library mode,
 * which reports back through the SearchListener callbacks. Tapped books and search hits open
 * through MainActivity.openBook.
 */
package de.seltatec.android.view.shop;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchListener;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;
import de.seltatec.android.core.search.books.BookSearchOffline;
import de.seltatec.android.core.search.books.BookSearchOnline;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.model.User;
import de.seltatec.android.view.AppComponentFragment;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.common.layout.DefaultLinearLayoutManager;
import de.seltatec.android.view.common.layout.VarColumnGridLayoutManager;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import io.realm.OrderedRealmCollection;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.Date;
import java.util.Map;
import java.util.Observable;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONObject;

/**
 * Serves as the listener for every adapter it creates and for the search source, so all user input
 * ends up in this class; update receives the notifications of the observables it registers with.
 */
public class ShopFragment extends AppComponentFragment implements ShopCategoryRecyclerViewAdapter.ClickListener, SearchView.OnQueryTextListener, ShopItemsRecyclerViewAdapter.ClickListener, ShopChipsRecyclerViewAdapter.ClickListener, SearchListener, ShopSearchRecyclerViewAdapter.SearchResultSelectionListener {

    /**
     * Chooses between browsing one category and listing the whole library; viewType is recomputed
     * from the PresentationType setting each time onCreateView runs.
     */
    public enum ShopFragmentViewType {
        SHOP_CATEGORY(0),
        LIBRARY_ALL(1);

        private int code;
        ShopFragmentViewType(int code) {
            this.code = code;
        }

        public int getCode() { return this.code; }
    }

    /**
     * Receives the content id passed to onContentSelected, but only while itemSelectedListener is
     * non-null.
     */
    public interface OnShopItemSelectedListener {
        void onItemSelected(String id);
    }

    private ShopFragmentViewType viewType;
    /**
     * Cleared in library mode so the empty-state observer never shows the hidden chips row again.
     */
    private boolean showCategoryChips = true;

    private OnShopItemSelectedListener itemSelectedListener;

    private View searchLayout;
    private SearchView searchView;
    private RecyclerView searchResultRecyclerView;
    private ShopSearchRecyclerViewAdapter searchAdapter;
    /**
     * Stays null unless SearchEnabled is set; it then holds the online source in shop mode and the
     * offline source in library mode.
     */
    private Search searchSource = null;
    /**
     * Query handed over by a library fragment's online fallback button; it is submitted to the
     * search view once, either at once in setPendingQuery or in onResume, and then cleared.
     */
    private String pendingQuery = null;
    private View searchTeaserSeparator;

    /**
     * These flags are filled from the component settings in onCreateView and stay false when a key
     * is missing.
     */
    private boolean hideUnauthorizedBooks = false;
    private boolean refreshOnLogin = false;
    private boolean searchEnabled = false;
    private boolean searchFallbackOnline = false;

    // Swipe layout
    private SwipeRefreshLayout swipeRefreshLayout;

    // Shop

    private OrderedRealmCollection<Book> books = null;
    private OrderedRealmCollection<BookCategory> categories = null;
    /**
     * Id of the category the user picked; "0" is the default from newInstance and the fallback
     * after an unknown id or a logout with hidden unauthorized books, and it survives recreation
     * through the saved state.
     */
    private String selectedCategoryId;

    private BookCategory selectedCategory;
    /**
     * Category whose children fill the chips row: the selected one if it has subcategories or no
     * parent, otherwise its parent, so picking a leaf keeps its siblings on screen.
     */
    private BookCategory shownCategory;
    private RecyclerView chipsRecyclerView;
    private ShopChipsRecyclerViewAdapter chipsAdapter;

    private RecyclerView itemsRecyclerView;
    private ShopItemsRecyclerViewAdapter itemsAdapter;
    private LibraryProvider libraryProvider;
    private TextView emptyTextView;
    private LinearLayout searchResultLayout;
    private LinearLayout searchResultEmptyLayout;

    /**
     * Passed to the items adapter, where -1 means the grid is not capped.
     */
    private int maxItemCount = -1;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ShopFragment.
     */
    public static ShopFragment newInstance(int appComponentId) {
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        // onCreate reads this key on first creation, so a new fragment starts on category "0".
        args.putString("selectedCategoryId","0");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stops the swipe spinner in every mode, but the rest runs only in shop mode: it re-queries
     * the local data, then starts a full provider reload, or asks for the channel index without
     * forcing when a refresh is already running.
     */
    private void reloadContent() {
        swipeRefreshLayout.setRefreshing(false);

        if (viewType != ShopFragmentViewType.SHOP_CATEGORY) {
            return;
        }

        loadItems();

        if (!libraryProvider.isRefreshing()) {
            libraryProvider.reload();
        } else {
            libraryProvider.loadChannelIndex(false);
        }
    }

    private void setPendingQuery(String query) {
        this.pendingQuery = query;
        // MainActivity shows a component at once (commitNow), so this fragment may have resumed already
        if (isResumed()) {
            // Passing true submits the text, so onQueryTextSubmit runs as it would for a typed
            // search.
            searchView.setQuery(pendingQuery, true);
            pendingQuery = null;
        }
    }

    /**
     * Narrows the query in place, and only when hideUnauthorizedBooks is set. A logged-in user
     * with permissions needs every permission key followed by "|" to occur in allPermissions, so
     * keys A and B require both "A|" and "B|". With no user, or a user without permissions, only
     * books whose allPermissions field is empty remain.
     */
    private void applyPermissionFilter(RealmQuery<Book> booksQuery) {
        if (hideUnauthorizedBooks) {
            User user = app.loginProvider.getUser();
            if (user != null && user.getPermissions().size() > 0) {
                for (Map.Entry entry : user.getPermissions().entrySet()) {
                    booksQuery.and().contains("allPermissions",entry.getKey() + "|");
                }
            } else {
                booksQuery.and().equalTo("allPermissions","");
            }
        }
    }

    /**
     * Calls realm.refresh first so the queries read the newest database state, then rebuilds books
     * as live results sorted newest validFrom first; in shop mode it also rebuilds the categories
     * and hands both to the existing adapters.
     */
    private void loadItems() {
        realm.refresh();

        if (viewType == ShopFragmentViewType.LIBRARY_ALL) {
            // Keeps books whose installation state lies from DOWNLOADPENDING up to but not
            // including DELETED and whose validFrom is not after now.
            RealmQuery<Book> booksQuery = realm.where(Book.class).greaterThanOrEqualTo("installationState",Book.InstallationState.DOWNLOADPENDING.getValue()).and()
                .lessThan("installationState", Book.InstallationState.DELETED.getValue()).and()
                .lessThanOrEqualTo("validFrom", new Date());

            applyPermissionFilter(booksQuery);

            books = booksQuery.sort("validFrom", Sort.DESCENDING).findAll();
        } else {
            // shop mode -> load category items
            selectedCategory = realm.where(BookCategory.class).equalTo("id", selectedCategoryId).findFirst();
            // An unknown or removed id falls back to "0"; selectedCategory is dereferenced right
            // after, so a category with id "0" must exist.
            if (selectedCategory == null) {
                selectedCategoryId = "0";
                selectedCategory = realm.where(BookCategory.class).equalTo("id", selectedCategoryId).findFirst();
            }

            // For example, a leaf under a parent shows the parent's children with the leaf
            // selected, while a top-level or branch category shows its own children.
            if (selectedCategory.getSubcategories().size() > 0 || selectedCategory.getParentCategory() == null) {
                shownCategory = selectedCategory;
            } else {
                shownCategory = selectedCategory.getParentCategory();
            }

            // The chips are the direct children of shownCategory in ascending order.
            categories = realm.where(BookCategory.class).equalTo("parentCategory.id", shownCategory.getId()).sort("order", Sort.ASCENDING).findAll();

            // Books come from the selected category, not from the shown one, and must already be
            // valid.
            RealmQuery<Book> categoryBooksQuery = realm.where(Book.class).equalTo("categories.id", selectedCategory.getId()).and()
                .lessThanOrEqualTo("validFrom", new Date());

            applyPermissionFilter(categoryBooksQuery);

            books = categoryBooksQuery.sort("validFrom", Sort.DESCENDING).findAll();


            // The adapters are still null during the first load from onCreateView, which passes
            // these results to their constructors instead.
            if (itemsAdapter != null) {
                itemsAdapter.updateData(books);
                chipsAdapter.updateCategories(categories, shownCategory, selectedCategory);
            }
        }

    }

    private void setSearchResultVisible(boolean visible) {
        searchResultLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the arguments bundle is read in place of saved state, so the category
        // from newInstance applies; after recreation the saved category applies.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                savedInstanceState = getArguments();
                selectedCategoryId = savedInstanceState.getString("selectedCategoryId");
            }
        } else {
            selectedCategoryId = savedInstanceState.getString("selectedCategoryId");
        }

        // observe login
        if (app.loginProvider != null) {
            // onResume registers again and onPause removes the observer, so login changes are only
            // handled while the fragment is active.
            app.loginProvider.addObserver(ShopFragment.this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only selectedCategoryId is read back in onCreate; viewType comes from the settings again
        // in onCreateView.
        outState.putInt("viewType", viewType.getCode());
        outState.putString("selectedCategoryId", selectedCategoryId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        // The hosting app component must also be the library provider; any other type makes this
        // cast throw ClassCastException.
        libraryProvider = (LibraryProvider)component;

        JSONObject options = component.getSettings();
        // Any PresentationType other than "library", including a missing key, gives shop mode.
        viewType = options.optString("PresentationType","shop").equals("library") ? ShopFragmentViewType.LIBRARY_ALL : ShopFragmentViewType.SHOP_CATEGORY;
        // optDouble returns NaN for a missing key; the value goes to the items adapter, which
        // inverts it for the cover views.
        double defaultCoverAspectRatio = options.optDouble("DefaultCoverAspectRatio");
        hideUnauthorizedBooks = options.optBoolean("HideUnauthorizedPublications",false);
        refreshOnLogin = options.optBoolean("RefreshOnLogin",false);
        searchEnabled = options.optBoolean("SearchEnabled",false);
        searchFallbackOnline = options.optBoolean("SearchFallbackOnline",false);

        view = inflater.inflate(R.layout.fragment_shop, container, false);
        // Set the adapter
        Context context = view.getContext();

        this.emptyTextView = view.findViewById(R.id.textview_shop_empty);

        // Chips RecyclerView
        chipsRecyclerView = view.findViewById(R.id.recyclerview_shop_category_chips);

        // RecyclerView
        itemsRecyclerView = view.findViewById(R.id.recyclerview_shop_list);

        // Setup adapters

        loadItems();

        // Chips data
        if (viewType == ShopFragmentViewType.SHOP_CATEGORY) {
            // The chips adapter reads categories and the two selected categories that the
            // loadItems call above has just computed, so that call must come first.
            chipsRecyclerView.setVisibility(View.VISIBLE);
            DefaultLinearLayoutManager layoutManager = new DefaultLinearLayoutManager(getActivity(), DefaultLinearLayoutManager.HORIZONTAL, false);
            chipsRecyclerView.setLayoutManager(layoutManager);

            chipsAdapter = new ShopChipsRecyclerViewAdapter(this, this.categories);
            chipsAdapter.setSelectedCategories(shownCategory, selectedCategory);
            chipsRecyclerView.setAdapter(chipsAdapter);
            chipsAdapter.setClickListener(this);
        } else {
            // Library: hide category chips
            chipsRecyclerView.setVisibility(View.GONE);
            // Keeps the empty-state observer from showing the hidden chips row again.
            showCategoryChips = false;
        }

        // Item data

        int itemMinWidth = (int) getResources().getDimension(R.dimen.library_item_min_width);
        int margin = (int) getResources().getDimension(R.dimen.default_margin_content);

        // Set margins
        LinearLayout.LayoutParams itemsRecyclerViewParams = (LinearLayout.LayoutParams) itemsRecyclerView.getLayoutParams();
        // The grid gets the content margin on the left, top and right, but none at the bottom.
        itemsRecyclerViewParams.setMargins(margin, margin, margin, 0);
        itemsRecyclerView.setLayoutParams(itemsRecyclerViewParams);

        VarColumnGridLayoutManager gridLayoutManager = new VarColumnGridLayoutManager(context, itemMinWidth, 2);
        itemsRecyclerView.setLayoutManager(gridLayoutManager);
        // true selects the card layout, and the last flag shows the update and download badges
        // only in library mode.
        itemsAdapter = new ShopItemsRecyclerViewAdapter(
                this,
                books,
                maxItemCount,
                true,
                (float)defaultCoverAspectRatio,
                viewType == ShopFragmentViewType.LIBRARY_ALL);

        itemsRecyclerView.setAdapter(itemsAdapter);
        itemsAdapter.setClickListener(this);

        // Empty label
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            // An empty grid hides the grid, and in shop mode the chips row too, and shows the
            // empty label; any content reverses this.
            @Override
            public void onChanged() {
                if (itemsAdapter == null || emptyTextView == null) {
                    return;
                }
                if (itemsAdapter.getItemCount() == 0) {
                    emptyTextView.setVisibility(View.VISIBLE);
                    itemsRecyclerView.setVisibility(View.GONE);
                    if (showCategoryChips) {
                        chipsRecyclerView.setVisibility(View.GONE);
                    }
                } else {
                    emptyTextView.setVisibility(View.GONE);
                    itemsRecyclerView.setVisibility(View.VISIBLE);
                    if (showCategoryChips) {
                        chipsRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        itemsAdapter.registerAdapterDataObserver(observer);
        // Called once by hand so the first layout matches the initial data before any change
        // notification arrives.
        observer.onChanged();

        // Swipe refresh
        swipeRefreshLayout = view.findViewById(R.id.layout_shop);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull forces a fresh channel index load; the spinner is cleared in
                // reloadContent.
                libraryProvider.loadChannelIndex(true);
            }
        });

        // Search

        searchLayout = view.findViewById(R.id.layout_shop_search);

        searchResultEmptyLayout = ((LinearLayout)view.findViewById(R.id.layout_shop_search_result_empty));
        searchView = view.findViewById(R.id.searchview_shop);
        searchTeaserSeparator = view.findViewById(R.id.view_shop_search_teaser_separator);
        searchResultLayout = view.findViewById(R.id.layout_shop_search_result);

        if (searchEnabled) {

            // The separator is shown only when MainActivity's teaser image exists and is visible;
            // the cast requires the host to be MainActivity.
            searchTeaserSeparator.setVisibility(((MainActivity)getActivity()).teaserImage != null && ((MainActivity)getActivity()).teaserImage.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

            TextView emptyMessageTextView = view.findViewById(R.id.textview_search_result_empty_message);
            Button fallbackOnlineButton = view.findViewById(R.id.button_search_result_empty_online);
            if (viewType == ShopFragmentViewType.SHOP_CATEGORY) {
                // online search only
                searchSource = new BookSearchOnline(getActivity());
                emptyMessageTextView.setText("Die Suche hat leider keine Treffer ergeben");

                fallbackOnlineButton.setVisibility(View.GONE);
            } else {
                // offline search only
                searchSource = new BookSearchOffline(getActivity());
                emptyMessageTextView.setText("Die Suche in Ihrer Bibliothek hat leider keine Treffer ergeben");

                if (searchFallbackOnline) {
                    // Hides these results, switches to the component listed just before this one
                    // in app.appComponents and, if that is a ShopFragment, hands it the current
                    // query. The query then runs at once if that fragment has already resumed,
                    // otherwise in its onResume.
                    fallbackOnlineButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Wechselt zur vorhergehenden App-Komponente und übergibt ihr die Suchanfrage
                            ShopFragment.this.setSearchResultVisible(false);

                            // Relies on the online shop component being placed directly before
                            // this library component in app.appComponents.
                            int shopIndex = ShopFragment.this.app.appComponents.indexOf(ShopFragment.this.component) - 1;
                            MainActivity mainActivity = (MainActivity)getActivity();
                            mainActivity.showAppComponent(shopIndex);

                            AppComponentFragment fragment = mainActivity.getCurrentFragment();
                            if (fragment != null && fragment instanceof ShopFragment) {
                                ShopFragment shopFragment = (ShopFragment)fragment;
                                shopFragment.setPendingQuery(searchSource.getQuery());
                            }
                        }
                    });
                } else {
                    fallbackOnlineButton.setVisibility(View.GONE);
                }
            }

            searchSource.setListener(this);

            chipsRecyclerView.setBackgroundColor(Color.TRANSPARENT);

            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(viewType == ShopFragmentViewType.SHOP_CATEGORY ? "Online in allen Ausgaben" : "In heruntergeladenen Katalogen");

            searchResultRecyclerView = view.findViewById(R.id.recyclerview_shop_search_result);
            searchResultRecyclerView.setLayoutManager(new DefaultLinearLayoutManager(context));
            // The adapter pulls its sections and entries from searchSource, so it only needs
            // notifyDataSetChanged when the source reports progress.
            searchAdapter = new ShopSearchRecyclerViewAdapter(getActivity(), R.layout.search_result_header, R.layout.search_result_item, searchSource);
            searchAdapter.setSelectionListener(this);
            searchResultRecyclerView.setAdapter(searchAdapter);

            // Replaces the DefaultLinearLayoutManager set a few lines above; the scroll listener
            // measures this one.
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) ;
            searchResultRecyclerView.setLayoutManager(layoutManager);
            searchResultRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Only downward scrolls count. A page is requested when the first visible
                    // position plus the visible count reaches the item count, so 5 children shown
                    // from position 15 of 20 give 20 >= 20. Nothing is requested while a load runs
                    // or once hasMore is false, and the online source also needs a connection.
                    if (dy > 0) {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                        // load the next page of results when scrolled near the end
                        if (!searchSource.isLoading() && searchSource.hasMore()) {
                            if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                                if (searchSource instanceof BookSearchOffline) {
                                    searchSource.loadMore();
                                } else if (WebUtils.isOnline(getActivity())) {
                                    searchSource.loadMore();
                                }
                            }
                        }
                    }
                }
            });
        } else {
            searchLayout.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Scratch values written by the scroll listener on each downward scroll.
     */
    int firstVisibleItemPosition;
    int visibleItemCount;
    int totalItemCount;

    @Override
    public void onSearchCancelled() {
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Aktualisiert die Views
     */
    @Override
    public void onSearchUpdated() {
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Empty queries are ignored, and so are shop queries when checkInternetConnection fails;
     * otherwise the result panel opens with the list shown and the empty notice hidden, the
     * keyboard focus drops and the search starts. Returning true tells SearchView that the submit
     * was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        SeltatecAndroidApplication mainApp = (SeltatecAndroidApplication) getActivity().getApplication();
        if (StringUtils.isNotEmpty(s) && (viewType == ShopFragment.ShopFragmentViewType.LIBRARY_ALL || mainApp.checkInternetConnection(getActivity()))) {
            setSearchResultVisible(true);
            searchResultRecyclerView.setVisibility(View.VISIBLE);
            searchResultEmptyLayout.setVisibility(View.GONE);
            searchView.clearFocus();
            searchSource.search(s, 3);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Any edit cancels a search still in progress; clearing the field hides the panel, while
        // new text only searches once submitted.
        if (searchSource.isLoading()) {
            searchSource.cancel();
        }
        if (StringUtils.isEmpty(s)) {
            setSearchResultVisible(false);
        }
        return true;
    }

    @Override
    public void onSearchFinished(boolean haveItems) {
        // Visibility depends on the number of result sections, not on haveItems.
        if (searchSource.getResult().getSections().size() > 0) {
            searchResultEmptyLayout.setVisibility(View.GONE);
            searchResultRecyclerView.setVisibility(View.VISIBLE);
        } else {
            searchResultEmptyLayout.setVisibility(View.VISIBLE);
            searchResultRecyclerView.setVisibility(View.GONE);
        }
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onContentSelected(String contentID) {
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(contentID);
        }
    }

    @Override
    public void onSectionClick(View sectionView, int sectionPosition) {
    }

    @Override
    public void onSearchResultSelected(SearchResultSection resultSection, SearchResultEntry resultEntry) {

        // Book sections open the hit's file with the reader defaults. Other sections open in PDF
        // mode with the current query and a start page. A null entry opens the section's first
        // file at page 1 with section index 0.
        String fileID;
        String startPage = null;
        String searchQuery = null;
        Integer sectionIndex = null;
        ReaderContainerActivity.ReaderMode readerMode = null;
        boolean useCompatIfNeeded = false;

        if (resultSection.getType() == SearchResultSection.ResultSectionType.BOOKS) {
            fileID = resultEntry.getFileId();
        } else {
            searchQuery = searchSource.getQuery();
            readerMode = ReaderContainerActivity.ReaderMode.PDF;
            useCompatIfNeeded = true;

            // Offline hits also pass the entry's position within its section; for a null entry the
            // branch below overwrites this with 0.
            if (searchSource.getClass() == BookSearchOffline.class) {
                sectionIndex = Integer.valueOf(resultSection.getEntries().indexOf(resultEntry));
            }

            if (resultEntry == null) {
                fileID = resultSection.getEntries().get(0).getFileId();
                sectionIndex = 0;
                startPage = "1";
            } else {
                fileID = resultEntry.getFileId();
                // Parsing and reformatting normalise the page, so "007" becomes "7"; a page that
                // is not an integer throws NumberFormatException.
                startPage = Integer.toString(Integer.parseInt(resultEntry.getPage()));
            }
        }

        ((MainActivity)getActivity()).openBook(fileID, getActivity(), readerMode, startPage, useCompatIfNeeded, searchQuery, sectionIndex, true);
    }

    /**
     * The name is not used. The choice persists through selectedCategoryId in the saved
     * state.
     */
    @Override
    public void onChipClick(String categoryID, String categoryName) {
        // shop category selected
        selectedCategoryId = categoryID;
        // Re-querying updates both adapters in place, so the chips and the grid switch to the new
        // category.
        loadItems();
    }

    @Override
    public void onItemClick(View view, int position) {

        // The position is the adapter position the holder reports; the book opens with every
        // reader option at its default.
        Book book = itemsAdapter.getItem(position);

        ((MainActivity)getActivity()).openBook(book.getId(),getActivity(), null, null, false, null, null, true);
    }

    @Override
    public void onSearchStarted() {
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // observe login
        if (app.loginProvider != null) {
            app.loginProvider.addObserver(ShopFragment.this);
        }

        // Logs a page view named after the mode before reloading.
        app.statisticsProvider.trackPageView((viewType == ShopFragmentViewType.LIBRARY_ALL ? "Meine Bibliothek" : "Regal"),null);

        reloadContent();

        // A pending query is applied only after the reload, so it searches next to fresh data.
        if (pendingQuery != null) {
            searchView.setQuery(pendingQuery, true);
            pendingQuery = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // observe login
        if (app.loginProvider != null) {
            // Stops login callbacks while paused, matching the registration in onResume.
            app.loginProvider.deleteObserver(ShopFragment.this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        itemSelectedListener = null;
    }

    @Override
    public void update(Observable o, Object data) {
        if (viewType != ShopFragmentViewType.SHOP_CATEGORY) {
            return;
        }

        if (o == libraryProvider) {
            reloadContent();
        } else if (o == app.loginProvider) {
            if (hideUnauthorizedBooks && app.loginProvider.getUser() == null) {
                // logged out, reload base shop category
                selectedCategoryId = "0";
            }
            loadItems();
            if (refreshOnLogin) {
                libraryProvider.loadChannelIndex(true);
            }
        }
    }
}
