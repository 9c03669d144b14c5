package de.seltatec.android.view.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;

import io.realm.Realm;

/**
 * Base of the app's dialogs: gives them the application (which also shows the toasts), a Realm
 * instance from onCreate until onDestroy, and a dialog frame with a title bar.
 */
public class DefaultDialogFragment extends DialogFragment
{
    protected SeltatecAndroidApplication app;

    protected SeltatecAndroidApplication toastHelper;

    protected Realm realm;

    protected int appComponentId;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        app = (SeltatecAndroidApplication) context.getApplicationContext();
        toastHelper = app;
        if (getArguments() != null)
            appComponentId = getArguments().getInt("appComponentId");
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
        realm.close();
    }

    /**
     * Inflates the given layout below a title bar that shows the title.
     */
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutRes, String title)
    {
        View frame = inflater.inflate(R.layout.dialog_frame, container, false);
        ((TextView) frame.findViewById(R.id.dialog_title)).setText(title);
        inflater.inflate(layoutRes, (ViewGroup) frame.findViewById(R.id.dialog_content), true);
        return frame;
    }

    /**
     * Applies the visibility to each view of the dialog that its layout marks with the tag
     * "applyVisibility".
     */
    protected void applyVisibility(View root, int visibility)
    {
        if ("applyVisibility".equals(root.getTag()))
            root.setVisibility(visibility);
        if (root instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++)
                applyVisibility(((ViewGroup) root).getChildAt(index), visibility);
    }
}
