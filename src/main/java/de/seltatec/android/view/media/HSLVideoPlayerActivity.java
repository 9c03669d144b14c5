/*
 * Plays a video from the URL passed as the "url" intent extra, using ExoMedia's VideoView. The
 * static launch method builds that intent and starts the activity. onCreate then reads the extra
 * and hands the parsed URI to the view, and registers the activity as the prepared listener, so
 * playback begins only when onPrepared is called back.
 */
package de.seltatec.android.view.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

import de.herder.kindergartenheute.R;

/**
 * Video player based on the ExoMedia library.
 */
public class HSLVideoPlayerActivity extends Activity implements OnPreparedListener {

    private VideoView videoView;

    /**
     * The extra key "url" here must match the key onCreate reads back.
     */
    public static void launch(final Context context, String url) {
        final Intent intent = new Intent(context, HSLVideoPlayerActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public void onPrepared() {
        videoView.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_hsl_view);
        videoView = findViewById(R.id.video_view);
        // The listener is registered before the URI is set, so it is in place before loading
        // starts.
        videoView.setOnPreparedListener(this);

        String url = null;
        if (getIntent().getExtras() != null) {
            url = getIntent().getExtras().getString("url");
            if (url != null) {
                videoView.setVideoURI(Uri.parse(url));
            }
        }
        // Also reached when the intent carries no extras at all; throwing here ends creation
        // instead of leaving an empty player on screen.
        if (url == null) {
            throw new IllegalArgumentException("Must set url extra parameter in intent.");
        }
    }
}
