package app.auth.params

/**
 * Marks a function object that returns a value of type R.
 *
 * @param R return type of the function.
 */
interface Callback<out R>
