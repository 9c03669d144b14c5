package de.seltatec.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Retrofit hands enqueued calls' callbacks to the main thread only when it sees a Dalvik VM; under
 * Robolectric it would run them on OkHttp's thread. This shadow gives Retrofit the main-thread
 * executor it uses on a device. Use with {@code @Config(shadows = ShadowRetrofitPlatform.class,
 * instrumentedPackages = "retrofit2")}.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform
{
    @Implementation
    protected Executor defaultCallbackExecutor()
    {
        Handler main = new Handler(Looper.getMainLooper());
        return main::post;
    }
}
