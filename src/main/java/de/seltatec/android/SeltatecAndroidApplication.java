package de.seltatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.herder.kindergartenheute.R;
import de.seltatec.android.basket.BasketProvider;
import de.seltatec.android.core.AppComponent;
import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.core.configuration.ApplicationConfigurationPlist;
import de.seltatec.android.core.database.DatabaseMigration;
import de.seltatec.android.core.download.DownloadProvider;
import de.seltatec.android.core.security.HttpAuthenticator;
import de.seltatec.android.core.utils.encryption.XOREncryption;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.login.LoginProvider;
import de.seltatec.android.news.AppComponentNews;
import de.seltatec.android.statistics.DefaultStatisticsProvider;
import de.seltatec.android.statistics.StatisticsProvider;
import de.seltatec.android.statistics.firebase.FirebaseStatisticsProvider;
import de.seltatec.android.store.StoreProvider;
import de.seltatec.android.view.html.ExternalWebViewActivity;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.Sort;
import tracking.TrackerUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds process-wide state. onCreate fills the configuration and the providers, and other code
 * reads them from the public fields.
 */
public class SeltatecAndroidApplication extends Application
{
    public String versionName;
    // the absolute path to the books directory
    public String booksPath;
    public Hotspot hotspot;
    // the app configuration
    public ApplicationConfiguration configuration;
    /**
     * Set by selectLanguageConfiguration to the single entry, the language match, the Default
     * entry or the first entry, in that order of preference.
     */
    public JSONObject selectedConfiguration;
    public JSONArray languageConfigurations;
    /**
     * Kept in configuration order; each component's position equals its index here, which
     * getAppComponent relies on.
     */
    public ArrayList<AppComponent> appComponents;
    // http authenticator
    public HttpAuthenticator authenticator;
    // login provider
    public LoginProvider loginProvider;
    // shop and library providers
    public StoreProvider storeProvider;
    /**
     * Set only when a component's ControllerClass contains ".shop."; if several do, the last one
     * wins.
     */
    public LibraryProvider libraryProvider;
    // statistics provider
    public StatisticsProvider statisticsProvider;
    // download provider
    public DownloadProvider downloadProvider;
    // basket provider
    public BasketProvider basketProvider;

    /**
     * Creates the covers and books directories inside the private content directory.
     * */
    private void prepareContentDirectories()
    {
        // get the private content directory
        File filesDir = this.getDir("content", Context.MODE_PRIVATE);
        // prepare the covers directory
        File coversDir = new File(filesDir.getAbsolutePath() + File.separator + "covers");
        // The result is ignored; mkdir returns false when the directory already exists, as on
        // every start after the first.
        coversDir.mkdir();
        coversDir.getAbsolutePath();
        // prepare the books directory
        File booksDir = new File(filesDir.getAbsolutePath() + File.separator + "books");
        booksDir.mkdir();
        // The path is stored whether or not this call created the directory.
        booksPath = booksDir.getAbsolutePath();
    }

    /**
     * Loads all app components as they are prepared in the configuration file.
     * The configuration must be already initialized.
     * */
    private void loadAppComponents() throws JSONException
    {
        // The list is rebuilt from scratch on each call.
        appComponents = new ArrayList<>();
        JSONArray jsonAppComponents = this.configuration.getAppComponents();
        // jIndex counts added components. Every entry is added, so it always equals lIndex.
        for (int lIndex = 0, jIndex = 0; lIndex < jsonAppComponents.length(); lIndex++)
        {
            JSONObject jsonAppComponent = jsonAppComponents.getJSONObject(lIndex);
            AppComponent appComponent;
            // ".news." is checked before ".shop.", so a ControllerClass containing both becomes an
            // AppComponentNews.
            if (jsonAppComponent.getString("ControllerClass").contains(".news."))
                appComponent = new AppComponentNews();
            else if (jsonAppComponent.getString("ControllerClass").contains(".shop."))
            {
                LibraryProvider.Sorting sorting;
                // A stored "0", or no stored value, means alphabetical sorting; any other stored
                // value means sorting by date.
                sorting = PreferenceManager.getDefaultSharedPreferences(this).getString("lvb_preferences_library_sorting", "0").equals("0") ? LibraryProvider.Sorting.SORTING_ALPHABETICAL : LibraryProvider.Sorting.SORTING_DATE;
                this.libraryProvider = new LibraryProvider(sorting);
                appComponent = this.libraryProvider;
            }
            else
            {
                appComponent = new AppComponent();
            }
            appComponent.setPosition(jIndex);
            appComponent.application = this;
            // Keys must match the configuration exactly. getString, getBoolean and getJSONObject
            // throw JSONException on a missing key, which aborts the whole load.
            appComponent.setTitle(jsonAppComponent.getString("Name"));
            appComponent.setControllerClass(jsonAppComponent.getString("ControllerClass"));
            appComponent.setCaption(jsonAppComponent.getString("XIBName"));
            appComponent.setIconClass(jsonAppComponent.getString("IconClass"));
            appComponent.setSelected(jsonAppComponent.getBoolean("InitialSelection"));
            appComponent.setVisible(jsonAppComponent.getBoolean("GlobalLibraryProvider"));
            appComponent.setEnabled(jsonAppComponent.getBoolean("GloablSearchProvider"));
            appComponent.isEnabled();
            appComponent.setSummary("");
            appComponent.setSettings(jsonAppComponent.getJSONObject("Parameters"));
            appComponents.add(appComponent);
            jIndex++;
            Log.i("SELTATEC", "------> added appComponent " + appComponent.getTitle() + " with id: " + appComponent.getPosition() +
                    " and class: " + appComponent.getClass());
        }
    }

    /**
     * Selects one and only one app configuration from the list of all available configurations
     * depending on the stored or the device's language. This is only necessary, if we do have
     * more than one configuration. If there is only ONE configuration, it will be used
     * disregarding the device settings.
     * */
    private void selectLanguageConfiguration() throws JSONException
    {
        // With an empty array nothing matches in the loop, and getJSONObject(0) then throws
        // JSONException.
        this.languageConfigurations = this.configuration.getAppLanguages();
        // A single configuration is used without reading or writing any preference.
        if (this.languageConfigurations.length() == 1)
            this.selectedConfiguration = (JSONObject) this.languageConfigurations.get(0);
        else
        {
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // determine language (on first run, we will take the phone's language)
            String language;
            // On first run the device language is used and the flag is cleared, so later runs read
            // the stored language instead.
            if (appPreferences.getBoolean("firstrun", true))
            {
                language = Locale.getDefault().getLanguage();
                appPreferences.edit().putBoolean("firstrun", false).commit();
            }
            else
                language = appPreferences.getString("lvb_preferences_library_language", Locale.getDefault().getLanguage());
            // Compared in upper case; for example, device "de" matches an entry with Language
            // "DE". Entries therefore need upper-case codes.
            String applicationLanguage = language.toUpperCase();
            // for the case that the default language was set
            JSONObject defaultConfiguration = null;
            // find the appropriate app language, if possible at all
            for (int lIndex = 0; lIndex < this.languageConfigurations.length(); lIndex++)
            {
                JSONObject languageConfiguration = this.languageConfigurations.getJSONObject(lIndex);
                // If several entries match, or several are marked Default, the last one in the
                // array wins.
                if (languageConfiguration.optBoolean("Default"))
                    defaultConfiguration = languageConfiguration;
                if (applicationLanguage.equals(languageConfiguration.optString("Language", "")))
                    this.selectedConfiguration = languageConfiguration;
            }
            // no configuration matches the language: fall back to the default or the first one
            if (this.selectedConfiguration == null)
            {
                if (defaultConfiguration == null)
                    this.selectedConfiguration = languageConfigurations.getJSONObject(0);
                else
                    this.selectedConfiguration = defaultConfiguration;
            }
            // Store the selected configuration
            SharedPreferences.Editor editor = appPreferences.edit();
            // The choice is stored so the next start picks the same entry. An entry without
            // Language is stored as "DE".
            editor.putString("lvb_preferences_library_language", this.selectedConfiguration.optString("Language", "DE"));
            editor.commit();
        }
    }

    /**
     * Loads and decrypts the app settings and initializes the configuration and all providers.
     * @throws IOException, JSONException
     * */
    private void loadAppSettings() throws IOException, JSONException
    {
        // load and decrypt the app settings
        InputStream inputStream = getResources().openRawResource(R.raw.appsettings);
        String xorSettingsString = IOUtils.toString(inputStream);
        IOUtils.closeQuietly(inputStream);
        String settingsString = XOREncryption.decrypt(xorSettingsString);
        // Every init call below reads this.configuration, so it must be set first.
        this.configuration = new ApplicationConfigurationPlist(settingsString);
        // init the http authenticator
        this.initHttpAuthenticator();
        // select the configuration for the current language
        this.selectLanguageConfiguration();
        // Generate and set all the appcomponents, if provided in configuration
        this.loadAppComponents();
        // init the login provider
        this.initLoginProvider();

        this.initDownloadProvider();

        // init the store provider
        this.initStoreProvider();
        // Initiate basket provider
        this.initBasketProvider();
        // init the statistics provider
        this.initStatisticsProvider();
    }

    /**
     * The class named in ProviderClass is created by reflection. It needs an accessible
     * no-argument constructor and must implement BasketProvider.
     */
    private void initBasketProvider()
    {
        BasketProvider basketProvider = null;
        if (this.configuration.getBasketProvider() != null)
        {
            // get the controller class provided from the configuration
            JSONObject jsonBasketProvider = this.configuration.getBasketProvider();
            // Any Exception is only logged, including a missing key, a wrong class or a failure in
            // configure. The field then gets null or an instance whose configure did not finish.
            try
            {
                // instantiate with reflection
                Class<?> classObject = Class.forName(jsonBasketProvider.getString("ProviderClass"));
                basketProvider = (BasketProvider) classObject.newInstance();
                // use the configure method
                JSONObject basketConfig = jsonBasketProvider.getJSONObject("Parameters");
                basketProvider.configure(basketConfig);
            }
            catch (Exception exception)
            {
                Log.e("SELTATEC", "could not initialize basket provider: " + Log.getStackTraceString(exception));
            }
            this.basketProvider = basketProvider;
            if (basketProvider != null)
                Log.i("SELTATEC", "initialized basket provider: " + basketProvider.getClass());
        }
    }

    private void initRealmDatabase()
    {
        Realm.init(this);

        // schema version and migration of the database
        DatabaseMigration migration = new DatabaseMigration();
        // Realm compares this with the stored schema and runs DatabaseMigration when they differ.
        // Raise it together with the migration when the model changes.
        long mSchemaVersion = 12;

        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .schemaVersion(mSchemaVersion)
                .migration(migration)
                .allowQueriesOnUiThread(true)
                .allowWritesOnUiThread(true)
                .build();

        Realm.setDefaultConfiguration(realmConfiguration);

        final Realm realm = Realm.getDefaultInstance();
        // make sure the "All" category exists
        BookCategory bookCategoryExists = realm.where(BookCategory.class).equalTo("id", "0").findFirst();
        // The "All" category with id "0" is inserted once; later starts find it and skip the
        // insert.
        if (bookCategoryExists == null)
        {
            final BookCategory allCategory = new BookCategory();
            allCategory.setId("0");
            allCategory.setTitle("All");
            realm.executeTransaction(new Realm.Transaction()
            {
                @Override
                public void execute(Realm realm)
                {
                    realm.copyToRealmOrUpdate(allCategory);
                }
            });
        }

        // books whose download was still in progress are reset to pending
        Iterator<Book> books = realm.where(Book.class).equalTo("installationState", Book.InstallationState.DOWNLOADINPROGRESS.getValue()).sort("validFrom", Sort.DESCENDING).findAll().iterator();
        // At startup no download of this process is running yet, so each in-progress book is reset
        // to pending with progress 0, one transaction per book.
        while (books.hasNext())
        {
            final Book book = books.next();
            realm.executeTransaction(new Realm.Transaction()
            {
                @Override
                public void execute(Realm realm)
                {
                    book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                    book.setDownloadProgress(0);
                    realm.insertOrUpdate(book);
                }
            });
        }
        // Closes the instance opened above. The loaded objects are used only before this line.
        realm.close();
    }

    /**
     * The Parameters entry goes straight to the DownloadProvider constructor. A missing entry or a
     * constructor failure is only logged and leaves the field unchanged.
     */
    private void initDownloadProvider()
    {
        JSONObject providerSettings = this.configuration.getDownloadProvider();
        try
        {
            JSONObject providerParameters = providerSettings.getJSONObject("Parameters");
            downloadProvider = new DownloadProvider(providerParameters);
        }
        catch (Exception exception)
        {
            Log.e("SELTATEC", "could not initialize downloadProvider provider: " + Log.getStackTraceString(exception));
        }
        if (downloadProvider != null)
            Log.i("SELTATEC", "initialized download provider: " + downloadProvider.getClass());
    }

    /**
     * Sets the http authenticator as the default authenticator, if a user name is configured
     * in the content authentication.
     * @throws JSONException
     * */
    private void initHttpAuthenticator() throws JSONException
    {
        // getString throws JSONException if Username is missing. Password is read only when the
        // check passes. Authenticator.setDefault applies to every java.net connection in the
        // process.
        JSONObject anonymousAuthentication = this.configuration.getContentAuthentication();
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(anonymousAuthentication.getString("Username")))
        {
            this.authenticator = new HttpAuthenticator(
                    anonymousAuthentication.getString("Username"),
                    anonymousAuthentication.getString("Password"));
            Authenticator.setDefault(this.authenticator);
        }
    }

    /**
     * Instantiates and configures the login provider, if the configuration provides one.
     * */
    private void initLoginProvider()
    {
        // The same reflection rules apply as for the basket provider: an accessible no-argument
        // constructor, and the class must implement LoginProvider.
        LoginProvider loginProvider = null;
        if (this.configuration.getLoginProvider() != null)
        {
            // get the controller class provided from the configuration
            JSONObject jsonLoginProvider = this.configuration.getLoginProvider();
            try
            {
                // instantiate with reflection
                Class<?> classObject = Class.forName(jsonLoginProvider.getString("ProviderClass"));
                loginProvider = (LoginProvider) classObject.newInstance();
                // use the setConfig method
                loginProvider.setConfig(jsonLoginProvider.getJSONObject("Parameters"));
                loginProvider.setProviderClassName(jsonLoginProvider.getString("ControllerClass"));
                // Called last, so the provider already has its Parameters and class name when it
                // receives the default user.
                loginProvider.onConfigReceived(this.configuration.getDefaultUser());
            }
            catch (Exception exception)
            {
                Log.e("SELTATEC", "could not initialize login provider: " + Log.getStackTraceString(exception));
            }
            this.loginProvider = loginProvider;
            if (loginProvider != null)
                Log.i("SELTATEC", "initialized login provider: " + loginProvider.getClass());
        }
    }

    /**
     * Instantiates the configured statistics provider, or the default one if none is enabled
     * or it could not be created.
     * */
    private void initStatisticsProvider()
    {
        JSONObject statisticsSettings = this.configuration.getStatisticsSettings();
        // Disabled, missing or failing settings all end in DefaultStatisticsProvider, so
        // statisticsProvider is never null after the fallback below.
        if (statisticsSettings != null && statisticsSettings.optBoolean("Enabled", false))
        {
            try
            {
                // An empty or missing Provider name makes Class.forName throw, which is caught
                // below.
                this.statisticsProvider = (StatisticsProvider) Class.forName(statisticsSettings.optString("Provider", "")).newInstance();
            }
            catch (Exception exception)
            {
                Log.e("SELTATEC", "could not initiate statistics provider: " + exception.getMessage());
            }
        }

        if (this.statisticsProvider == null)
            this.statisticsProvider = new DefaultStatisticsProvider();

        this.statisticsProvider.init(this);

        // Firebase collection is switched off whenever another provider is in use, including the
        // default one.
        if (this.statisticsProvider == null || !FirebaseStatisticsProvider.class.isInstance(this.statisticsProvider))
        {
            // Firebase is not the configured statistics provider
            FirebaseStatisticsProvider statisticsProvider = new FirebaseStatisticsProvider();
            statisticsProvider.disableCollection(this);
        }
    }

    /**
     * Instantiates the store provider, if the configuration provides one, and passes the
     * content credentials to it.
     * */
    private void initStoreProvider()
    {
        // The same reflection rules apply: an accessible no-argument constructor, and the class
        // must implement StoreProvider.
        StoreProvider storeProvider = null;
        if (this.configuration.getStoreProvider() != null)
        {
            // get the controller class provided from the configuration
            JSONObject jsonStoreProvider = this.configuration.getStoreProvider();
            try
            {
                // instantiate with reflection: StoreProvider
                Class<?> classObject = Class.forName(jsonStoreProvider.getString("ProviderClass"));
                storeProvider = (StoreProvider) classObject.newInstance();
                // add the credentials
                JSONObject storeConfig = jsonStoreProvider.getJSONObject("Parameters");
                // put changes the Parameters object returned by getJSONObject. A missing
                // credential is written as an empty string.
                storeConfig.put("Username", this.configuration.getContentAuthentication().optString("Username", ""));
                storeConfig.put("Password", this.configuration.getContentAuthentication().optString("Password", ""));
                // use the setConfig method
                storeProvider.setConfig(storeConfig);
            }
            catch (Exception exception)
            {
                Log.e("SELTATEC", "could not initialize store provider: " + Log.getStackTraceString(exception));
            }
            this.storeProvider = storeProvider;
            if (storeProvider != null)
                Log.i("SELTATEC", "initialized store provider: " + storeProvider.getClass());
        }
    }

    /**
     * Returns the app component at the given position.
     * @param index
     * @return AppComponent
     * */
    public AppComponent getAppComponent(int index)
    {
        // index is a component position; out of range throws IndexOutOfBoundsException.
        return this.appComponents.get(index);
    }

    /**
     * Returns the package version name, or an empty string if it could not be obtained.
     * @return string
     * */
    public String getVersionName()
    {
        String versionName = "";
        try {
            // Looks up this app's own package. On failure the method returns "" rather than null.
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException exception)
        {
            Log.e("SELTATEC", "could not obtain app version number: " + Log.getStackTraceString(exception));
        }
        return versionName;
    }

    /**
     * Checks, if the device is connected to the internet, and shows the no internet dialog
     * if it isn't.
     * @return boolean
     * */
    public boolean checkInternetConnection(Context context)
    {
        // Shows the dialog as a side effect. context must be an Activity for the dialog to be
        // displayed.
        boolean connectionIsOnline = WebUtils.isOnline(context);
        if (!connectionIsOnline)
            this.showNoInternetDialog(context);
        return connectionIsOnline;
    }

    /**
     * Opens the given url in the external web view activity.
     * */
    public void openExternalWebView(Activity activity, String url)
    {
        Intent myIntent = new Intent(activity, ExternalWebViewActivity.class);
        // The key must match the one ExternalWebViewActivity reads.
        myIntent.putExtra("URL_TO_LOAD", url);
        activity.startActivity(myIntent);
    }

    /**
     * Prepares the preferences, the content directories, the database and the app settings.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // TrackerUtil's static calls reach the statistics provider through the application
        TrackerUtil.setApplication(this);
        // default user settings
        try
        {
            // false applies the XML defaults only once, so values the user has changed are kept.
            // Directories and the database are prepared before the settings load.
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, false);
            this.prepareContentDirectories();
            // Init the default realm database
            this.initRealmDatabase();
            // Load settings (defaults and property list data)
            this.loadAppSettings();
        }
        catch (Exception exception)
        {
            // Any startup failure is rethrown unchecked. Startup is not partial: the app fails to
            // start.
            throw new RuntimeException(exception);
        }
    }

    // Standard code for sending an e-mail message
    public void sendEmail(Activity context, String to, String subject, String text)
    {
        // ACTION_SENDTO with a mailto URI limits the chooser to e-mail apps.
        Intent sendMessageIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        sendMessageIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendMessageIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(sendMessageIntent, "E-Mail versenden..."));
    }

    public void showAlertDialog(Context context, String message)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(message);
        // The listener does nothing; pressing the button only dismisses the dialog.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // don't do anything
            }
        });
        alertDialog.show();
    }

    public void showNoInternetDialog(Context context)
    {
        this.showAlertDialog(context, this.getResources().getString(R.string.lvb_common_error_no_internet_connection));
    }

    // Show a custom toast at the bottom of the screen
    public void showToast(String webResponse, int duration)
    {
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.toast, null);
        TextView text = root.findViewById(R.id.text);
        text.setText(webResponse);
        // duration goes straight to setDuration, so Toast.LENGTH_SHORT or Toast.LENGTH_LONG is
        // expected.
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(duration);
        toast.setView(root.findViewById(R.id.toast_layout_root));
        toast.show();
    }
}
