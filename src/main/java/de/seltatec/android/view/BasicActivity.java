package de.seltatec.android.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.seltatec.android.SeltatecAndroidApplication;

import io.realm.Realm;

/**
 * Base of the app's activities: gives them the application and a Realm instance that is open
 * from onCreate until onDestroy.
 */
public class BasicActivity extends AppCompatActivity
{
    protected SeltatecAndroidApplication app;

    protected Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        app = (SeltatecAndroidApplication) getApplication();
        realm = Realm.getDefaultInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        realm.close();
    }
}
