package app.customization

import android.widget.ImageView

/**
 * A holder that shows its drag handle while the sections are being reordered.
 */
interface Aligned {
    val dragHandle: ImageView
}
