/*
 * Robolectric tests of how MainActivity starts. The first test checks that the component bar gets
 * one button per configured component, with the shipped titles in order, that the first
 * component's fragment is shown and its button selected, and that clicking another button switches
 * the fragment, the title and the selection. The second test breaks the configuration of all four
 * providers, re-runs the application's private init methods by reflection, and checks that each
 * provider stays null while the activity still starts. After every build or click the main looper
 * is idled so that posted work has run before the asserts.
 */
package de.seltatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import de.herder.kindergartenheute.R;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.news.NewsFragment;
import de.seltatec.android.view.shop.ShopFragment;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startShowsTheConfiguredComponentsAndSwitchesBetweenThem()
    {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume; the following idle runs
        // what those steps posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout bar = activity.findViewById(R.id.component_bar);
        // One button per entry of app.appComponents. The titles below assume the shipped
        // configuration lists these four components in this order.
        assertEquals(app.appComponents.size(), bar.getChildCount());
        String[] titles = {"Aktuelles", "Shop", "Bibliothek", "Scanner"};
        for (int index = 0; index < titles.length; index++)
            assertEquals(titles[index], ((Button) bar.getChildAt(index)).getText().toString());
        assertTrue(activity.getCurrentFragment() instanceof NewsFragment);
        assertTrue(bar.getChildAt(0).isSelected());

        // Clicking the second button must replace the fragment, set the activity title to the
        // button's text and move the selected state from button 0 to button 1.
        bar.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof ShopFragment);
        assertEquals("Shop", activity.getTitle().toString());
        assertTrue(bar.getChildAt(1).isSelected());
    }

    @Test
    public void startGoesOnWithoutTheProvidersThatCouldNotBeCreated() throws Exception
    {
        // providers whose class is not there, or whose Parameters are missing
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        // None of these class names exists in the app, so the login, store and basket init methods
        // cannot create their providers. Removing Parameters covers the download provider's other
        // failure path.
        app.configuration.getLoginProvider().put("ProviderClass", "de.seltatec.android.login.Missing");
        app.configuration.getStoreProvider().put("ProviderClass", "de.seltatec.android.store.Missing");
        app.configuration.getBasketProvider().put("ProviderClass", "de.seltatec.android.basket.Missing");
        app.configuration.getDownloadProvider().remove("Parameters");
        // Cleared first so that a null afterwards shows the init set nothing, rather than keeping
        // the provider the application made at start.
        app.downloadProvider = null;
        for (String name : new String[] {"initLoginProvider", "initDownloadProvider", "initStoreProvider", "initBasketProvider"})
        {
            // The init methods are private, so getDeclaredMethod and setAccessible are needed. If
            // an init threw, invoke would wrap the exception and the test would fail, so a passing
            // run shows each init handles its failure itself.
            Method init = SeltatecAndroidApplication.class.getDeclaredMethod(name);
            init.setAccessible(true);
            init.invoke(app);
        }
        assertNull(app.loginProvider);
        assertNull(app.downloadProvider);
        assertNull(app.storeProvider);
        assertNull(app.basketProvider);

        // With all four providers null, the activity must still build and show its first
        // component, the news fragment.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof NewsFragment);
    }
}
