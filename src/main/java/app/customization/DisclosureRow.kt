package app.customization

import android.widget.ImageView

/**
 * A configurable field holder that shows its drag handle while the fields are being edited.
 */
interface DisclosureRow {
    val dragHandle: ImageView
}
