/*
 * Collects a backdrop contribution: a content type, an alignment, a no-text confirmation and a
 * picked image file of an accepted resolution. bindView wires each input so that every change
 * re-runs isComplete and enables the fragment's done menu only when all four are present. The
 * picked path lives in backdropPath, is saved to and restored from the Bundle, and is reapplied at
 * the end of bindView. buildState then copies the two tags and the path into the request.
 */
package app.editor

import android.content.Context
import android.graphics.BitmapFactory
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
import app.model.BackdropAlignment
import app.model.BackdropContentType
import app.model.MovieField
import app.util.DialogHelper
import app.util.ErrorDialog
import dk.alvelor.mymovies3forandroidfree.R
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.lang.ref.WeakReference

class BackdropEditor(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) : ContributeEditor(context, fragmentWeakRef, MovieField.BACKDROP) {
    override fun getLayoutId(): Int = R.layout.contribute_backdrop

    /**
     * The two value views show a label in their text and keep the chosen value in their tag;
     * isComplete and buildState read only the tags.
     */
    private var contentValueView: TextView? = null
    private var alignmentValueView: TextView? = null
    private var noTextArtworkConfirm: CheckBox? = null
    private var thumbWidth = 0
    private var thumbHeight = 0
    private var backdropView: ImageView? = null
    private var backdropLabel: TextView? = null
    private var backdropRemoveView: LinearLayout? = null
    /**
     * Empty means no image is picked; setBackdropPath puts the previous value back when a new file
     * is rejected.
     */
    private var backdropPath: String? = ""

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        if (!TextUtils.isEmpty(backdropPath)) {
            outState.putString("backdropPath", backdropPath)
        }
    }

    override fun onRestoreState(savedInstanceState: Bundle)  {
        super.onRestoreState(savedInstanceState)
        if (savedInstanceState.containsKey("backdropPath")) {
            backdropPath = savedInstanceState.getString("backdropPath", "")
            // The key is removed after reading, so restoring again from the same bundle keeps the
            // current path.
            savedInstanceState.remove("backdropPath")
        }
    }

    override fun bindView(editorView: View) {
        contentValueView = editorView.findViewById<TextView>(R.id.content_value)
        alignmentValueView = editorView.findViewById<TextView>(R.id.alignment_value)
        noTextArtworkConfirm = editorView.findViewById<CheckBox>(R.id.no_text_artwork_backdrop_confirm)

        val contentContainer = editorView.findViewById(R.id.content_container) as LinearLayout
        contentContainer.setOnClickListener {
            // The current tag is passed as the preselected option; with no tag set, fromValue
            // receives null.
            DialogHelper.showDropDownDialog(context, (contentValueView?.tag as? String).let { BackdropContentType.fromValue(it) }) {
                contentValueView?.text = context.getString(it.labelResId)
                contentValueView?.tag = it.value
                if(isComplete()){
                    fragmentRef.get()?.setDoneMenuEnabled(true)
                }else{
                    fragmentRef.get()?.setDoneMenuEnabled(false)
                }
            }
        }

        val alignmentContainer = editorView.findViewById(R.id.alignment_container) as LinearLayout
        alignmentContainer.setOnClickListener {
            // Alignment stores its label, not a value, in the tag and looks up the preselection
            // with fromLabel.
            DialogHelper.showCountryDialog(context, (alignmentValueView?.tag as? String).let { BackdropAlignment.fromLabel(it) }) {
                alignmentValueView?.text = context.getString(it.labelResId)
                alignmentValueView?.tag = it.label
                if(isComplete()){
                    fragmentRef.get()?.setDoneMenuEnabled(true)
                }else{
                    fragmentRef.get()?.setDoneMenuEnabled(false)
                }
            }
        }

        noTextArtworkConfirm?.setOnCheckedChangeListener { compoundButton, b ->
            if(isComplete()){
                fragmentRef.get()?.setDoneMenuEnabled(true)
            }else{
                fragmentRef.get()?.setDoneMenuEnabled(false)
            }
        }

        // Thumbnail bounds come from dimension resources, truncated to whole pixels for
        // decodeScaled.
        thumbWidth = resources.getDimension(R.dimen.backdrop_thumb_image_width).toInt()
        thumbHeight = resources.getDimension(R.dimen.backdrop_thumb_image_height).toInt()
        val backdropContainer = editorView.findViewById(R.id.backdrop_container) as RelativeLayout
        backdropView = editorView.findViewById(R.id.backdrop) as ImageView
        backdropLabel = editorView.findViewById(R.id.backdrop_label) as TextView
        backdropRemoveView = editorView.findViewById(R.id.backdrop_remove) as LinearLayout
        backdropContainer.setOnClickListener {
            // The remove view is visible only while an image is shown, so the same tap either
            // starts picking through the fragment's permission check or clears the image.
            if (backdropRemoveView!!.visibility == View.GONE) {
                fragmentRef.get()?.ensureBackdropPickPermission()
            } else {
                clearBackdrop()
            }
        }
        // Reapplies a path restored before the views existed; the file is validated again.
        if (!TextUtils.isEmpty(backdropPath)) {
            setBackdropPath(backdropPath)
        }
    }

    private fun clearBackdrop() {
        backdropPath = ""
        CoverImageUtils.recycleImageView(backdropView)
        backdropLabel!!.visibility = View.VISIBLE
        backdropRemoveView!!.visibility = View.GONE
        if(isComplete()){
            fragmentRef.get()?.setDoneMenuEnabled(true)
        }else{
            fragmentRef.get()?.setDoneMenuEnabled(false)
        }
    }

    /**
     * Requires bindView to have run, since every view is dereferenced with !!. Example: with both
     * tags set and a path picked but the checkbox unticked, the result is false.
     */
    private fun isComplete(): Boolean =
        alignmentValueView!!.tag != null && alignmentValueView!!.tag is String && !TextUtils.isEmpty(alignmentValueView!!.tag as String) &&
                contentValueView!!.tag != null && contentValueView!!.tag is String && !TextUtils.isEmpty(contentValueView!!.tag as String) &&
                noTextArtworkConfirm!!.isChecked && !TextUtils.isEmpty(backdropPath)

    override fun buildState(): AddMissingDataRequest {
        val req = AddMissingDataRequest()
        // The content value goes into title, the alignment label into sourceName and the file path
        // into country.
        req.title = contentValueView?.tag as String
        req.sourceName = alignmentValueView?.tag as String
        req.country = backdropPath

        return req
    }

    private fun isValidBackdropSize(uriOrPath: String): Boolean {
        val f = File(uriOrPath)
        if (f.exists()) {
            try {
                val `in` = FileInputStream(f)
                var o = BitmapFactory.Options()
                // Decoding bounds only fills outWidth and outHeight without building a bitmap, so
                // large images are checked cheaply.
                o.inJustDecodeBounds = true
                BitmapFactory.decodeStream(`in`, null, o)
                `in`.close()
                val imageHeight = o.outHeight
                val imageWidth = o.outWidth
                // Only exact 1280x720, 1920x1080 and 3840x2160 pass; a 1920x1200 file, a missing
                // file or one that cannot be opened returns false.
                if (imageHeight == 720 && imageWidth == 1280) return true
                if (imageHeight == 1080 && imageWidth == 1920) return true
                if (imageHeight == 2160 && imageWidth == 3840) return true
            } catch (ex: FileNotFoundException) {
            }
        }
        return false
    }

    fun setBackdropPath(path: String?) {
        val previousPath = backdropPath
        backdropPath = path
        // A null or empty path is stored and returns early, without touching the thumbnail or the
        // done menu.
        if (TextUtils.isEmpty(backdropPath)) return
        if (!isValidBackdropSize(backdropPath!!)) {
            // On a rejected size the earlier pick stays in effect and an ErrorDialog is created
            // with the size message.
            backdropPath = previousPath
            ErrorDialog(context, context.getString(R.string.dialog_wrong_picked_backdrop_image_size))
        } else {
            val bmap = DateFormatter.decodeScaled(backdropPath!!, thumbWidth, thumbHeight)
            // The old bitmap is recycled before the new scaled one is set.
            CoverImageUtils.recycleImageView(backdropView)
            backdropView!!.setImageBitmap(bmap)
            backdropLabel!!.visibility = View.GONE
            backdropRemoveView!!.visibility = View.VISIBLE
            if(isComplete()){
                fragmentRef.get()?.setDoneMenuEnabled(true)
            }else{
                fragmentRef.get()?.setDoneMenuEnabled(false)
            }
        }
    }
}
