/*
 * Plays a video from the "url" intent extra in the platform VideoView, with a standard
 * MediaController for play, pause and seeking, and closes itself when playback completes. The
 * static launch method builds the intent. onCreate attaches the controller and the completion
 * listener, sets the URI and calls start right away.
 */
package de.seltatec.android.view.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import de.herder.kindergartenheute.R;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener{

    public static void launch(final Context context, String url) {
        final Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Finishing on completion returns the user to the screen that launched the player as soon
        // as the video ends.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video);
        VideoView videoView = findViewById(R.id.videoView);

        String url = null;
        if (getIntent().getExtras() != null) {
            url = getIntent().getExtras().getString("url");
            if (url != null) {
                MediaController mediaController = new MediaController(this);
                videoView.setMediaController(mediaController);
                videoView.setOnCompletionListener(this);
                videoView.setVideoURI(Uri.parse(url));
                videoView.start();
            }
        }
        // Covers both cases: an intent without an extras bundle, and a bundle without a url value.
        if (url == null) {
            throw new IllegalArgumentException("Must set url extra parameter in intent.");
        }
    }
}
