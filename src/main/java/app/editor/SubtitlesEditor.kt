/*
 * Lets the user build an ordered list of subtitle entries for a movie contribution, with
 * drag-to-reorder, a per-entry edit dialog and a "does not contain" checkbox. bindView wires the
 * views to a SubtitleAdapter whose list is the single source of truth for display order and output
 * order. Every list change, dialog close and checkbox toggle runs updateSaveState, which turns the
 * fragment's done menu on or off. buildState then turns the list into a subtitle XML string, the
 * checkbox into "True"/"False" and the list itself into the request. bindView must run before
 * buildState, since both the checkbox and the adapter are force-unwrapped there.
 */
package app.editor

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.mobeta.android.dslv.DragSortListView

import dk.alvelor.mymovies3forandroidfree.R

import app.model.Language
import app.model.MovieField
import app.model.Subtitle

import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest

import app.util.DialogHelper
import app.util.ThemeUtils

import com.mobeta.android.dslv.DragSortController as DragSortTouchHandler

import java.lang.ref.WeakReference

/**
 * The fragment is held only through fragmentRef, so calls such as setDoneMenuEnabled or
 * openMainActivityPending do nothing once the fragment has been collected.
 */
class SubtitlesEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, MovieField.SUBTITLES) {
    /**
     * Null until bindView runs; while it is checked, saving is allowed no matter what the list
     * holds.
     */
    private var notContainBox: CheckBox? = null
    private var adapter: SubtitleAdapter? = null
    private var listView: DragSortListView? = null

    override fun getLayoutId(): Int = R.layout.contribute_subtitles

    override fun bindView(rootView: View) {
        notContainBox = rootView.findViewById(R.id.not_contain)

        adapter = SubtitleAdapter()
        listView = rootView.findViewById(android.R.id.list)

        rootView.findViewById<View>(R.id.add_subtitle).setOnClickListener {
            showEditDialog(Subtitle(), -1, true)
        }

        notContainBox!!.setOnCheckedChangeListener { _, _ ->
            updateSaveState()
        }

        listView?.setAdapter(adapter)
        // One controller object serves as both the float view manager and the touch listener, and
        // drags start only from a row's drag_handle view.
        val dragController = DragSortTouchHandler(listView!!)
        dragController.setDragHandleId(R.id.drag_handle)
        listView?.setFloatViewManager(dragController)
        listView?.setOnTouchListener(dragController)

        listView?.setDragEnabled(true)
        // move the dragged item to its drop position
        listView?.setDropListener { from, to ->
            if (from != to) {
                // The item is removed and then inserted at index to, which is applied to the list
                // after removal. For example, with [A, B, C] and a drag from 0 to 2, removal gives
                // [B, C] and insertion gives [B, C, A]. Removal takes out the first element equal
                // to item.
                val item = adapter!!.getItem(from) as Subtitle
                adapter!!.removeSubtitle(item)
                adapter!!.insertSubtitle(item, to)
            }
        }
    }

    override fun isOptional(): Boolean {
        // With no entries there is nothing to lose, so it returns false without any dialog.
        // Otherwise it shows the warning and returns true.
        if (adapter == null || adapter!!.subtitles.size <= 0) return false

        showExitWarning()
        return true
    }

    private fun showExitWarning() {
        AlertDialog.Builder(context).apply {
            setTitle(R.string.subtitles)
            setMessage(R.string.dialog_message_warning_loose_subtitles_if_exist)
            // Only "exit anyway" leaves, through the fragment. The negative button just closes the
            // dialog and keeps the editor open.
            setPositiveButton(R.string.exit_anyway) { _, _ ->
                fragmentRef.get()?.openMainActivityPending()
            }
            setNegativeButton(R.string.cancel_exit, null)
            create().show()
        }
    }

    /**
     * Concatenates one <Subtitle Language="..."/> element per entry in list order, with no
     * wrapping element. A LANGUAGE entry uses the language's isoName, and any other defined kind
     * uses kind.label. Two entries, LANGUAGE then OTHER, therefore give two elements back to back.
     */
    private fun buildSubtitlesXml(): String {
        if (adapter == null || adapter!!.subtitles.size == 0) return ""

        var result = ""
        adapter!!.subtitles.forEach { subtitle ->
            val kind = subtitle.kind
            val language = subtitle.language
            if (kind == Subtitle.Kind.UNDEFINED) {
                // Because forEach is inline, this returns from buildSubtitlesXml itself. A single
                // UNDEFINED entry anywhere makes the whole result empty, even if other entries
                // were already appended.
                return ""
            }

            if (kind == Subtitle.Kind.LANGUAGE) {
                result += "<Subtitle Language=\"${language.isoName}\"/>"
            } else {
                result += "<Subtitle Language=\"${kind.label}\"/>"
            }
        }
        return result
    }

    /**
     * The subtitle XML travels in the request's title field, and the checkbox state travels in
     * sourceName as the strings "True" or "False".
     */
    override fun buildState(): AddMissingDataRequest {
        val state = AddMissingDataRequest()
        state.title = buildSubtitlesXml()
        if (notContainBox!!.isChecked) {
            state.sourceName = "True"
        } else {
            state.sourceName = "False"
        }
        state.contributors = adapter!!.subtitles
        return state
    }

    private inner class SubtitleAdapter : BaseAdapter() {
        /**
         * The list order is the on-screen order, the numbering shown in each row and the order of
         * the built XML.
         */
        val subtitles = ArrayList<Subtitle>()

        override fun getCount(): Int = subtitles.size

        override fun getItem(position: Int): Any = subtitles[position]

        /**
         * IDs are plain positions, so they change whenever rows are reordered or removed.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        fun addSubtitle(subtitle: Subtitle?) {
            // A null argument appends a fresh default Subtitle instead.
            if (subtitle == null) {
                subtitles.add(Subtitle())
            } else {
                subtitles.add(subtitle)
            }
            updateSaveState()
            notifyDataSetChanged()
        }

        fun insertSubtitle(subtitle: Subtitle, index: Int) {
            subtitles.add(index, subtitle)
            updateSaveState()
            notifyDataSetChanged()
        }

        fun removeSubtitle(subtitle: Subtitle) {
            subtitles.remove(subtitle)
            updateSaveState()
            notifyDataSetChanged()
        }

        /**
         * One listener is shared by every row and reads the row's position from the tag set in
         * getView. The size check skips a tag that points past the end after removals.
         */
        private val editClickListener = View.OnClickListener { view ->
            val position = view.tag as Int
            if (subtitles.size > position) {
                val subtitle = subtitles[position]
                showEditDialog(subtitle, position, false)
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // The click listener is attached only when a row is inflated. Recycled rows keep it,
            // and the tag below is refreshed on every bind so that the row still edits the right
            // entry.
            val view = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.subtitles_drag_sort_list_item, null)
                .apply {
                    findViewById<View>(R.id.edit).setOnClickListener(editClickListener)
                }

            view.findViewById<View>(R.id.edit).tag = position

            val subtitle = subtitles[position]
            val kind = subtitle.kind
            val language = subtitle.language

            // The number shown is one-based, so position 0 is shown as "1:".
            view.findViewById<TextView>(R.id.order_number).text = String.format("%d:", position + 1)
            // LANGUAGE shows the language's flag and display name, and OTHER shows the world icon
            // with the kind's title. Every other kind is shown in red as "not specified". A
            // LANGUAGE entry with an undefined language still takes the LANGUAGE branch.
            when (kind) {
                Subtitle.Kind.LANGUAGE -> {
                    view.findViewById<TextView>(R.id.language_name).text =
                        Language.getDisplayName(context, language)
                    view.findViewById<TextView>(R.id.language_name).setTextColor(
                        ThemeUtils.getThemeColor(
                            context,
                            R.attr.detailspage_textColor
                        )
                    )
                    view.findViewById<ImageView>(R.id.language_flag)
                        .setImageResource(language.flagResId)
                }

                Subtitle.Kind.OTHER -> {
                    view.findViewById<TextView>(R.id.language_name).setText(kind.titleRes)
                    view.findViewById<TextView>(R.id.language_name).setTextColor(
                        ThemeUtils.getThemeColor(
                            context,
                            R.attr.detailspage_textColor
                        )
                    )
                    view.findViewById<ImageView>(R.id.language_flag).setImageResource(R.drawable.ic_world)
                }

                else -> {
                    view.findViewById<TextView>(R.id.language_name).setTextColor(resources.getColor(R.color.red))
                    view.findViewById<TextView>(R.id.language_name).text =
                        context.getString(R.string.not_specified)
                    view.findViewById<ImageView>(R.id.language_flag).setImageResource(R.drawable.ic_world)
                }
            }
            return view
        }
    }

    /**
     * The dialog edits the given Subtitle object in place through the kind picker. A new object
     * joins the list only when Add is pressed, but changes to an existing entry take effect as
     * soon as they are picked, whichever button then closes the dialog.
     */
    private fun showEditDialog(subtitle: Subtitle, position: Int, isNew: Boolean) {
        val view = View.inflate(context, R.layout.dialog_edit_subtitles, null)
        val flagView = view.findViewById<ImageView>(R.id.language_flag)
        val nameView = view.findViewById<TextView>(R.id.language_name)

        if (subtitle.kind == Subtitle.Kind.UNDEFINED) {
            flagView.visibility = View.GONE
        } else {
            flagView.visibility = View.VISIBLE
            flagView.setImageResource(
                if (subtitle.kind == Subtitle.Kind.LANGUAGE) subtitle.language.flagResId else R.drawable.ic_world
            )
        }
        nameView.text =
            if (subtitle.kind == Subtitle.Kind.LANGUAGE) Language.getDisplayName(
                context,
                subtitle.language
            ) else context.getString(
                subtitle.kind.titleRes
            )

        val dialog = AlertDialog.Builder(context).apply {
            if (isNew) {
                setTitle(R.string.add_subtitle)
            } else {
                // The title uses the one-based position, matching the number shown in the row.
                setTitle(String.format(context.getString(R.string.edit_subtitles_no), position + 1))
            }
            setView(view)
            // Cancel and dismiss both refresh the save state and the rows, so edits made through
            // the picker show up however the dialog was closed.
            setOnCancelListener {
                updateSaveState()
                adapter!!.notifyDataSetChanged()
            }
            setOnDismissListener {
                updateSaveState()
                adapter!!.notifyDataSetChanged()
            }
            if (isNew) {
                setNegativeButton(R.string.cancel, null)
            } else {
                // Existing entries get Delete in place of Cancel, which removes this exact object
                // from the list.
                setNeutralButton(R.string.delete) { _, _ ->
                    adapter!!.removeSubtitle(subtitle)
                }
            }

            if (isNew) {
                // Add appends the entry and then scrolls to index size - 1, the entry just added.
                setPositiveButton(R.string.add) { _, _ ->
                    adapter!!.addSubtitle(subtitle)
                    updateSaveState()
                    adapter!!.notifyDataSetChanged()
                    // scroll list to last added subtitle
                    listView!!.smoothScrollToPosition(adapter!!.subtitles.size - 1)
                }
            } else {
                setPositiveButton(R.string.ok) { _, _ ->
                    updateSaveState()
                    adapter!!.notifyDataSetChanged()
                }
            }
        }.create()

        // The picker callback writes the chosen kind and language into the subtitle, then redraws
        // the dialog's flag and name with the same rules used when the dialog was opened.
        view.findViewById<View>(R.id.kind).setOnClickListener {
            DialogHelper.showSubtitleLanguageDialog(
                context,
                subtitle.kind,
                subtitle.language
            ) { kind, language ->
                subtitle.kind = kind
                subtitle.language = language
                if (subtitle.kind == Subtitle.Kind.UNDEFINED) {
                    flagView.visibility = View.GONE
                } else {
                    flagView.visibility = View.VISIBLE
                    flagView.setImageResource(
                        if (subtitle.kind == Subtitle.Kind.LANGUAGE) subtitle.language.flagResId else R.drawable.ic_world
                    )
                }
                nameView.text =
                    if (subtitle.kind == Subtitle.Kind.LANGUAGE) Language.getDisplayName(
                        context,
                        subtitle.language
                    ) else context.getString(subtitle.kind.titleRes)
            }
        }
        dialog.show()
    }

    /**
     * Enabled when the checkbox is checked, disabled when the list is empty. Otherwise it is
     * enabled only if no entry has an UNDEFINED kind and no LANGUAGE entry has Language.UNDEFINED.
     * For example, [LANGUAGE with an undefined language, OTHER] disables it.
     */
    private fun updateSaveState() {
        if (notContainBox?.isChecked == true) {
            fragmentRef.get()?.setDoneMenuEnabled(true)
            return
        }

        if (adapter == null || adapter!!.subtitles.size == 0) {
            fragmentRef.get()?.setDoneMenuEnabled(false)
            return
        }

        var isValid = true
        adapter?.subtitles?.forEach { subtitle ->
            val kind = subtitle.kind
            val language = subtitle.language

            if (kind == Subtitle.Kind.UNDEFINED || (kind == Subtitle.Kind.LANGUAGE && language == Language.UNDEFINED)) {
                isValid = false
                // This return skips only to the next element and does not stop the loop; isValid
                // stays false once it has been cleared.
                return@forEach
            }
        }
        fragmentRef.get()?.setDoneMenuEnabled(isValid)
    }
}
