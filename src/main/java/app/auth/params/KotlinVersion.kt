/*
 * Represents a major.minor.patch version packed into one Int, each part limited to 0..255, so
 * equality, hashing and ordering all compare that single number. CURRENT is built once from the
 * private holder object.
 */
package app.auth.params

class KotlinVersion(
    private val major: Int,
    private val minor: Int,
    private val patch: Int
) : Comparable<KotlinVersion> {
    private val version: Int = encode(major, minor, patch)

    /**
     * Packs the parts into bits 16-23, 8-15 and 0-7, so 2.1.21 gives 131072 + 256 + 21 = 131349;
     * any part outside 0..255 throws IllegalArgumentException.
     */
    private fun encode(major: Int, minor: Int, patch: Int): Int {
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }
        return major.shl(16) + minor.shl(8) + patch
    }

    override fun toString(): String = "$major.$minor.$patch"

    override fun equals(other: Any?): Boolean {
        return this === other ||
            other is KotlinVersion && this.version == other.version
    }

    override fun hashCode(): Int {
        return version
    }

    /**
     * Plain subtraction cannot overflow because every encoded value lies in 0..16777215.
     */
    override fun compareTo(other: KotlinVersion): Int {
        return this.version - other.version
    }

    companion object {
        @JvmField
        val CURRENT: KotlinVersion = KotlinVersionCurrentValue.get()
    }
}

/**
 * Holds the version of the Kotlin the app is built with (see pom.xml).
 */
private object KotlinVersionCurrentValue {
    fun get(): KotlinVersion = KotlinVersion(2, 1, 21)
}
