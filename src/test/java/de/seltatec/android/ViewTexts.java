/*
 * Walks a view tree depth first and adds the non-empty text of each TextView to the caller's list.
 * A view that is not VISIBLE is skipped together with all of its children.
 */
package de.seltatec.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/** Collects the texts a view and its visible children show, in layout order. */
public class ViewTexts
{
    public static void collect(View view, List<String> texts)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), texts);
    }
}
