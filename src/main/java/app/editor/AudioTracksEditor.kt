/*
 * Lets the user build an ordered list of audio tracks for a movie, each with a kind or language, a
 * codec and a channel layout. bindView creates the adapter and drag-sort list; the add button and
 * each row's edit button open one shared edit dialog, whose pickers change the AudioTrack object
 * in place. Every change to the list goes through refreshState, which enables the fragment's done
 * menu only when every track is complete. buildState then turns the tracks into XML plus the raw
 * list, and isOptional warns before the user leaves with tracks entered.
 */
package app.editor

import com.mobeta.android.dslv.DragSortController as DragSortTouchHandler
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.model.AudioTrack
import app.model.Language
import app.model.MovieField
import app.util.DialogHelper
import app.util.ThemeUtils
import com.mobeta.android.dslv.DragSortListView
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

class AudioTracksEditor(context : Context, fragmentWeakRef:WeakReference<AddMissingDataFieldFragment>) : ContributeEditor(context, fragmentWeakRef, MovieField.AUDIO_TRACKS) {
    /**
     * Null until bindView runs; the dialog and drop handlers use it through safe calls.
     */
    private var listView: DragSortListView? = null
    /**
     * Created in bindView and holds the only copy of the track list, so methods that use it with
     * !! must not run before bindView.
     */
    private var adapter: AudioTrackAdapter? = null

    /**
     * Each call rebuilds the XML from the adapter's current items, so its output follows any edit
     * made since the last read.
     */
    private val buildXml: String
        get() {
            // Stays empty when there is no adapter or no items, so buildState then sends an empty
            // title.
            var str = ""
            adapter?.let { adapter ->
                if (adapter.getItems().size == 0) {return str}
                // Only complete tracks are written: kind and codec must be set, and the channel
                // layout must be set when the codec lists any layouts. A codec with an empty
                // layout list passes with UNDEFINED channels, and that layout's label is written
                // as is.
                adapter.getItems()
                    .filter { audioTrack ->
                        (audioTrack.kind != AudioTrack.AudioKind.UNDEFINED
                                && audioTrack.type != AudioTrack.AudioCodec.UNDEFINED
                                && (audioTrack.type.channels.size <= 0 || audioTrack.channels != AudioTrack.ChannelLayout.UNDEFINED))
                    }
                    .forEach { audioTrack ->
                        if (audioTrack.kind == AudioTrack.AudioKind.LANGUAGE) {
                            // A LANGUAGE track gives <AudioTrack Language="{language isoName}"
                            // Type="{codec label}" Channels="{layout label}"/>; the tags are
                            // joined with no separator.
                            str += "<AudioTrack Language=\"" + audioTrack.language.isoName + "\" Type=\"" + audioTrack.type.label + "\" Channels=\"" + audioTrack.channels.label + "\"/>"
                        } else {
                            // Other kinds put the kind's label in the Language attribute where a
                            // LANGUAGE track puts an ISO name.
                            str += "<AudioTrack Language=\"" + audioTrack.kind.label + "\" Type=\"" + audioTrack.type.label + "\" Channels=\"" + audioTrack.channels.label + "\"/>"
                        }
                    }
            }
            return str
        }

    private fun onAddTrackClicked(view: View) {
        // Passes a new AudioTrack with position -1; it joins the list only if the user presses Add
        // in the dialog.
        showEditDialog(AudioTrack(), -1, true)
    }

    /**
     * Moves the item with a remove followed by an insert at the drop index. For [A,B,C] with from
     * 0 and to 2, removing A gives [B,C], and inserting at 2 gives [B,C,A]. Each step refreshes
     * state and notifies the list.
     */
    private fun onItemMoved(from: Int, to: Int) {
        if (from != to) {
            val audioTrack = adapter!!.getItem(from) as AudioTrack
            adapter!!.removeItem(audioTrack)
            adapter!!.insertItem(audioTrack, to)
        }
    }

    /**
     * Serves both adding and editing. The pickers write straight into audioTrack, so an existing
     * track changes in place even when its dialog is cancelled. A new track reaches the list only
     * through onTrackAdded.
     */
    private fun showEditDialog(audioTrack: AudioTrack, position: Int, isNew: Boolean) {
        val dialogView = View.inflate(context, R.layout.dialog_edit_audio_track, null)
        val flagView = dialogView.findViewById(R.id.language_flag) as ImageView
        val languageView = dialogView.findViewById(R.id.language_name) as TextView
        val typeView = dialogView.findViewById(R.id.type_name) as TextView
        val channelsView = dialogView.findViewById(R.id.channels_name) as TextView
        // A track with no kind hides the flag rather than showing an empty image.
        if (audioTrack.kind == AudioTrack.AudioKind.UNDEFINED) {
            flagView.visibility = View.GONE
        } else {
            flagView.visibility = View.VISIBLE
            // kinds other than LANGUAGE show a fixed drawable resource instead of a flag
            flagView.setImageResource(if (audioTrack.kind === AudioTrack.AudioKind.LANGUAGE ) audioTrack.language.flagResId else 2131231378)
        }
        // LANGUAGE tracks show the localised language name, and other kinds show their own name
        // resource.
        languageView.text = if (audioTrack.kind === AudioTrack.AudioKind.LANGUAGE) Language.getDisplayName(context, audioTrack.language) else context.getString(audioTrack.kind.nameResId)
        // The same codec-to-text mapping appears in onTypeSelected and the adapter's getView, so a
        // change to one must also be made in the others.
        if (audioTrack.type == AudioTrack.AudioCodec.OTHER) {
            typeView.setText(R.string.Other)
        } else if (audioTrack.type == AudioTrack.AudioCodec.UNDEFINED) {
            typeView.setText(R.string.not_specified)
        } else if (audioTrack.type == AudioTrack.AudioCodec.PCM_UNCOMPRESSED) {
            typeView.text = java.lang.String.format("%s (%s)", AudioTrack.AudioCodec.PCM_UNCOMPRESSED.label, context.getString(R.string.uncompressed))
        } else if (audioTrack.type == AudioTrack.AudioCodec.MPEG_AUDIO) {
            typeView.text = java.lang.String.format("%s %s", "MPEG", context.getString(R.string.audio))
        } else {
            typeView.text = audioTrack.type.label
        }
        channelsView.text = if (audioTrack.channels == AudioTrack.ChannelLayout.UNDEFINED) context.getString(R.string.not_specified) else audioTrack.channels.label
        val dialog = AlertDialog.Builder(context).apply {
            if (isNew) {
                setTitle(R.string.add_audio_track)
            } else {
                // Titles are 1-based: the row at position 0 is titled with 1.
                setTitle(String.format(context.getString(R.string.edit_audio_track_no), position + 1))
            }
            setView(dialogView)
            // Both the cancel and dismiss listeners refresh the done state and the rows, so the
            // list shows the in-place edits however the dialog closes.
            setOnCancelListener { dialogInterface -> onDialogCancelled(dialogInterface) }
            setOnDismissListener { dialogInterface -> onDialogDismissed(dialogInterface) }
            // A new track gets Cancel and Add, and an existing one gets Delete and OK; the two
            // flows never share a button.
            if (isNew) {
                setNegativeButton(R.string.cancel, null)
            } else {
                setNeutralButton(R.string.delete) { dialogInterface, i -> onTrackDeleted(audioTrack, dialogInterface, i) }
            }
            if (isNew) {
                setPositiveButton(R.string.add) { dialogInterface, i ->  onTrackAdded(audioTrack, dialogInterface, i) }
            } else {
                setPositiveButton(R.string.ok) { dialogInterface, i -> onEditConfirmed(dialogInterface, i) }
            }
        }.create()
        // These listeners are attached after create() but before show(), and they close over the
        // same audioTrack and views so each picker can update the open dialog directly.
        dialogView.findViewById<View>(R.id.kind).setOnClickListener { view -> onKindClicked(audioTrack, flagView, languageView, view) }
        dialogView.findViewById<View>(R.id.type).setOnClickListener { view -> showTypePicker(audioTrack, typeView, channelsView, view) }
        dialogView.findViewById<View>(R.id.channels).setOnClickListener { view -> showChannelsPicker(audioTrack, channelsView, view) }
        dialog.show()
    }

    /**
     * Lists every codec except UNDEFINED. The first value of each pair is the codec label that
     * onTypeSelected maps back through fromLabel, and the second is the text shown.
     */
    private fun showTypePicker(audioTrack: AudioTrack, typeView: TextView, channelsView: TextView, view: View) {
        val options = ArrayList<DialogHelper.StringPair>()
        for (audioCodec in AudioTrack.AudioCodec.values()) {
            if (audioCodec == AudioTrack.AudioCodec.UNDEFINED) {
            } else if (audioCodec == AudioTrack.AudioCodec.OTHER) {
                options.add(DialogHelper.StringPair(audioCodec.label, context.getString(R.string.Other)))
            } else if (audioCodec == AudioTrack.AudioCodec.PCM_UNCOMPRESSED) {
                options.add(DialogHelper.StringPair(audioCodec.label, String.format("%s (%s)", AudioTrack.AudioCodec.PCM_UNCOMPRESSED.label, context.getString(R.string.uncompressed))))
            } else if (audioCodec == AudioTrack.AudioCodec.MPEG_AUDIO) {
                options.add(DialogHelper.StringPair(audioCodec.label, java.lang.String.format("%s %s", "MPEG", context.getString(R.string.audio))))
            } else {
                options.add(DialogHelper.StringPair(audioCodec.label, audioCodec.label))
            }
        }
        // The current codec's label is passed so the picker can mark the current choice.
        DialogHelper.showStringListDialog(context, context.getString(R.string.type), audioTrack.type.label, (options.toTypedArray()) ) { str -> onTypeSelected(audioTrack, typeView, channelsView, str) }
    }

    private fun onTypeSelected(audioTrack: AudioTrack, typeView: TextView, channelsView: TextView, str: String) {
        audioTrack.type = AudioTrack.AudioCodec.fromLabel(str)
        // Channels are reset whenever the codec changes, because each codec has its own layout
        // list and the old layout may not belong to the new one.
        audioTrack.channels = AudioTrack.ChannelLayout.UNDEFINED
        if (audioTrack.type == AudioTrack.AudioCodec.OTHER) {
            typeView.setText(R.string.Other)
        } else if (audioTrack.type == AudioTrack.AudioCodec.UNDEFINED) {
            typeView.setText(R.string.not_specified)
        } else if (audioTrack.type == AudioTrack.AudioCodec.PCM_UNCOMPRESSED) {
            typeView.text = String.format("%s (%s)", AudioTrack.AudioCodec.PCM_UNCOMPRESSED.label, context.getString(R.string.uncompressed))
        } else if (audioTrack.type == AudioTrack.AudioCodec.MPEG_AUDIO) {
            typeView.text = java.lang.String.format("%s %s", "MPEG", context.getString(R.string.audio))
        } else {
            typeView.text = audioTrack.type.label
        }
        channelsView.text = if (audioTrack.channels == AudioTrack.ChannelLayout.UNDEFINED) context.getString(R.string.not_specified) else audioTrack.channels.label
    }

    /**
     * Options come only from the current codec's layout list, without UNDEFINED, so a codec with
     * no layouts gives an empty picker.
     */
    private fun showChannelsPicker(audioTrack: AudioTrack, channelsView: TextView, view: View) {
        val options = ArrayList<DialogHelper.StringPair>()
        for (channelLayout in audioTrack.type.channels) {
            if (channelLayout != AudioTrack.ChannelLayout.UNDEFINED) {
                options.add(DialogHelper.StringPair(channelLayout.label, channelLayout.label))
            }
        }
        DialogHelper.showStringListDialog(context, context.getString(R.string.audiochannels), audioTrack.channels.label, (options.toTypedArray())) { str -> onChannelsSelected(audioTrack, channelsView, str) }
    }

    private fun onChannelsSelected(audioTrack: AudioTrack, channelsView: TextView, str: String) {
        // The label picked maps back through fromLabel; UNDEFINED shows as not specified.
        audioTrack.channels = AudioTrack.ChannelLayout.fromLabel(str)
        channelsView.text = if (audioTrack.channels == AudioTrack.ChannelLayout.UNDEFINED) context.getString(R.string.not_specified) else audioTrack.channels.label
    }

    private fun onDialogCancelled(dialogInterface: DialogInterface) {
        refreshState()
        adapter?.notifyDataSetChanged()
    }

    private fun onDialogDismissed(dialogInterface: DialogInterface) {
        refreshState()
        adapter?.notifyDataSetChanged()
    }

    /**
     * addItem already refreshes and notifies, so the repeat here only repeats that work. The
     * scroll goes to the last index, where the new track was appended.
     */
    private fun onTrackAdded(audioTrack: AudioTrack, dialogInterface: DialogInterface, i: Int) {
        adapter?.addItem(audioTrack)
        refreshState()
        adapter?.notifyDataSetChanged()
        listView?.smoothScrollToPosition(adapter!!.getItems().size - 1)
    }

    /**
     * The track was already changed in place by the pickers, so confirming only refreshes the done
     * state and the rows.
     */
    private fun onEditConfirmed(dialogInterface: DialogInterface, i: Int) {
        refreshState()
        adapter?.notifyDataSetChanged()
    }

    /**
     * removeItem refreshes state and notifies the list, so deletion needs no further step here.
     */
    private fun onTrackDeleted(audioTrack: AudioTrack, dialogInterface: DialogInterface, i: Int) {
        adapter?.removeItem(audioTrack)
    }

    private fun onKindClicked(audioTrack: AudioTrack, flagView: ImageView, languageView: TextView, view: View) {
        DialogHelper.showAudioTrackDialog(context, audioTrack.kind, audioTrack.language) { audioKind, language -> onKindSelected(audioTrack, flagView, languageView, audioKind, language) }
    }

    /**
     * Sets the kind and language together, then redraws the flag and name as showEditDialog did.
     */
    private fun onKindSelected(audioTrack: AudioTrack, flagView: ImageView, languageView: TextView, audioKind: AudioTrack.AudioKind, language: Language) {
        audioTrack.kind = audioKind
        audioTrack.language = language
        if (audioTrack.kind == AudioTrack.AudioKind.UNDEFINED) {
            flagView.visibility = View.GONE
        } else {
            flagView.visibility = View.VISIBLE
            flagView.setImageResource(if (audioTrack.kind === AudioTrack.AudioKind.LANGUAGE ) audioTrack.language.flagResId else 2131231378)
        }
        languageView.text = if (audioTrack.kind === AudioTrack.AudioKind.LANGUAGE) Language.getDisplayName(context, audioTrack.language) else context.getString(audioTrack.kind.nameResId)
    }

    private fun showExitWarning() {
        val dialog = AlertDialog.Builder(context).apply {
            setTitle(R.string.details_audio_tracks)
            setMessage(R.string.dialog_message_warning_loose_audio_tracks_if_exist)
            setPositiveButton(R.string.exit_anyway) { dialogInterface, i -> onExitConfirmed(dialogInterface, i) }
            setNegativeButton(R.string.cancel_exit, null)
        }.create()
        dialog.show()
    }

    private fun onExitConfirmed(dialogInterface: DialogInterface, i: Int) {
        // The fragment is held weakly, so nothing happens if it is already gone.
        fragmentRef.get()?.openMainActivityPending()
    }

    /**
     * The done menu is enabled only for a non-empty list where every track is complete. Example: a
     * single LANGUAGE track whose language is UNDEFINED keeps it disabled. This check also
     * requires the layout to be in the codec's list, which is stricter than the buildXml filter.
     */
    private fun refreshState() {
        var isPendingUpdate = false
        adapter?.let { adapter ->
            if (adapter.getItems().isNotEmpty() && adapter.getItems().all { audioTrack -> (audioTrack.kind != AudioTrack.AudioKind.UNDEFINED
                        && (if (audioTrack.kind === AudioTrack.AudioKind.LANGUAGE ) audioTrack.language !== Language.UNDEFINED else true)
                            && audioTrack.type !== AudioTrack.AudioCodec.UNDEFINED
                            && (audioTrack.type.channels.size <= 0 || audioTrack.type.channels.contains(audioTrack.channels)))}
                ) { isPendingUpdate = true }
        }
        fragmentRef.get()?.setDoneMenuEnabled(isPendingUpdate)
    }

    /**
     * The items value is the adapter's own ArrayList, not a copy, and !! throws if bindView has
     * not run.
     */
    override fun buildState(): AddMissingDataRequest {
        return AddMissingDataRequest().apply {
            title = buildXml
            items = adapter!!.getItems()
        }
    }

    /**
     * Must run before any other member that uses the adapter. The drag controller is used as both
     * the float-view manager and the touch listener so drags start from each row's drag handle.
     */
    override fun bindView(editorView: View) {
        listView = editorView.findViewById(android.R.id.list) as DragSortListView
        val button = editorView.findViewById(R.id.add_track) as Button
        button.setOnClickListener { view -> onAddTrackClicked(view) }
        adapter = AudioTrackAdapter()
        listView?.let { listView ->
            listView.adapter = adapter
            val dragController = DragSortTouchHandler(listView)
            dragController.setDragHandleId(R.id.drag_handle)
            listView.setFloatViewManager(dragController)
            listView.setOnTouchListener(dragController)
            listView.setDragEnabled(true)
            // DragSortListView reports drops as source and destination positions, and onItemMoved
            // applies them to the data.
            listView.setDropListener { from, to -> onItemMoved(from, to) }
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.contribute_audio_tracks
    }

    /**
     * An empty or unbound editor returns false with no prompt. Otherwise it shows the exit warning
     * and returns true, and leaving then waits for the user to confirm.
     */
    override fun isOptional(): Boolean {
        if (adapter == null || adapter!!.getItems().size <= 0) {
            return false
        }
        showExitWarning()
        return true
    }

    /**
     * Inner class, so it can call the editor's refreshState and showEditDialog and use its
     * context.
     */
    private inner class AudioTrackAdapter : BaseAdapter() {
        private val items: ArrayList<AudioTrack> = ArrayList()
        /**
         * One listener is shared by all rows; each row's position travels in the edit button's
         * tag.
         */
        private val editClickListener = View.OnClickListener { view -> onEditClicked(view) }

        private fun onEditClicked(view: View) {
            // The tag is rewritten on every bind; the size check drops a click whose stored
            // position is past the end of the list.
            val intValue = view.tag as Int
            if (items.size > intValue) {
                showEditDialog(items[intValue], intValue, false)
            }
        }

        /**
         * Every change to the list refreshes the done menu and redraws the rows, so callers need
         * not do either.
         */
        fun addItem(audioTrack: AudioTrack) {
            items.add(audioTrack)
            refreshState()
            notifyDataSetChanged()
        }

        fun insertItem(audioTrack: AudioTrack, i: Int) {
            items.add(i, audioTrack)
            refreshState()
            notifyDataSetChanged()
        }

        /**
         * Removes by object, not by index; the first element equal to audioTrack is removed.
         */
        fun removeItem(audioTrack: AudioTrack) {
            items.remove(audioTrack)
            refreshState()
            notifyDataSetChanged()
        }

        /**
         * Row views are recycled. The click listener is set only when a view is inflated, but the
         * tag and all texts are set on every call, so a reused view never shows stale data.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
            var view: View? = view
            if (view == null) {
                view = (context.getSystemService("layout_inflater") as LayoutInflater).inflate(R.layout.audio_track_drag_sort_list_item, null as ViewGroup?)
                view.findViewById<View>(R.id.edit).setOnClickListener(editClickListener)
            }
            view!!.findViewById<View>(R.id.edit)?.tag = i
            val audioTrack = items[i]

            view.findViewById<TextView>(R.id.order_number)?.let {
                // Rows are numbered from 1 with a trailing colon, so index 0 shows "1:".
                it.text = java.lang.String.format("%d:", i + 1)
            }

            // Set Language (name and flag)
            val color = ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor)
            // An UNDEFINED kind falls into the else branch and shows not specified in red, which
            // marks incomplete rows.
            when (audioTrack.kind) {
                AudioTrack.AudioKind.LANGUAGE -> {
                    view.findViewById<TextView>(R.id.language_name)?.text = Language.getDisplayName(context, audioTrack.language)
                    view.findViewById<TextView>(R.id.language_name)?.setTextColor(color)
                    view.findViewById<ImageView>(R.id.language_flag)?.setImageResource(audioTrack.language.flagResId)
                }
                AudioTrack.AudioKind.COMMENTARY, AudioTrack.AudioKind.MUSIC, AudioTrack.AudioKind.OTHER -> {
                    view.findViewById<TextView>(R.id.language_name)?.text = context.getString(audioTrack.kind.nameResId)
                    view.findViewById<TextView>(R.id.language_name)?.setTextColor(color)
                    view.findViewById<ImageView>(R.id.language_flag)?.setImageResource(2131231378)
                }
                else -> {
                    view.findViewById<TextView>(R.id.language_name)?.setTextColor(context.resources.getColor(R.color.red))
                    view.findViewById<TextView>(R.id.language_name)?.text = context.getString(R.string.not_specified)
                    view.findViewById<ImageView>(R.id.language_flag)?.setImageResource(2131231378)
                }
            }

            // Set type and channels
            if (audioTrack.type == AudioTrack.AudioCodec.UNDEFINED) {
                view.findViewById<TextView>(R.id.audio_track_info)?.text = context.getString(R.string.not_specified)
                view.findViewById<TextView>(R.id.audio_track_info)?.setTextColor(context.resources.getColor(R.color.red))
            } else if (audioTrack.channels == AudioTrack.ChannelLayout.UNDEFINED && audioTrack.type.channels.size > 0) {
                view.findViewById<TextView>(R.id.audio_track_info)?.text = context.getString(R.string.not_specified)
                view.findViewById<TextView>(R.id.audio_track_info)?.setTextColor(context.resources.getColor(R.color.red))
            } else {
                val type = when {
                    audioTrack.type == AudioTrack.AudioCodec.OTHER -> context.getString(R.string.Other)
                    audioTrack.type == AudioTrack.AudioCodec.PCM_UNCOMPRESSED -> String.format("%s (%s)", AudioTrack.AudioCodec.PCM_UNCOMPRESSED.label, context.getString(R.string.uncompressed))
                    audioTrack.type == AudioTrack.AudioCodec.MPEG_AUDIO -> String.format("%s %s", "MPEG", context.getString(R.string.audio))
                    else -> audioTrack.type.label
                }
                // Shows the layout label before the codec text. For a codec with no layouts the
                // UNDEFINED layout's label is shown as is.
                view.findViewById<TextView>(R.id.audio_track_info)?.text = "${audioTrack.channels.label} $type"
                view.findViewById<TextView>(R.id.audio_track_info)?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_3Color))
            }

            return view
        }

        fun getItems(): ArrayList<AudioTrack> {
            return items
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(i: Int): Any {
            return items[i]
        }

        /**
         * Ids are positions, so after a move an id refers to whichever track now sits at that
         * position.
         */
        override fun getItemId(i: Int): Long {
            return i.toLong()
        }
    }

}
