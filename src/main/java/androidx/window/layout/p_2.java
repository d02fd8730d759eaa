/*
 * Declares two calls: one takes an activity, an executor and a listener; the other takes only a
 * listener of that same type.
 */
package androidx.window.layout;

import android.app.Activity;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public interface p_2 {
    void a(@NotNull Activity activity, @NotNull Executor executor, @NotNull g0.a_2<w_2> listener);

    void b(@NotNull g0.a_2<w_2> listener);
}
