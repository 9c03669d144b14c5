package de.seltatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import de.herder.kindergartenheute.R;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.news.NewsFragment;
import de.seltatec.android.view.shop.ShopFragment;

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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout bar = activity.findViewById(R.id.component_bar);
        assertEquals(app.appComponents.size(), bar.getChildCount());
        String[] titles = {"Aktuelles", "Shop", "Bibliothek", "Scanner"};
        for (int index = 0; index < titles.length; index++)
            assertEquals(titles[index], ((Button) bar.getChildAt(index)).getText().toString());
        assertTrue(activity.getCurrentFragment() instanceof NewsFragment);
        assertTrue(bar.getChildAt(0).isSelected());

        bar.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof ShopFragment);
        assertEquals("Shop", activity.getTitle().toString());
        assertTrue(bar.getChildAt(1).isSelected());
    }
}
