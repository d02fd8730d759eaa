package app.customization

/**
 * Every holder of the details list reports the Alignment (row kind) it was made for.
 */
interface CoverView {
    val rowType: Alignment
}
