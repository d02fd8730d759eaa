package app.details

import android.widget.ImageView

/**
 * A holder whose row can be moved or swiped; it shows its drag handle while the list is unlocked.
 */
interface ImageViewHolder {
	val dragHandle: ImageView
}
