/*
 * Edits a missing description for a disc or a movie as part of a contribution. The layout, the
 * view binding and the request building all branch on the media type, and any other type throws.
 * For a disc, an image decoded from imagePath is shown in a zoomable view under a text box, and
 * the done menu follows whether the text is empty. For a movie, a popup list of description
 * sources lets the user pick one. The chosen display name is shown in sourceTextView and its
 * source code is kept in that view's tag. Done is enabled only when both the text and the code are
 * non-empty, and buildState reads them back into an AddMissingDataRequest.
 */
package app.editor

import android.content.Context
import android.graphics.BitmapFactory
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import app.auth.params.MessageError
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.core.CoverImageUtils
import app.model.DescriptionSource
import app.model.MediaType2
import app.model.MovieField
import app.util.PopupMenuView
import app.util.ThemeUtils
import app.util.ZoomableBackCoverView
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

class DescriptionEditor(context: Context,
                        private val itemType: MediaType2,
                        private val imagePath: String?,
                        fragmentRef: WeakReference<AddMissingDataFieldFragment>) :
        ContributeEditor(context, fragmentRef, MovieField.DESCRIPTION) {

    /**
     * Set by both init methods; sourceTextView and sourceDialog are set only on the movie path, in
     * initMovieViews.
     */
    private var descriptionEditText: EditText? = null
    private var sourceTextView: TextView? = null
    private var sourceDialog: PopupMenuView? = null

    /**
     * Display names of every source except UNDEFINED, in enum order; sourceCodeMap maps each
     * display name back to its source code, and buildSourceOptions rebuilds both.
     */
    private var sourceOptions: ArrayList<String>? = null
    private var sourceCodeMap: HashMap<String, String>? = null

    /**
     * Created only on the disc path, and handed to CoverImageUtils in onHidden.
     */
    private var imageView: ZoomableBackCoverView? = null

    /**
     * Inflates a throwaway menu row and measures it with (0, 0) specs, which are UNSPECIFIED, so
     * the result is the text's natural width; the left padding is then added twice, so a 200 px
     * row with 16 px padding gives 232 px.
     */
    private fun measureTextWidth(text: String): Int {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.drop_down_menu_text_item, null, false)
        val textView = rowView as TextView
        textView.text = text
        textView.measure(0, 0)

        val leftPadding = resources.getDimension(R.dimen.drop_down_menu_item_left_padding)

        return (textView.measuredWidth + leftPadding * 2).toInt()
    }

    // source

    private fun selectSource(text: String) {
        // The label shows the display name, while the tag holds the mapped source code that
        // buildState and the list highlight read.
        sourceTextView!!.text = text
        sourceTextView!!.tag = sourceCodeMap!![text]
        // Picking a source re-checks validity, because the description may already be filled in.
        if (isDescriptionValid(descriptionEditText!!.text.toString(), text)) {
            fragmentRef.get()?.setDoneMenuEnabled(true)
        } else {
            fragmentRef.get()?.setDoneMenuEnabled(false)
        }
    }

    private fun buildSourceOptions(): ArrayList<String> {
        val result = ArrayList<String>()
        sourceCodeMap = HashMap()
        for (enumItem in DescriptionSource.values()) {
            if (enumItem != DescriptionSource.UNDEFINED) {
                // Sources that share a display name end up with the later one's code in the map.
                sourceCodeMap!![context.getString(enumItem.nameResId)] = enumItem.code
                try {
                    result.add(context.getString(enumItem.nameResId))
                } catch (e: Exception) {
                    result.add(enumItem.code)
                }

            }
        }
        return result
    }

    private fun setupSourceDialog() {
        sourceOptions = buildSourceOptions()
        //measure source menu
        var longestSource = ""
        // Picks the option with the most characters as the width basis, keeping the first one on
        // ties; this counts characters, not pixels.
        for (source in sourceOptions!!) {
            if (source.length > longestSource.length) {
                longestSource = source
            }
        }

        sourceDialog = PopupMenuView(context)
        val dialogView = sourceDialog!!.inflateContent(R.layout.drop_down_menu_create_title_common, null) as LinearLayout
        val itemListView = dialogView.findViewById<ListView>(R.id.items_list)
        val adapter = SourceAdapter()
        itemListView.adapter = adapter

        sourceDialog!!.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        // The popup is as wide as that one measured row and as tall as its content.
        sourceDialog!!.setPopupWidth(measureTextWidth(longestSource))
    }

    /**
     * Lists the source display names; rows report themselves disabled to the ListView, so a pick
     * goes through each row's own click listener.
     */
    private inner class SourceAdapter : BaseAdapter() {

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getItem(position: Int): Any = sourceOptions!![position]

        override fun getCount(): Int = sourceOptions!!.size

        override fun isEnabled(position: Int): Boolean = false

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: TextView
            val cv: View
            if (convertView == null) {
                val inflater = context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false) as TextView
                // The listener is attached once per inflated row; a recycled row keeps it and
                // reads the tag refreshed below, so a click reports the option the row now shows.
                view.setOnClickListener { v -> onSourceSelected(this@DescriptionEditor, v) }
                cv = view
            } else {
                cv = convertView
                view = cv as TextView
            }
            val code = sourceOptions!![position]
            view.text = code
            view.tag = code
            // Highlights the option whose mapped code equals the code in sourceTextView's tag,
            // which is the current choice.
            if (sourceCodeMap?.get(code) == sourceTextView?.tag as? String) {
                view.setTextColor(ThemeUtils.getThemeColor(context, R.attr.blue_selectedColor))
            } else {
                view.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            }
            return cv
        }

        private fun onSourceSelected(editor: DescriptionEditor, view: View) {
            // The tag holds the display name, which selectSource maps to its code.
            val text = view.tag as String
            editor.selectSource(text)
            editor.sourceDialog!!.dismiss()
        }
    }




    // buildState

    override fun buildState(): AddMissingDataRequest {
        val result = AddMissingDataRequest()
        // The description text goes into the request's title field; only movies also carry the
        // source code from sourceTextView's tag.
        when (itemType) {
            MediaType2.DISC -> result.title = descriptionEditText!!.text.toString()
            MediaType2.MOVIE -> {
                result.title = descriptionEditText!!.text.toString()
                result.sourceName = sourceTextView!!.tag as String
            }
            else -> throw MessageError("An operation is not implemented: EditMissingDescriptionView.getContributionData() not implemented for $missingDataField and $itemType")
        }
        return result
    }

    // layoutId

    override fun getLayoutId(): Int {
        // Only DISC and MOVIE have layouts; other types throw here, as they do in bindView and
        // buildState.
        return when (itemType) {
            MediaType2.DISC -> R.layout.contribute_disc_description
            MediaType2.MOVIE -> R.layout.contribute_movie_description
            else -> throw MessageError("An operation is not implemented: EditMissingDescriptionView.layoutResId not implemented for $itemType")
        }
    }


    // bindView

    override fun bindView(editorView: View) {
        when (itemType) {
            MediaType2.DISC -> initDiscViews(editorView)
            MediaType2.MOVIE -> initMovieViews(editorView)
            else -> throw MessageError("An operation is not implemented: EditMissingDescriptionView.initViews not implemented for $itemType")
        }
    }

    // onHidden

    override fun onHidden() {
        super.onHidden()
        // Runs on hide to release the disc image that initDiscViews loaded into imageView.
        CoverImageUtils.recycleImageView(imageView)
    }



    // initDiscViews

    private fun initDiscViews(view: View) {
        //add text watcher to enable/disable save if text is empty

        descriptionEditText = view.findViewById(R.id.description_value)
        descriptionEditText?.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Done is enabled only while the text is non-empty, and the image view's
            // size-initialized flag is switched along with it; nothing happens while imageView is
            // null.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (imageView == null) return
                if (s.isEmpty()) {
                    imageView!!.setSizeInitialized(false)
                    fragmentRef.get()?.setDoneMenuEnabled(false)
                } else {
                    imageView!!.setSizeInitialized(true)
                    fragmentRef.get()?.setDoneMenuEnabled(true)
                }
            }
        })

        // add image view
        val imageContainer = view.findViewById<RelativeLayout>(R.id.image_container)
        imageView = ZoomableBackCoverView(context)
        // The decoded image goes into a zoomable view allowed up to 10x scale, centered and
        // filling the image container.
        val bitmap = BitmapFactory.decodeFile(imagePath)
        imageView!!.setImageBitmap(bitmap)
        imageView!!.setMaxScale(10.0f)
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        imageView!!.layoutParams = params
        imageContainer.addView(imageView)

    }

    // initMovieViews

    private fun initMovieViews(view: View) {
        descriptionEditText = view.findViewById(R.id.description_value)
        sourceTextView = view.findViewById(R.id.description_source_value)

        // Must run before the watcher and click listener below, which rely on sourceOptions,
        // sourceCodeMap and sourceDialog.
        setupSourceDialog()

        descriptionEditText?.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val text = s.toString()
                val sourceCode = sourceTextView?.tag
                // A missing or non-String tag counts as no source, so done stays off until a
                // source is picked.
                if (isDescriptionValid(text, sourceCode as? String)) {
                    fragmentRef.get()?.setDoneMenuEnabled(true)
                } else {
                    fragmentRef.get()?.setDoneMenuEnabled(false)
                }
            }
        })

        val sourceLayout = view.findViewById<LinearLayout>(R.id.description_source)
        sourceLayout.setOnClickListener { v -> onSourceClicked(this@DescriptionEditor, v) }

        descriptionEditText?.requestFocus()

    }

    private fun onSourceClicked(editor: DescriptionEditor, view: View) {
        // Shows the popup with center gravity and no offset; sourceDialog comes from
        // setupSourceDialog in initMovieViews.
        editor.sourceDialog!!.showAtLocation(Gravity.CENTER, 0, 0)
    }

    private fun isDescriptionValid(text: String?, source: String?): Boolean {
        // TextUtils.isEmpty treats null and empty alike, so a blank description or an unchosen
        // source both fail.
        return !TextUtils.isEmpty(text) && !TextUtils.isEmpty(source)
    }
}
