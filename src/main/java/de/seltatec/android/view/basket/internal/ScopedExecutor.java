/*
 * Wraps another executor so that after shutdown() nothing new is passed on, and runnables already
 * queued but not yet started are skipped. The flag is checked once on submission and again when
 * the delegate runs the runnable.
 */
package de.seltatec.android.view.basket.internal;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An executor that delegates to another executor until shutdown() is called; after that no further
 * runnables are executed.
 */
public class ScopedExecutor implements Executor {
    private final AtomicBoolean isShutdown = new AtomicBoolean();
    private final Executor delegate;

    public ScopedExecutor(@NonNull Executor executor) {
        delegate = executor;
    }

    @Override
    public void execute(@NonNull Runnable runnable) {
        if (isShutdown.get()) {
            return;
        }

        delegate.execute(
                () -> {
                    runIfNotShutdown(runnable);
                });
    }

    public void shutdown() {
        isShutdown.set(true);
    }

    private void runIfNotShutdown(@NonNull Runnable runnable) {
        if (isShutdown.get()) {
            return;
        }

        runnable.run();
    }
}
