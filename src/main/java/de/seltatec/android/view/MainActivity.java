/*
 * Builds the main screen from the app's configuration. It sets up the header image, the store and
 * the login listener, then adds one bar button per app component, each of which replaces the
 * content frame with that component's fragment. The selected position is kept in currentComponent,
 * saved across recreation, and used by the dialogs it opens. Other screens call its public helpers
 * to open books, news articles and dialogs. It observes the login provider only so that the menu
 * can switch between login and logout.
 */
package de.seltatec.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.herder.kindergartenheute.R;
import de.seltatec.android.core.AppComponent;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.imprint.ImprintDialogFragment;
import de.seltatec.android.view.news.NewsDetailActivity;
import de.seltatec.android.view.news.NewsFragment;
import de.seltatec.android.view.newsletter.NewsletterDialogFragment;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * The main screen: a bar with the configured app components by title, the optional header image
 * and the screen of the selected component. Its menu offers login or logout and the imprint.
 */
public class MainActivity extends BasicActivity implements Observer
{
    /**
     * Menu item ids; onOptionsItemSelected uses them to tell the items added in
     * onCreateOptionsMenu apart.
     */
    private static final int MENU_LOGIN = 1;
    private static final int MENU_IMPRINT = 2;

    public ImageView teaserImage;

    private LinearLayout componentBar;

    /**
     * Position of the component whose button is highlighted; the newsletter and imprint dialogs
     * receive it.
     */
    private int currentComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        teaserImage = findViewById(R.id.teaser_image);
        // Boolean.TRUE.equals treats a missing (null) setting as false, so the header image stays
        // hidden.
        teaserImage.setVisibility(Boolean.TRUE.equals(app.configuration.getHeaderImage()) ? View.VISIBLE : View.GONE);

        if (app.storeProvider != null)
        {
            // With no "Parameters" object or no "PublicKey" entry, the store is still initialised,
            // with an empty key.
            JSONObject storeParameters = app.configuration.getStoreProvider().optJSONObject("Parameters");
            app.storeProvider.init(this, storeParameters == null ? "" : storeParameters.optString("PublicKey", ""));
        }
        // Paired with deleteObserver in onDestroy, so the provider does not keep a finished
        // activity.
        if (app.loginProvider != null)
            app.loginProvider.addObserver(this);

        componentBar = findViewById(R.id.component_bar);
        // Buttons are added in the order of app.appComponents, and selectComponent later
        // highlights them by this child index.
        for (final AppComponent appComponent : app.appComponents)
        {
            Button button = (Button) getLayoutInflater().inflate(R.layout.main_component_button, componentBar, false);
            button.setText(appComponent.getTitle());
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The button passes the component's own position, which showAppComponent and
                    // selectComponent then use as the index.
                    showAppComponent(appComponent.getPosition());
                }
            });
            componentBar.addView(button);
        }

        // On a fresh start the first component is shown. After recreation the fragment manager
        // restores the fragment on its own, so only the title and highlight are restored.
        if (savedInstanceState == null)
            showAppComponent(0);
        else
            selectComponent(savedInstanceState.getInt("currentComponent", 0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("currentComponent", currentComponent);
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters before super.onDestroy, while app is still set.
        if (app.loginProvider != null)
            app.loginProvider.deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Shows the screen of the component at the given position: the fragment of its
     * ControllerClass, made through the class's static newInstance(int).
     */
    public void showAppComponent(int index)
    {
        AppComponent appComponent = app.getAppComponent(index);
        try
        {
            // The component's ControllerClass must name a Fragment class with a static
            // newInstance(int); the position is passed as that argument.
            Fragment fragment = (Fragment) Class.forName(appComponent.getControllerClass()).getMethod("newInstance", int.class).invoke(null, index);
            showFragment(fragment, index);
        }
        catch (Exception exception)
        {
            // A missing class or method, or a failing newInstance, is only logged, and the current
            // screen stays as it was.
            Log.e("SELTATEC", "could not show app component " + appComponent.getTitle() + ": " + Log.getStackTraceString(exception));
        }
    }

    /**
     * Shows the news component at the given position with the articles of one channel.
     */
    public void showNews(int appComponentId, String channelId)
    {
        NewsFragment fragment = NewsFragment.newInstance(appComponentId);
        fragment.setSelectedCategoryId(channelId);
        // Back returns to the dashboard
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        // Runs the replace immediately, so getCurrentFragment returns the news fragment right
        // after this call.
        getSupportFragmentManager().executePendingTransactions();
        selectComponent(appComponentId);
    }

    public AppComponentFragment getCurrentFragment()
    {
        return (AppComponentFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void showFragment(Fragment fragment, int index)
    {
        // Pops the whole back stack, including any news screen pushed by showNews, so Back does
        // not return to an older component.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        selectComponent(index);
    }

    private void selectComponent(int index)
    {
        currentComponent = index;
        // Highlights the child at index and clears every other child. With three buttons and index
        // 1, only the second button ends up selected.
        setTitle(app.getAppComponent(index).getTitle());
        for (int position = 0; position < componentBar.getChildCount(); position++)
            componentBar.getChildAt(position).setSelected(position == index);
    }

    /**
     * A downloaded book opens in the reader in the given mode at the given page; any other book
     * opens its detail screen.
     */
    public void openBook(String bookId, Activity activity, ReaderContainerActivity.ReaderMode readerMode, String startPage,
                         Boolean useCompatIfNeeded, String searchQuery, Integer sectionIndex, boolean addToHistory)
    {
        // Looks the book up in this activity's Realm, but starts the intent from the given
        // activity.
        Book book = realm.where(Book.class).equalTo("id", bookId).findFirst();
        Intent intent;
        // Only DOWNLOADED or INSTALLED books go to the reader. A book not found in Realm, or in
        // any other state, goes to the detail screen.
        if (book != null && (book.getInstallationState() == Book.InstallationState.DOWNLOADED.getValue()
                || book.getInstallationState() == Book.InstallationState.INSTALLED.getValue()))
        {
            intent = new Intent(activity, ReaderContainerActivity.class);
            // A null mode falls back to PDF.
            intent.putExtra("readerMode", readerMode == null ? ReaderContainerActivity.ReaderMode.PDF : readerMode);
            intent.putExtra("startPage", startPage);
            intent.putExtra("searchQuery", searchQuery);
            // The sectionIndex extra is added only when a value is given, so the reader sees no
            // extra rather than a default.
            if (sectionIndex != null)
                intent.putExtra("sectionIndex", sectionIndex.intValue());
        }
        else
            intent = new Intent(activity, BookDetailActivity.class);
        // Both targets get the book id.
        intent.putExtra("bookId", bookId);
        activity.startActivity(intent);
    }

    public void openNewsDetail(String articleId)
    {
        Intent intent = new Intent(this, NewsDetailActivity.class);
        intent.putExtra("newsId", articleId);
        startActivity(intent);
    }

    public void openEvent(String articleId)
    {
        // Events are opened on the same detail screen as news articles.
        openNewsDetail(articleId);
    }

    public void showNewsletter()
    {
        NewsletterDialogFragment.newInstance(currentComponent).show(getSupportFragmentManager(), "newsletterDialog");
    }

    public void showAlertDialog(String title, String message, String negativeButton, String positiveButton, DialogInterface.OnClickListener listener)
    {
        // The positive button always calls listener. The negative button is added only when given
        // a label, and has no listener, so it just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(positiveButton, listener);
        if (negativeButton != null)
            builder.setNegativeButton(negativeButton, null);
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The login item appears only when a login provider exists. Its label reflects the user at
        // the time the menu is built, and update rebuilds the menu when that changes.
        if (app.loginProvider != null)
            menu.add(Menu.NONE, MENU_LOGIN, Menu.NONE, app.loginProvider.getUser() == null ? R.string.lvb_main_menu_login : R.string.lvb_main_menu_logout);
        menu.add(Menu.NONE, MENU_IMPRINT, Menu.NONE, R.string.lvb_main_menu_imprint);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == MENU_LOGIN)
        {
            // Toggles the login state: with no user it opens the login dialog, otherwise it logs
            // out.
            if (app.loginProvider.getUser() == null)
                app.loginProvider.showLoginDialog(getSupportFragmentManager(), null);
            else
                app.loginProvider.logout();
            return true;
        }
        if (item.getItemId() == MENU_IMPRINT)
        {
            ImprintDialogFragment.newInstance(currentComponent).show(getSupportFragmentManager(), "imprintDialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The login state changed: the menu shows login or logout.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        invalidateOptionsMenu();
    }
}
