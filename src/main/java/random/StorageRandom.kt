/*
 * A RandomBase whose impl is fetched from implStorage on every read.
 */
package random

import java.util.Random

internal class StorageRandom : RandomBase() {
    private val implStorage = ImplStorage()

    override val impl: Random get() = implStorage.get()
}
