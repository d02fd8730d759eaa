/*
 * Pairs each production status with a display label and an Android string resource id; UNDEFINED
 * has an empty label and -1 as its id.
 */
package app.model

import dk.alvelor.mymovies3forandroidfree.R

enum class ProductionStatus(val label: String, val stringResId: Int) {
    UNDEFINED("", -1),
    IN_PRODUCTION("In Production", R.string.in_production),
    CANCELLED("Cancelled", R.string.cancelled),
    PLANNED("Planned", R.string.planned),
    RUMORED("Rumored", R.string.rumored),
    POST_PRODUCTION("Post Production", R.string.post_production),
    RELEASED("Released", R.string.released);

    companion object
}
