// Stand-in for ExoMedia (com.devbrackets.android:exomedia): not served; called once the media is prepared.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener
{
    void onPrepared();
}
