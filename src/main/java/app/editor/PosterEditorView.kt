/*
 * Edits the poster field, where the user picks a language through a dialog, ticks a confirmation
 * box, and picks or removes a poster image. buildState sends the chosen language code and the
 * poster path. The language code lives in the language TextView's tag, and the poster path lives
 * in posterPath, which is also carried through saved state. Every change, whether to the language,
 * the checkbox or the poster, re-runs isInputComplete and passes the result to the fragment's done
 * menu. The view fields are filled in bindView and dereferenced with !!, so the handlers and
 * setPosterPath depend on bindView having run.
 */
package app.editor

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.core.CoverImageUtils
import app.core.DateFormatter
import app.model.MovieField as EditFieldType
import app.model.Language
import app.util.DialogHelper
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

/** Poster field: language picker + poster image picker. */
internal class PosterEditorView(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, EditFieldType.POSTER) {

    private var languageView: TextView? = null
    private var confirmCheckBox: CheckBox? = null
    private var thumbWidth: Int = 0
    private var thumbHeight: Int = 0
    private var posterPath: String? = ""
    private var posterImage: ImageView? = null
    private var posterLabel: TextView? = null
    private var posterRemoveContainer: LinearLayout? = null

    override fun getLayoutId(): Int = R.layout.contribute_poster

    override fun buildState(): AddMissingDataRequest {
        val state = AddMissingDataRequest()
        // The tag holds the language code set by onLanguageChosen, and the poster path travels in
        // the country field.
        state.title = languageView!!.tag as String
        state.country = posterPath
        return state
    }

    override fun bindView(editorView: View) {
        languageView = editorView.findViewById<TextView>(R.id.language_value)
        confirmCheckBox = editorView.findViewById<CheckBox>(R.id.theater_poster_confirm)
        editorView.findViewById<LinearLayout>(R.id.language_container)
            .setOnClickListener { onLanguageClicked(this, it) }
        editorView.findViewById<CheckBox>(R.id.theater_poster_confirm)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                onConfirmChanged(this, buttonView, isChecked)
            }
        // The thumbnail size must be read before the setPosterPath call below, because that call
        // scales the bitmap to it.
        thumbWidth = resources.getDimension(R.dimen.poster_thumb_image_width).toInt()
        thumbHeight = resources.getDimension(R.dimen.poster_thumb_image_height).toInt()
        val posterContainer =
            editorView.findViewById<RelativeLayout>(R.id.poster_container)
        posterImage = editorView.findViewById<ImageView>(R.id.poster)
        posterLabel = editorView.findViewById<TextView>(R.id.poster_label)
        posterRemoveContainer = editorView.findViewById<LinearLayout>(R.id.poster_remove)
        posterContainer.setOnClickListener { onPosterClicked(this, it) }
        // A path put back by onRestoreState before binding is shown again here.
        if (!TextUtils.isEmpty(posterPath)) {
            setPosterPath(posterPath)
        }
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        // An empty path is not written, so a later restore leaves posterPath at whatever value it
        // already has.
        if (!TextUtils.isEmpty(posterPath)) {
            outState.putString("mPosterPath", posterPath)
        }
    }

    override fun onRestoreState(savedInstanceState: Bundle) {
        super.onRestoreState(savedInstanceState)
        if (savedInstanceState.containsKey("mPosterPath")) {
            posterPath = savedInstanceState.getString("mPosterPath", "")
            // Once the key is removed, a second restore from this same bundle skips this branch.
            savedInstanceState.remove("mPosterPath")
        }
    }

    /** Sets the poster path and shows its thumbnail. */
    fun setPosterPath(path: String?) {
        posterPath = path
        // A null or empty path is only stored. The thumbnail, label and remove button keep their
        // state, and the done menu is not re-evaluated.
        if (!TextUtils.isEmpty(path)) {
            val bitmap = DateFormatter.loadScaledBitmap(posterPath, thumbWidth, thumbHeight)
            // The old image goes through CoverImageUtils.recycleImageView before the new thumbnail
            // replaces it.
            CoverImageUtils.recycleImageView(posterImage)
            posterImage!!.setImageBitmap(bitmap)
            posterLabel!!.visibility = View.GONE
            posterRemoveContainer!!.visibility = View.VISIBLE
            fragmentRef.get()?.setDoneMenuEnabled(isInputComplete(languageView!!, confirmCheckBox!!))
        }
    }

    private fun isInputComplete(languageView: TextView, confirmCheckBox: CheckBox): Boolean {
        // All three must hold: a non-empty String tag on the language view, a ticked confirmation
        // box and a non-empty posterPath. For example, with a language chosen and the box ticked
        // but the poster removed, the result is false.
        return languageView.tag != null && languageView.tag is String && !TextUtils.isEmpty(languageView.tag as String?)
                && confirmCheckBox.isChecked && !TextUtils.isEmpty(posterPath)
    }

    private fun onLanguageClicked(holder: PosterEditorView, view: View) {
        // A missing or non-String tag becomes an empty code before Language.fromCode is called.
        var currentLanguage = holder.languageView!!.tag as? String
        if (currentLanguage.isNullOrEmpty()) {
            currentLanguage = ""
        }
        DialogHelper.showLanguageDialog(
            holder.context, Language.fromCode(currentLanguage), true
        ) { newLanguage -> onLanguageChosen(holder, newLanguage) }
    }

    private fun onLanguageChosen(holder: PosterEditorView, newLanguage: Language) {
        holder.languageView!!.text = Language.getDisplayName(holder.context, newLanguage)
        // The text shows the display name, while the tag keeps the code that buildState and
        // isInputComplete read.
        holder.languageView!!.tag = newLanguage.code

        val dialog = holder.fragmentRef.get()
        dialog?.setDoneMenuEnabled(
            holder.isInputComplete(
                holder.languageView!!,
                holder.confirmCheckBox!!
            )
        )
    }

    /**
     * The isChecked argument is not used. The state is read again through confirmCheckBox inside
     * isInputComplete.
     */
    private fun onConfirmChanged(holder: PosterEditorView, buttonView: CompoundButton, isChecked: Boolean) {
        val dialog = holder.fragmentRef.get()
        dialog?.setDoneMenuEnabled(
            holder.isInputComplete(
                holder.languageView!!,
                holder.confirmCheckBox!!
            )
        )
    }

    private fun onPosterClicked(holder: PosterEditorView, view: View) {
        // The remove container's visibility decides what the click does. When it is gone, no
        // poster is shown and the fragment is asked to ensure the pick permission. When it is
        // visible, the click removes the poster.
        if (holder.posterRemoveContainer!!.visibility == View.GONE) {
            val dialog = holder.fragmentRef.get()
            dialog?.ensurePosterPickPermission()
        } else {
            // Clearing the path makes isInputComplete below return false, so removing the poster
            // always disables the done menu.
            holder.posterPath = ""
            CoverImageUtils.recycleImageView(holder.posterImage)
            holder.posterLabel!!.visibility = View.VISIBLE
            holder.posterRemoveContainer!!.visibility = View.GONE
            val dialog = holder.fragmentRef.get()
            dialog?.setDoneMenuEnabled(
                holder.isInputComplete(
                    holder.languageView!!,
                    holder.confirmCheckBox!!
                )
            )
        }
    }
}
