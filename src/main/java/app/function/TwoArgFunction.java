/*
 * Declares a two-argument function that is also a Callback.
 */
package app.function;

import app.auth.params.Callback;

public interface TwoArgFunction<P, Q, R> extends Callback<R>
{
    R apply(P arg1, Q arg2);
}
