/*
 * Keeps the book library in step with the server and the store. It fetches and parses the channel
 * index on a background task, and it updates stored Book records in Realm when purchases or
 * downloads report back. loadChannelIndex gates fetching through shouldRefresh, whose clock
 * lastUpdated is set only when ChannelIndexTask finishes; the task then asks the store provider to
 * restore purchases. Store results arrive through EventBus, and the store handlers and the
 * finished task end by notifying observers.
 */
package de.seltatec.android.library;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import de.herder.kindergartenheute.R;
import de.seltatec.android.core.AppComponent;
import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.core.events.StorePurchasesUpdatedEvent;
import de.seltatec.android.core.events.StoreTransactionEvent;
import de.seltatec.android.core.xml.ChannelIndexParser;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.login.LoginProvider;
import de.seltatec.android.model.User;
import de.seltatec.android.news.datasource.NewsChannelDataSource;
import de.seltatec.android.store.StoreProvider;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import web.WebClientFactory;
import web.WebRequest;

public class LibraryProvider extends AppComponent implements NewsChannelDataSource
{
    public enum Sorting {
        SORTING_DATE,
        SORTING_ALPHABETICAL
    }

    /**
     * Minimum age of lastUpdated before an unforced refresh is allowed; 30 minutes becomes
     * 1,800,000 ms in shouldRefresh.
     */
    protected int refreshIntervalMinutes = 30;

    /**
     * Time the last channel index task finished; while null, shouldRefresh always returns true.
     */
    private Date lastUpdated;

    private boolean refreshing = false;

    public LibraryProvider(Sorting sorting)
    {
        super();

        lastUpdated = null;

        // Under greenrobot EventBus's onEvent naming, this registration makes both onEvent methods
        // receive matching events posted to the default bus.
        EventBus.getDefault().register(this);
    }

    private void notifyListeners() {
        setChanged();
        notifyObservers();
    }

    public void setLastUpdated(Date date) {
        lastUpdated = date;
    }

    /**
     * The user stays null when no login provider is set. A missing "Url" key makes getString throw
     * JSONException, which is logged, and then no task starts.
     */
    public void loadChannelIndex(boolean force) {
        if (shouldRefresh(force)) {
            try {
                LoginProvider loginProvider = application.loginProvider;
                User user = null;

                if (loginProvider != null) {
                    user = loginProvider.getUser();
                }

                String url = application.selectedConfiguration.getString("Url");
                // The task runs asynchronously, so lastUpdated is unchanged until it completes and
                // a call made before then passes shouldRefresh again.
                new ChannelIndexTask(url, user).execute();
            } catch (JSONException e) {
                Log.e("SELTATEC", "could not parse channelindex: " + Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void clear()
    {
    }

    @Override
    public NewsChannelDataSource load(String urlString, String channelId, ApplicationConfiguration configuration) {
        setRefreshing(true);

        return this;
    }

    /**
     * For each identifier this marks the stored Book paid and, only if it is still NONE, moves it
     * to DOWNLOADPENDING. Identifiers without a Book are skipped, and each round opens and closes
     * its own Realm.
     */
    public void onEvent(StorePurchasesUpdatedEvent event) {
        for (String identifier : event.getIdentifiers()) {
            Realm realm = Realm.getDefaultInstance();
            final Book book = (Book) realm.where(Book.class).equalTo("id", identifier).findFirst();

            if (book != null) {
                // A managed Realm object may be changed only inside a write transaction, so the
                // anonymous transaction captures the final Book.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        book.setPaid(true);

                        if (book.getInstallationState() == Book.InstallationState.NONE.getValue()) {
                            book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                        }
                    }
                });
            }

            realm.close();
        }

        setChanged();
        notifyObservers();
    }

    public void onEvent(StoreTransactionEvent event) {
        // Only the two success types touch the database, applying the same paid and
        // NONE-to-DOWNLOADPENDING update to the Book with the event's identifier.
        if (event.getType() == StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_SUCCESS || event.getType() == StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_SUCCESS) {
            Log.d("SELTATEC", "------> successfully purchased: " + event.getIdentifier() + ", setting paid flag");

            Realm realm = Realm.getDefaultInstance();
            final Book book = (Book) realm.where(Book.class).equalTo("id", event.getIdentifier()).findFirst();

            if (book != null) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        book.setPaid(true);

                        if (book.getInstallationState() == Book.InstallationState.NONE.getValue()) {
                            book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                        }
                    }
                });
            }

            realm.close();
        } else if (event.getType() == StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR || event.getType() == StoreTransactionEvent.StoreEventType.PURCHASE_NATIVE_SUBSCRIPTION_ERROR) {
            application.showToast(event.getMessage(), Toast.LENGTH_LONG);
        } else if (event.getType() == StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_ERROR) {
            application.showToast("Der Kauf konnte nicht abgeschlossen werden.", Toast.LENGTH_LONG);
        }

        setChanged();
        notifyObservers();
    }

    public void reload() {
        setRefreshing(true);
        notifyListeners();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Example: with 30 minutes the threshold is 1,800,000 ms, so an unforced call 20 minutes
     * (1,200,000 ms) after the last update returns false, and one at 30 minutes returns true.
     */
    public boolean shouldRefresh(boolean force) {
        if (force || lastUpdated == null || (lastUpdated != null && (new Date()).getTime() - lastUpdated.getTime() >= refreshIntervalMinutes * 60 * 1000)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts the Book back to DOWNLOADPENDING and shows the failure text with its title; an unknown
     * identifier only opens and closes the Realm.
     */
    public void onDownloadFailed(String identifier) {
        Realm realm = Realm.getDefaultInstance();
        final Book book = realm.where(Book.class).equalTo("id", identifier).findFirst();

        if (book != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                }
            });

            // The title is read before realm.close, because a managed Realm object cannot be read
            // once its Realm is closed.
            application.showToast(String.format(application.getResources().getString(R.string.lvb_library_download_failed), book.getTitle()), Toast.LENGTH_LONG);
        }

        realm.close();
    }

    /**
     * Leaves the Book's state as it is and only shows the finished text with its title.
     */
    public void onDownloadFinished(String identifier) {
        Realm realm = Realm.getDefaultInstance();
        Book book = realm.where(Book.class).equalTo("id", identifier).findFirst();

        if (book != null) {
            application.showToast(String.format(application.getResources().getString(R.string.lvb_library_download_finished), book.getTitle()), Toast.LENGTH_LONG);
        }

        realm.close();
    }

    public void setRefreshing(boolean isRefreshing) {
        refreshing = isRefreshing;
    }

    /**
     * doInBackground fetches and parses the index off the main thread, then onPostExecute records
     * the time, restores purchases and notifies observers on the main thread.
     */
    private class ChannelIndexTask extends AsyncTask<Void, Void, Void> {
        private String url;
        private User user;

        public ChannelIndexTask(String channelIndexUrl, User user) {
            this.url = channelIndexUrl;
            this.user = user;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final WebRequest request = WebClientFactory.getInstance().withBaseUrl("").createRequest(url);

            Map<String, Object> requestValues = new HashMap<String, Object>();
            // The request values are the current time in milliseconds and the user, which may be
            // null.
            requestValues.put("timestamp", (new Date()).getTime());
            requestValues.put("user", user);

            String requestUrl = request.execute(requestValues);

            try {
                ChannelIndexParser parser = new ChannelIndexParser(application, application.authenticator);
                parser.parseChannelIndex(requestUrl);
            } catch (Exception e) {
                // A parse failure is only logged; onPostExecute still sets lastUpdated, so the
                // next unforced refresh waits a full interval.
                Log.e("SELTATEC", "could not parse channelindex: " + Log.getStackTraceString(e));
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(final Void result) {
            setLastUpdated(new Date());

            StoreProvider storeProvider = application.storeProvider;

            if (storeProvider != null) {
                try {
                    storeProvider.restorePurchases();
                } catch (Exception e) {
                    // failures are ignored
                }
            }

            setChanged();
            notifyObservers();
        }
    }
}
