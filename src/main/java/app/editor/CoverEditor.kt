/*
 * Lets the user choose a front and a back cover image and tick four confirmation checkboxes, then
 * puts the two image paths into the contribute request. bindView wires up the views. Tapping an
 * empty cover slot asks the fragment to start picking, and the chosen file arrives through
 * setFrontPath or setBackPath; tapping a filled slot clears it. Every change to a path or a
 * checkbox re-runs isComplete and enables or disables the fragment's Done menu to match. The paths
 * survive hiding and saved state, and bindView redisplays any path that is already set.
 */
package app.editor

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.core.CoverImageUtils
import app.core.DateFormatter
import app.model.MovieField
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

class CoverEditor(
    context: Context,
    private val barcode: String?,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(
    context,
    fragmentWeakRef,
    MovieField.COVERS
) {
    /**
     * The four confirmation boxes; isComplete needs all of them checked, so bindView must assign
     * them before isComplete is first read.
     */
    private var barcodeConfirm: CheckBox? = null
    private var coversCleanConfirm: CheckBox? = null
    private var onlyCoverConfirm: CheckBox? = null
    private var scannedCoversConfirm: CheckBox? = null
    private var frontImage: ImageView? = null
    private var backImage: ImageView? = null
    private var frontLabel: TextView? = null
    private var backLabel: TextView? = null
    private var frontRemove: LinearLayout? = null
    private var backRemove: LinearLayout? = null
    /**
     * Cover slot size in pixels, read from dimension resources in bindView and passed to the
     * bitmap decoder; it is zero until bindView runs.
     */
    private var coverWidth = 0
    private var coverHeight = 0
    /**
     * Local paths of the chosen covers. An empty string means no cover, and the TextUtils.isEmpty
     * checks treat null the same way.
     */
    private var frontPath: String? = ""
    private var backPath: String? = ""

    override fun getLayoutId(): Int = R.layout.contribute_covers

    /**
     * The front cover path goes into the request's country field and the back path into its
     * language field; nothing else in the request is set here.
     */
    override fun buildState(): AddMissingDataRequest {
        val request = AddMissingDataRequest()
        request.country = frontPath
        request.language = backPath
        return request
    }

    /**
     * Must run before setFrontPath or setBackPath is called from outside, because those methods
     * dereference these views with !! and use the cover size read here.
     */
    override fun bindView(editorView: View) {
        barcodeConfirm = editorView.findViewById(R.id.barcode_confirm)
        coversCleanConfirm = editorView.findViewById(R.id.covers_are_clean_confirm)
        onlyCoverConfirm = editorView.findViewById(R.id.only_cover_confirm)
        scannedCoversConfirm = editorView.findViewById(R.id.scanned_covers_confirm)
        coverWidth = resources.getDimension(R.dimen.create_title_cover_width).toInt()
        coverHeight = resources.getDimension(R.dimen.create_title_cover_height).toInt()
        val coverContainer = editorView.findViewById<RelativeLayout>(R.id.cover_container)
        val coverBackContainer = editorView.findViewById<RelativeLayout>(R.id.cover_back_container)
        frontImage = editorView.findViewById(R.id.cover)
        backImage = editorView.findViewById(R.id.cover_back)
        frontLabel = editorView.findViewById(R.id.cover_label)
        backLabel = editorView.findViewById(R.id.cover_back_label)
        frontRemove = editorView.findViewById(R.id.cover_remove)
        backRemove = editorView.findViewById(R.id.cover_back_remove)
        val frontRemoveFinal = frontRemove
        // A GONE remove button means the slot is empty, so a tap starts the fragment's pick flow;
        // otherwise a tap anywhere on the slot clears the chosen cover.
        coverContainer.setOnClickListener(View.OnClickListener {
            if (frontRemoveFinal!!.visibility == View.GONE) {
                fragmentRef.get()?.ensureCoverPickPermission()
            } else {
                resetFrontCover()
            }
        })
        val backRemoveFinal = backRemove
        coverBackContainer.setOnClickListener(View.OnClickListener {
            if (backRemoveFinal!!.visibility == View.GONE) {
                fragmentRef.get()?.ensureCoverImagePickPermission()
            } else {
                resetBackCover()
            }
        })
        val barcodeCheck = editorView.findViewById<CheckBox>(R.id.barcode_confirm)
        val barcodePattern = context!!.getString(R.string.contribute_covers_checkbox_confirm_barcode)
        // Puts the barcode into the label's format pattern; a null barcode is formatted as the
        // text null.
        barcodeCheck.text = java.lang.String.format(barcodePattern, barcode)
        // All four checkboxes run this same check, so Done becomes enabled only when the last box
        // is ticked while both covers are set, and any untick disables it again.
        barcodeCheck.setOnCheckedChangeListener { compoundButton, b ->
            if (isComplete) {
                fragmentRef.get()?.setDoneMenuEnabled(true)
            } else {
                fragmentRef.get()?.setDoneMenuEnabled(false)
            }
        }
        val coverCleanCheck = editorView.findViewById<CheckBox>(R.id.covers_are_clean_confirm)
        coverCleanCheck.setOnCheckedChangeListener { compoundButton, b ->
            if (isComplete) {
                fragmentRef.get()?.setDoneMenuEnabled(true)
            } else {
                fragmentRef.get()?.setDoneMenuEnabled(false)
            }
        }
        val onlyCoverCheck = editorView.findViewById<CheckBox>(R.id.only_cover_confirm)
        onlyCoverCheck.setOnCheckedChangeListener { compoundButton, b ->
            if (isComplete) {
                fragmentRef.get()?.setDoneMenuEnabled(true)
            } else {
                fragmentRef.get()?.setDoneMenuEnabled(false)
            }
        }
        val scannedCoversCheck = editorView.findViewById<CheckBox>(R.id.scanned_covers_confirm)
        scannedCoversCheck.setOnCheckedChangeListener { compoundButton, b ->
            if (isComplete) {
                fragmentRef.get()?.setDoneMenuEnabled(true)
            } else {
                fragmentRef.get()?.setDoneMenuEnabled(false)
            }
        }
        // Paths set before the view existed, for example by onRestoreState, are shown now that the
        // image views and cover size are known.
        if (!TextUtils.isEmpty(frontPath)) {
            setFrontPath(frontPath)
        }
        if (!TextUtils.isEmpty(backPath)) {
            setBackPath(backPath)
        }
    }

    /**
     * The image views are passed to CoverImageUtils.recycleImageView, but the paths are kept, so
     * buildState and onSaveState still see the chosen covers.
     */
    override fun onHidden() {
        super.onHidden()
        CoverImageUtils.recycleImageView(frontImage)
        CoverImageUtils.recycleImageView(backImage)
    }

    /**
     * Puts the back slot back into its empty look. Because backPath is now empty, isComplete is
     * always false here, so this always disables Done.
     */
    private fun resetBackCover() {
        backPath = ""
        CoverImageUtils.recycleImageView(backImage)
        backLabel!!.visibility = View.VISIBLE
        backRemove!!.visibility = View.GONE
        if (isComplete) {
            fragmentRef.get()?.setDoneMenuEnabled(true)
        } else {
            fragmentRef.get()?.setDoneMenuEnabled(false)
        }
    }

    private fun resetFrontCover() {
        frontPath = ""
        CoverImageUtils.recycleImageView(frontImage)
        frontLabel!!.visibility = View.VISIBLE
        frontRemove!!.visibility = View.GONE
        if (isComplete) {
            fragmentRef.get()?.setDoneMenuEnabled(true)
        } else {
            fragmentRef.get()?.setDoneMenuEnabled(false)
        }
    }

    // Both covers picked and all four confirmations checked
    private val isComplete: Boolean
        /**
         * Example: with frontPath set, backPath empty and all four boxes ticked, the first test is
         * true, so the result is false.
         */
        private get() {
            val result = TextUtils.isEmpty(frontPath) || TextUtils.isEmpty(backPath)
            return if (result) false else if (barcodeConfirm!!.isChecked && coversCleanConfirm!!.isChecked &&
                onlyCoverConfirm!!.isChecked && scannedCoversConfirm!!.isChecked
            ) true else false
        }

    /**
     * An empty or null path only overwrites the field and returns, leaving the image, label,
     * remove button and Done state as they were. Otherwise the file is decoded at the cover size,
     * the image view goes through recycleImageView before the new bitmap is set, and the slot
     * switches to its filled look.
     */
    fun setBackPath(path: String?) {
        backPath = path
        if (TextUtils.isEmpty(path)) {
            return
        }
        val bitmap: Bitmap? = DateFormatter.decodeScaledBitmap(backPath, coverWidth, coverHeight)
        CoverImageUtils.recycleImageView(backImage)
        backImage!!.setImageBitmap(bitmap)
        backLabel!!.visibility = View.GONE
        backRemove!!.visibility = View.VISIBLE
        fragmentRef.get()?.setDoneMenuEnabled(isComplete)
    }

    /**
     * Same steps as setBackPath, applied to the front slot.
     */
    fun setFrontPath(path: String?) {
        frontPath = path
        if (TextUtils.isEmpty(path)) {
            return
        }
        val bitmap: Bitmap? = DateFormatter.decodeScaledBitmap(frontPath, coverWidth, coverHeight)
        CoverImageUtils.recycleImageView(frontImage)
        frontImage!!.setImageBitmap(bitmap)
        frontLabel!!.visibility = View.GONE
        frontRemove!!.visibility = View.VISIBLE
        fragmentRef.get()?.setDoneMenuEnabled(isComplete)
    }

    /**
     * Empty paths are not written, so a later restore leaves that field at its current value.
     */
    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        if (!TextUtils.isEmpty(frontPath)) {
            outState.putString("mCoverFrontPath", frontPath)
        }
        if (!TextUtils.isEmpty(backPath)) {
            outState.putString("mCoverBackPath", backPath)
        }
    }

    /**
     * Each key is removed after it is read, so a second restore from the same Bundle leaves the
     * current paths untouched.
     */
    override fun onRestoreState(savedInstanceState: Bundle) {
        super.onRestoreState(savedInstanceState)
        if (savedInstanceState.containsKey("mCoverFrontPath")) {
            frontPath = savedInstanceState.getString("mCoverFrontPath", "")
            savedInstanceState.remove("mCoverFrontPath")
        }
        if (savedInstanceState.containsKey("mCoverBackPath")) {
            backPath = savedInstanceState.getString("mCoverBackPath", "")
            savedInstanceState.remove("mCoverBackPath")
        }
    }
}
