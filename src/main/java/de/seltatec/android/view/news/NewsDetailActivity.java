/*
 * Shows one news article, looked up in Realm by the id passed in the launching intent. onCreate
 * binds the views and wires the buttons, then bindNewsContent fills them; it runs again whenever
 * the library provider notifies this observer. Content takes one of two paths. A YouTube video is
 * embedded in a web view through an iframe. Otherwise the cover image is loaded, and tapping it
 * starts zoomToExpandedImage, which animates a full-size copy that a second tap reverses. On
 * tablets the activity runs as a window of 75% of the screen, and it widens to full size while an
 * image is zoomed.
 */
package de.seltatec.android.view.news;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.androidquery.AQuery;
import com.androidquery.AbstractAQuery;
import com.github.chrisbanes.photoview.PhotoView;

import de.herder.kindergartenheute.R;
import de.seltatec.android.core.utils.UIUtils;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.view.BasicActivity;
import de.seltatec.android.view.common.YoutubeWebView;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.media.HSLVideoPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;

public class NewsDetailActivity extends BasicActivity implements Observer {

    /**
     * Pattern for the date line: two-digit day, a dot, the full month name in the default locale,
     * then a four-digit year; a null publication date is shown as an empty string instead.
     */
    private static SimpleDateFormat publicationDateFormat = new SimpleDateFormat("dd. MMMM yyyy");

    /**
     * Loaded once in onCreate and read again by every bindNewsContent and openNewsLink call, so
     * later provider updates re-render from this same object.
     */
    private NewsArticle newsArticle;
    private String newsId;

    private ImageView coverImage;
    private TextView dateView;
    private TextView titleView;
    private TextView longtextView;
    private Button showButton;
    private Button buySubscriptionButton;
    private Button loginButton;
    private YoutubeWebView youtubeWebView;

    private PhotoView expandedImage;
    /**
     * Read from the platform's short animation time after the first bind; it is only used by the
     * zoom animations, which start on a click.
     */
    private int animationDuration;
    /**
     * Holds whichever zoom animation is running, so the next zoom in or out can cancel it first;
     * each animation's end and cancel callbacks reset it to null.
     */
    private Animator currentAnimator;

    /**
     * Set in onCreate from the device_size resource being "XLARGE"; it decides the theme, the 75%
     * window size, the full-screen zoom and the fade transition on finish.
     */
    private boolean isTablet;

    /**
     * Returns result code 103 with an empty intent and closes, leaving the caller to act on it;
     * finishWithLogin differs only by returning 102.
     */
    private void finishWithSubscription() {

        Intent resultIntent = new Intent();
        setResult(103, resultIntent);

        finish();

    }

    private void finishWithLogin() {

        Intent resultIntent = new Intent();
        setResult(102, resultIntent);

        finish();

    }

    /**
     * An external URL takes precedence over a video URL; if both are empty the tap does nothing.
     */
    private void openNewsLink() {
        if (StringUtils.isNotEmpty(newsArticle.getExternalUrl())) {

            Intent linkIntent = null;

            String url = newsArticle.getExternalUrl();
            if (url.toLowerCase().startsWith("https:")) {

                linkIntent = new Intent(this, ExternalWebViewActivity.class);
                linkIntent.putExtra("URL_TO_LOAD", url);
                linkIntent.putExtra("OPEN_IN_BROWSER_ENABLED", true);

            } else {
                // Any other scheme, including plain http, is handed to the system through
                // ACTION_VIEW.
                linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            startActivity(linkIntent);

        } else if (StringUtils.isNotEmpty(newsArticle.getVideoUrl())) {

            // Reached only when there is no external URL; for YouTube channels the button is
            // hidden by bindNewsContent, so in practice this plays non-YouTube videos.
            HSLVideoPlayerActivity.launch(this, newsArticle.getVideoUrl());

        }
    }

    /**
     * Tears the web view down so a playing video stops and its resources go with the activity; the
     * null check makes a second call a no-op.
     */
    private void releaseWebView() {

        if (youtubeWebView != null) {

            // Detached from its parent before destroy(), since a web view that is still attached
            // to the hierarchy should not be destroyed.
            ViewGroup viewGroup = (ViewGroup) youtubeWebView.getParent();
            viewGroup.removeView(youtubeWebView);

            youtubeWebView.clearHistory();
            youtubeWebView.clearCache(true);
            youtubeWebView.loadUrl("about:blank");
            youtubeWebView.onPause();

            youtubeWebView.removeAllViews();
            youtubeWebView.destroyDrawingCache();
            // WebView.pauseTimers is process-wide, so this pauses JavaScript timers for every web
            // view in the app, not only this one.
            youtubeWebView.pauseTimers();

            youtubeWebView.destroy();
            youtubeWebView = null;
        }
    }

    /**
     * Can run many times, once from onCreate and again on each observer update, so every branch
     * sets visibility explicitly rather than relying on the previous state.
     */
    private void bindNewsContent() {

        dateView.setText(newsArticle.getPublicationDate() == null ? "" : publicationDateFormat.format(newsArticle.getPublicationDate()));

        // All three buttons are hidden first; only the show button can be made visible again
        // below.
        showButton.setVisibility(View.GONE);
        buySubscriptionButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        // shown for an external URL, or for a video that the embedded YouTube view does not play
        if (StringUtils.isNotEmpty(newsArticle.getExternalUrl()) || (StringUtils.isNotEmpty(newsArticle.getVideoUrl())
                && newsArticle.getNewsChannel().getChannelType() != NewsChannel.ChannelType.YOUTUBE.getValue())) {
            showButton.setVisibility(View.VISIBLE);
        }

        // Facebook posts get a fixed heading, and their title is rendered as HTML in the body text
        // instead.
        if (newsArticle.getNewsChannel().getChannelType() == NewsChannel.ChannelType.FACEBOOK.getValue()) {
            titleView.setText("Facebook-Beitrag");
            longtextView.setText(Html.fromHtml(newsArticle.getTitle()));

        } else {

            titleView.setText(newsArticle.getTitle());

            String html = "";
            // The "more information" link is appended only when there is long text. An article
            // with a URL but no long text gets an empty body and relies on the show button.
            if (StringUtils.isNotEmpty(newsArticle.getLongtext())) {
                html += newsArticle.getLongtext();

                if (StringUtils.isNotEmpty(newsArticle.getExternalUrl())) {
                    html += "<br><br><a href=\"" + newsArticle.getExternalUrl() + "\" target=\"_blank\">Weitere Informationen</a><br><br>";
                }
            }

            html += "";

            longtextView.setText(Html.fromHtml(html));
        }

        // youtube video
        if (StringUtils.isNotEmpty(newsArticle.getVideoUrl()) && newsArticle.getNewsChannel().getChannelType() == NewsChannel.ChannelType.YOUTUBE.getValue()) {

            // Embedded YouTube path: the cover image is hidden and the web view stays visible;
            // JavaScript has to be enabled for the embedded player to run.
            coverImage.setVisibility(View.GONE);

            youtubeWebView.setWebChromeClient(new WebChromeClient());

            WebSettings webSettings = youtubeWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            final String url = newsArticle.getVideoUrl().replace("https://www.youtube.com/watch?v=", "https://www.youtube.com/embed/");
            String frameVideo = "<html><body><iframe width=\"100%\" height=\"100%\" src=\"" + url + "\" frameborder=\"0\"></iframe></body></html>";

            // Loading the markup with the YouTube base URL gives the iframe page that origin
            // rather than an empty one; the embed URL is recorded as the history URL.
            youtubeWebView.loadDataWithBaseURL("https://www.youtube.com", frameVideo, "text/html", "UTF-8", url);


        } else {

            // Every non-YouTube article takes the image path, even one that has a video URL; that
            // video is reached through the show button.
            youtubeWebView.setVisibility(View.GONE);

            // image
            String fullUrl = newsArticle.getImageUrlBig();

            if (StringUtils.isEmpty(fullUrl)) {
                coverImage.setVisibility(View.GONE);
            } else {

                coverImage.setVisibility(View.VISIBLE);
                AbstractAQuery<AQuery> target = new AQuery(coverImage);

                // A bitmap already in AQuery's cache is shown right away as the preset while the
                // image loads; otherwise the blank drawable stands in for it. The image call
                // enables memory and file caching and uses blank as its fallback.
                Bitmap cachedImage = target.getCachedImage(fullUrl);
                if (cachedImage == null) {
                    cachedImage = BitmapFactory.decodeResource(getResources(), R.drawable.blank);
                }

                target.id(coverImage).image(fullUrl, true, true, 0, R.drawable.blank, cachedImage, 0, Float.MAX_VALUE);

                coverImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Taps that arrive before any bitmap is present are ignored, so
                        // zoomToExpandedImage always has a bitmap to copy.
                        if (coverImage == null || coverImage.getDrawable() == null) {
                            return;
                        }

                        if (((BitmapDrawable) coverImage.getDrawable()).getBitmap() == null) {
                            return;
                        }

                        zoomToExpandedImage(coverImage);
                    }
                });

            }
        }
    }

    /**
     * Copies the thumbnail's bitmap into the expanded view and animates it from the thumbnail's
     * bounds to the container's bounds. It also sets the click handler that reverses the
     * animation.
     */
    private void zoomToExpandedImage(final ImageView imageView) {

        // on tablets the window uses the full screen while the image is zoomed
        if (isTablet) {
            // The window is widened to the full display before the bounds are measured, so the
            // zoom target covers the whole screen.
            DisplayMetrics metrics = UIUtils.getDisplayMetrics(getBaseContext());
            getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);
        }

        // A zoom already running is cancelled so that two animator sets never drive the same
        // properties at once.
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        expandedImage.setImageBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap());

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // Both rectangles are shifted by the container's global offset, which puts the start and
        // end positions in the container's coordinates.
        imageView.getGlobalVisibleRect(startBounds);
        findViewById(R.id.container).getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScale;

        float finalImageRatio = (float) finalBounds.width() / finalBounds.height();
        float startImageRatio = (float) startBounds.width() / startBounds.height();

        // Widens the start box to the final aspect ratio so scaling does not distort. Example: a
        // 200x100 thumbnail and a 1000x1500 container give ratios 2.0 and 0.67, so the else branch
        // runs: startScale = 200/1000 = 0.2, start height = 300, and top and bottom each move out
        // by 100.
        if (finalImageRatio > startImageRatio) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // The thumbnail is made invisible while the copy is on screen; the reverse animation
        // restores it.
        imageView.setAlpha(0f);
        expandedImage.setVisibility(View.VISIBLE);

        // Pivoting at the top-left corner makes scaling grow from the same point that View.X and
        // View.Y place, so the position and scale animations line up.
        expandedImage.setPivotX(0f);
        expandedImage.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        // The three text views fade to alpha 0 alongside the zoom. onOptionsItemSelected reads the
        // title's alpha 0 to know an image is expanded.
        set.play(ObjectAnimator.ofFloat(expandedImage, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImage, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_Y, startScale, 1f))
                .with(ObjectAnimator.ofFloat(dateView, View.ALPHA, 0f))
                .with(ObjectAnimator.ofFloat(titleView, View.ALPHA, 0f))
                .with(ObjectAnimator.ofFloat(longtextView, View.ALPHA, 0f));
        set.setDuration(animationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
            }
        });
        set.start();
        // Stored after start() so the next tap, or the next zoom, can cancel this set.
        currentAnimator = set;

        // Upon clicking the zoomed-in image, it should zoom back down to the original bounds
        // and show the thumbnail instead of the expanded image.
        final float finalStartScale = startScale;
        // The reverse animation goes back to the start bounds and scale captured at zoom-in time;
        // finalStartScale is a final copy because the anonymous listener cannot read the mutable
        // local.
        expandedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentAnimator != null) {
                    currentAnimator.cancel();
                }

                // Animate position, scale and text alpha in parallel,
                // back to their original values.
                AnimatorSet set = new AnimatorSet();
                set.play(ObjectAnimator.ofFloat(expandedImage, View.X, startBounds.left))
                        .with(ObjectAnimator.ofFloat(expandedImage, View.Y, startBounds.top))
                        .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_X, finalStartScale))
                        .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_Y, finalStartScale))
                        .with(ObjectAnimator.ofFloat(dateView, View.ALPHA, 1f))
                        .with(ObjectAnimator.ofFloat(titleView, View.ALPHA, 1f))
                        .with(ObjectAnimator.ofFloat(longtextView, View.ALPHA, 1f));
                set.setDuration(animationDuration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Both end and cancel restore the thumbnail and hide the copy, so a
                        // reverse zoom that is interrupted still leaves the page in its normal
                        // state.
                        imageView.setAlpha(1f);
                        expandedImage.setVisibility(View.GONE);
                        currentAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        imageView.setAlpha(1f);
                        expandedImage.setVisibility(View.GONE);
                        currentAnimator = null;
                    }
                });
                set.start();
                currentAnimator = set;

                // back to the 75% window on tablets
                if (isTablet) {
                    DisplayMetrics metrics = UIUtils.getDisplayMetrics(getBaseContext());
                    // Integer division truncates before multiplying. For example, a width of 1280
                    // gives 12 * 75 = 900 pixels.
                    getWindow().setLayout(metrics.widthPixels / 100 * 75, metrics.heightPixels / 100 * 75);
                }
            }
        });
    }

    /**
     * Reads the article, inflates and wires the views, and binds them once; observer registration
     * follows the same pattern as onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Only phones switch to AppTheme. setTheme must come before super.onCreate and
        // setContentView to affect the inflated views.
        boolean isXLarge = getResources().getString(R.string.device_size).equals("XLARGE");
        this.isTablet = isXLarge;
        if (!isTablet) {
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle("");

        // on tablets the detail view is shown as a window of 75% of the screen
        if (isTablet) {
            DisplayMetrics metrics = UIUtils.getDisplayMetrics(getBaseContext());
            // Same 75% sizing as after a zoom-out. The white toolbar with a close icon and no
            // elevation makes the window look like a dialog.
            getWindow().setLayout(metrics.widthPixels / 100 * 75, metrics.heightPixels / 100 * 75);
            toolbar.setBackgroundColor(Color.WHITE);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_close);
            getSupportActionBar().setElevation(0f);
        }

        newsId = getIntent().getStringExtra("newsId");
        // bindNewsContent and openNewsLink dereference this result directly, so an article with
        // this id has to exist in Realm when the activity starts.
        newsArticle = realm.where(NewsArticle.class).equalTo("id", newsId).findFirst();

        coverImage = findViewById(R.id.image_cover);
        youtubeWebView = findViewById(R.id.youtubewebview_news);
        dateView = findViewById(R.id.textview_news_date);
        titleView = findViewById(R.id.textview_news_title);
        longtextView = findViewById(R.id.textview_news_longtext);
        expandedImage = findViewById(R.id.expanded_image);

        showButton = findViewById(R.id.button_news_show);
        buySubscriptionButton = findViewById(R.id.button_news_buy_subscription);
        loginButton = findViewById(R.id.button_news_login);

        // Needed so that anchors rendered by Html.fromHtml, such as the appended "Weitere
        // Informationen" link, respond to taps.
        longtextView.setMovementMethod(LinkMovementMethod.getInstance());

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewsLink();
            }
        });

        buySubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithSubscription();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithLogin();
            }
        });


        bindNewsContent();

        // Retrieve and cache the system's default "short" animation time.
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Registers for provider changes; each notification calls update, which re-binds the
        // content.
        if (app.libraryProvider != null) {
            app.libraryProvider.addObserver(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is released before super.onDestroy so embedded playback is stopped and torn
        // down together with the activity.
        releaseWebView();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Title alpha 0 means the image is zoomed. Home then triggers the expanded image's
            // click handler to zoom back out, and a second press finishes the activity.
            if (titleView.getAlpha() == 0) {
                // we are in full screen image rendering two steps back on home
                expandedImage.callOnClick();
            } else {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Deregistered while paused, so provider updates cannot re-bind views that are off screen;
        // onResume registers again.
        if (app.libraryProvider != null) {
            app.libraryProvider.deleteObserver(this);
        }

        // On tablets a finishing activity fades out rather than using the default transition; this
        // must be set right after the finish.
        if (isFinishing() && isTablet) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        app.statisticsProvider.trackPageView("Newsdetailseite", null);

        if (app.libraryProvider != null) {
            app.libraryProvider.addObserver(this);
        }

    }

    @Override
    public void update(Observable o, Object arg) {
        // Observer callback: re-renders the whole page from newsArticle, which for YouTube
        // articles also reloads the embedded player.
        bindNewsContent();
    }

}
