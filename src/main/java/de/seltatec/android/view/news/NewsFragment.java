/*
 * Shows news channels as a grid of sections, each a header followed by that channel's currently
 * valid articles. loadChannelArticles takes the channel list from the component's data source,
 * queries Realm for matching articles and passes detached copies to NewsAdapter. A
 * RefreshNewsTask, started on resume and on pull-to-refresh, updates the channel index, the slider
 * feed and the data source off the main thread, then reloads the grid. With no category selected
 * the grid is a dashboard: per-channel limits apply and a slider header may appear. A selected
 * category shows one channel in full and survives recreation through the saved instance state.
 * Taps are routed back to MainActivity.
 */
package de.seltatec.android.view.news;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.core.xml.NewsSliderParser;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.news.AppComponentNews;
import de.seltatec.android.news.datasource.rss.NewsDataSourceRss;
import de.seltatec.android.view.AppComponentFragment;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.common.layout.VarColumnGridLayoutManager;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import web.WebClientFactory;
import web.WebRequest;

public class NewsFragment extends AppComponentFragment implements NewsAdapter.NewsGridSelectionListener {

    private NewsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Null means dashboard mode; otherwise it holds the id of the only channel to show. It is
     * restored in onCreate and saved in onSaveInstanceState.
     */
    private String selectedCategoryId = null;

    /**
     * Taken from the component settings in onCreateView; an empty value turns off both the slider
     * header and the slider download.
     */
    private String sliderUrl;

    /**
     * Hands the article id to the component through setNote, then opens it: event-channel articles
     * go to the event screen, all others to the news detail screen.
     */
    private void openArticle(NewsArticle article) {
        ((AppComponentNews) component).setNote(article.getId());
        if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
            ((MainActivity) getActivity()).openEvent(article.getId());
        } else {
            ((MainActivity) getActivity()).openNewsDetail(article.getId());
        }
    }

    private void refreshNews(boolean force) {
        // A new task is created per call, since an AsyncTask can run only once; onResume passes
        // false and pull-to-refresh passes true.
        new RefreshNewsTask(force, (SeltatecAndroidApplication) getActivity().getApplication()).execute();
    }

    /**
     * Runs on the main thread, both at view creation and after each refresh. It also ends the
     * pull-to-refresh spinner.
     */
    private void loadChannelArticles() {

        List<NewsChannel> channels = ((AppComponentNews) component).getDataSource().getChannels();
        List<NewsChannel> gridItems = new ArrayList<>();

        try (Realm realmLocal = Realm.getDefaultInstance()) {

            for (NewsChannel channel : channels) {

                // Only the dashboard caps each channel at its configured number of items; a
                // single-category view lists every matching article.
                int maxArticles = Integer.MAX_VALUE;
                if (selectedCategoryId == null) {
                    maxArticles = channel.getNumberOfDashboardItems();
                }

                if (selectedCategoryId == null || selectedCategoryId.equals(channel.getId())) {

                    NewsChannel dbChannel = realmLocal.where(NewsChannel.class).equalTo("id", channel.getId()).findFirst();
                    // Channels that the data source lists but Realm does not yet hold are skipped
                    // rather than shown empty.
                    if (dbChannel == null) {
                        continue;
                    }

                    // copyFromRealm detaches the channel, so its article list can be cleared and
                    // refilled without a write transaction. The copies also stay usable after
                    // realmLocal closes at the end of the try block.
                    dbChannel = realmLocal.copyFromRealm(dbChannel);
                    gridItems.add(dbChannel);
                    dbChannel.getNewsArticles().clear();

                    List<NewsArticle> newsArticles;

                    // Event articles need only a validTo that has not passed, so upcoming events
                    // appear before their validFrom. Other articles must have now lie between
                    // validFrom and validTo.
                    if (channel.getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
                        newsArticles = realmLocal.where(NewsArticle.class).equalTo("newsChannel.id", dbChannel.getId())
                                .greaterThanOrEqualTo("validTo", new Date())
                                .sort("publicationDate", channel.getSorting() == NewsChannel.Sorting.ASCENDING.getValue() ? Sort.ASCENDING : Sort.DESCENDING)
                                .findAll();
                    } else {
                        newsArticles = realmLocal.where(NewsArticle.class).equalTo("newsChannel.id", dbChannel.getId())
                                .lessThanOrEqualTo("validFrom", new Date())
                                .greaterThanOrEqualTo("validTo", new Date())
                                .sort("publicationDate", channel.getSorting() == NewsChannel.Sorting.ASCENDING.getValue() ? Sort.ASCENDING : Sort.DESCENDING)
                                .findAll();
                    }

                    // Records the full match count before truncation. For example, 12 valid
                    // articles on a dashboard limited to 4 give numberOfArticles 12 but only the
                    // first 4 copies in the list.
                    dbChannel.setNumberOfArticles(newsArticles.size());

                    int articlesToAdd = Math.min(maxArticles, newsArticles.size());
                    for (int articleIndex = 0; articleIndex < articlesToAdd; articleIndex++) {
                        NewsArticle article = newsArticles.get(articleIndex);
                        dbChannel.getNewsArticles().add(realmLocal.copyFromRealm(article));
                    }
                }
            }
        }

        adapter.setChannels(gridItems);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Stores the component id in the arguments bundle, where it survives fragment recreation.
     */
    public static NewsFragment newInstance(int appComponentId) {

        NewsFragment fragment = new NewsFragment();

        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public void onSliderItemSelected(NewsSliderItem sliderItem) {

        MainActivity activity = (MainActivity) getActivity();

        if (sliderItem.getSliderItemType() == NewsSliderItem.SliderItemType.NEWSLETTER.getValue()) {

            activity.showNewsletter();

        } else {

            // open book or weblink
            if (StringUtils.isNotEmpty(sliderItem.getObjectId()) && (sliderItem.getObjectId().toLowerCase().startsWith("http://") || sliderItem.getObjectId().toLowerCase().startsWith("https://"))) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sliderItem.getObjectId())));
            } else {
                // Book ids are lowercased for the lookup and for opening. A book that is missing,
                // deleted or expired produces the catalog-unavailable alert instead.
                Book book = realm.where(Book.class).equalTo("id", sliderItem.getObjectId().toLowerCase()).findFirst();
                if (book == null || book.getInstallationState() == Book.InstallationState.DELETED.getValue() || book.getInstallationState() == Book.InstallationState.EXPIRED.getValue()) {
                    activity.showAlertDialog(getResources().getString(R.string.lvb_library_catalog_unavailable_title),
                            getResources().getString(R.string.lvb_library_catalog_unavailable_body), null,
                            getResources().getString(R.string.lvb_library_catalog_unavailable_button_ok), null);
                } else {
                    activity.openBook(sliderItem.getObjectId().toLowerCase(), getActivity(), null, null, Boolean.FALSE, null, null, true);
                }
            }
        }
    }

    public void setSelectedCategoryId(String selectedCategoryId) {
        this.selectedCategoryId = selectedCategoryId;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the category chosen before recreation; on a fresh start it stays at the value
        // from setSelectedCategoryId, or null.
        if (savedInstanceState != null) {
            selectedCategoryId = savedInstanceState.getString("selectedNewsCategoryId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.home, container, false);

        AppComponentNews appComponent = (AppComponentNews) component;
        // The RSS data source is created only if the component has none yet. If construction
        // throws, the error is logged and the data source stays null.
        if (appComponent.getDataSource() == null) {
            try {
                appComponent.setDataSource(new NewsDataSourceRss(component.getSettings(), app.libraryProvider, app.configuration));
            } catch (Exception e) {
                Log.e("SELTATEC", "could not instantiate news data source: " + Log.getStackTraceString(e));
            }
        }

        sliderUrl = component.getSettings().optString("NewsSliderUrl", "");

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview_news);

        // The adapter starts empty and is filled by loadChannelArticles. The slider header is
        // requested only in dashboard mode with a slider URL.
        adapter = new NewsAdapter(getActivity().getApplicationContext(), realm, new ArrayList<NewsChannel>(), R.layout.news_grid_header, R.layout.news_grid_item,
                selectedCategoryId == null && StringUtils.isNotEmpty(sliderUrl));
        adapter.setGridSelectionListener(this);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        final VarColumnGridLayoutManager layoutManager = new VarColumnGridLayoutManager(getContext(), (int) getResources().getDimension(R.dimen.news_item_width), GridLayoutManager.VERTICAL);
        // With, say, 3 columns, a header spans all 3 and each article takes 1, so every channel
        // starts on a new row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // header must fill whole line
                if (adapter.isHeader(position)) {
                    return layoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout_home);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNews(true);
            }
        });

        // Shows what Realm already holds right away; the refresh started in onResume updates it
        // afterwards.
        loadChannelArticles();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        app.statisticsProvider.trackPageView("News", null);
        refreshNews(false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("selectedNewsCategoryId", selectedCategoryId);
    }

    /*
     * NewsAdapter.NewsGridSelectionListener
     */

    @Override
    public void onArticleSelected(NewsArticle article) {
        openArticle(article);
    }

    @Override
    public void onChannelSelected(NewsChannel channel) {

        ((MainActivity) getActivity()).showNews(appComponentId, channel.getId());

    }

    /**
     * Runs the network refreshes in the background; onPostExecute runs on the main thread and
     * rebuilds the grid from Realm.
     */
    private class RefreshNewsTask extends AsyncTask<String, Void, Void> {

        private SeltatecAndroidApplication application;
        private boolean forceRefresh;

        private RefreshNewsTask(boolean forceRefresh, SeltatecAndroidApplication application) {
            this.forceRefresh = forceRefresh;
            this.application = application;
        }

        @Override
        protected Void doInBackground(String... params) {

            // When offline nothing is fetched, but onPostExecute still reloads the grid and stops
            // the spinner.
            if (!WebUtils.isOnline(getActivity())) {
                return null;
            }

            try {

                // An exception here skips the slider download too, since both share this try
                // block.
                application.libraryProvider.loadChannelIndex(true);

                if (StringUtils.isNotEmpty(sliderUrl)) {

                    WebRequest webRequest = WebClientFactory.getInstance().withBaseUrl("").createRequest(sliderUrl);
                    Map<String, Object> postParameters = new HashMap<String, Object>();
                    postParameters.put("timestamp", new Date().getTime());

                    // The response returned by the request is passed straight to the slider
                    // parser; the request posts the current time as its only parameter.
                    String requestUrl = webRequest.execute(postParameters);

                    new NewsSliderParser().parseNewsSlider(requestUrl);
                }

            } catch (Exception e) {
                Log.d("SELTATEC", "could not refresh news slider items: " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            // Kept in its own try block so a failure in the channel index or slider does not stop
            // the article refresh.
            try {
                ((AppComponentNews) component).getDataSource().refresh(forceRefresh);
            } catch (Exception e) {
                Log.d("SELTATEC", "could not refresh news items: " + e.getLocalizedMessage());
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void output) {
            // Always reached, whether the refreshes succeeded, failed or were skipped offline.
            loadChannelArticles();
        }
    }

}
