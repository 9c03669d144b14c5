package de.seltatec.android.view;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.AppComponent;

import java.util.Observable;
import java.util.Observer;

import io.realm.Realm;

/**
 * Base of the fragments that show one app component. The component is the one at the position
 * given in the argument "appComponentId"; the fragment observes it while it exists.
 */
public class AppComponentFragment extends Fragment implements Observer
{
    protected SeltatecAndroidApplication app;

    protected Realm realm;

    protected AppComponent component;

    protected int appComponentId;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        app = (SeltatecAndroidApplication) context.getApplicationContext();
        if (getArguments() != null)
            appComponentId = getArguments().getInt("appComponentId");
        if (component == null)
        {
            component = app.getAppComponent(appComponentId);
            component.addObserver(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        realm = Realm.getDefaultInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        component.deleteObserver(this);
        realm.close();
    }

    /**
     * Called when the component changes; subclasses reload what they show.
     */
    @Override
    public void update(Observable observable, Object data)
    {
    }
}
