/*
 * Backs a RecyclerView of ownership groups in two modes: picking one group, or editing each
 * group's label and enabled flag. The init block builds visibleGroups from OwnershipStatus values
 * filtered against GroupConfigManager.groupConfigs. In Configuring mode it also copies every
 * config into groupStates. Hide-button clicks and GroupNameWatcher edits change those copies, add
 * the group once to changedGroups and call changeListener. Views are created once per holder with
 * listeners attached. Each bind then passes the row's group to the listeners through view tags.
 */
package app.groups

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.database.MovieDatabase

import app.model.GroupConfig
import app.model.OwnershipStatus

import app.util.ThemeUtils

import dk.alvelor.mymovies3forandroidfree.R

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

class GroupListAdapter(private val mode: Mode, private val selectedGroup: OwnershipStatus, private val includeAll: Boolean, private val includeOwnedRental: Boolean, private val showCounts: Boolean, private val groupOnClickListener: View.OnClickListener, private val changeListener: GroupChangeListener?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Filled only in Configuring mode. It holds copies, so edits here leave the manager's own
     * config objects untouched.
     */
    val groupStates = HashMap<OwnershipStatus, GroupConfig>()
    /**
     * Holds each group at most once, in order of first change.
     */
    val changedGroups = ArrayList<OwnershipStatus>()
    private val visibleGroups = ArrayList<OwnershipStatus>()
    /**
     * Index in visibleGroups of selectedGroup in SelectGroup mode. It stays -1 in Configuring mode
     * or when the group is filtered out, and then no row gets the selected colour.
     */
    private var selectedPosition = -1

    interface GroupChangeListener {
        fun onGroupChanged(group: OwnershipStatus)
    }

    /**
     * Weak references let resetEditTags reach every name field created without keeping views
     * alive. A cleared reference is skipped there.
     */
    private val nameEditTexts = ArrayList<WeakReference<EditText>>()

    /**
     * Loaded once, at construction. It is null only when counts are hidden and the mode is
     * SelectGroup, and then every count reads as 0.
     */
    private var groupCounts = if (showCounts || mode == Mode.Configuring) MovieDatabase.countByGroup() else null


    enum class Mode {
        SelectGroup,
        Configuring
    }

    init {
        // Collect the visible groups; when configuring, also copy the group configs

        when (mode) {
            // Lists every group except UNDEFINED and DUMMY_ALL, including
            // DUMMY_OWNED_RENTAL_DIGITAL.
            Mode.Configuring -> {
                OwnershipStatus.values().forEach {
                    if (it != OwnershipStatus.UNDEFINED && it != OwnershipStatus.DUMMY_ALL)
                        visibleGroups.add(it)
                }
                GroupConfigManager.groupConfigs.forEach {
                    groupStates[it.key] = it.value.copy()
                }
            }
            Mode.SelectGroup -> {
                OwnershipStatus.values().forEach {
                    if (it != OwnershipStatus.UNDEFINED) {
                        // A group passes when it has no config or its config is not enabled. A
                        // custom group also needs a config, so a custom group without one is
                        // dropped, while a non-custom group without one is kept.
                        if ((!GroupConfigManager.groupConfigs.containsKey(it) || !GroupConfigManager.groupConfigs[it]!!.enabled) &&
                                (GroupConfigManager.groupConfigs.containsKey(it) || !it.isCustom)) {
                            if (it != OwnershipStatus.DUMMY_ALL || includeAll) {
                                if (it != OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL || includeOwnedRental) {
                                    visibleGroups.add(it)
                                    if (it == selectedGroup) {
                                        // Taken right after the add, so it is the index of the row
                                        // just appended.
                                        selectedPosition = visibleGroups.size - 1
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    private fun onGroupToggled(view: View) {
        // The pair is (group, position), set on the hide button in onBindViewHolder.
        val pair = view.tag as Pair<OwnershipStatus, Int>

        // Groups with no copied config are ignored, so nothing changes or is reported.
        val config = groupStates[pair.first] ?: return
        config.enabled = !config.enabled

        this.changeListener?.onGroupChanged(pair.first)

        if (!changedGroups.contains(pair.first))
            changedGroups.add(pair.first)

        // The row is rebound so the button label and colour follow the new flag.
        notifyItemChanged(pair.second)
    }

    /**
     * Created once per holder, tied to that holder's EditText. It reads the current group from the
     * tag, so it stays correct after the row is recycled.
     */
    inner class GroupNameWatcher(val editText: EditText): TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The tag is (edited flag, group). Each bind sets the flag to false just before its
            // setText, and resetEditTags sets it to true.
            val tag = editText.tag as? Pair<Boolean, OwnershipStatus> ?: return
            val status = tag.second
            if (!tag.first) {
                // The change made by the bind's setText: only flag it, don't report it
                editText.tag = Pair(true, status)
            } else {
                changeListener?.onGroupChanged(status)
                if (!changedGroups.contains(status)) changedGroups.add(status)
                // Stores the raw text. Empty text makes the next bind show the display-name hint
                // instead.
                groupStates[status]?.label = s.toString()
            }
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    /**
     * Sets the edited flag in the tags of all registered EditText widgets, as their bind's setText
     * left it, so the user's next change is recorded
     */
    fun resetEditTags() {
        for (wr in nameEditTexts) {
            val status = (wr.get()?.tag as? Pair<Boolean, OwnershipStatus>)?.second ?: continue
            wr.get()?.tag = Pair(true, status)
        }
    }

    class GroupViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val rootView = view
        val topSeparator = view.findViewById<View>(R.id.separator_top)
        val groupIcon = view.findViewById<ImageView>(R.id.group_icon)
        val groupNameView = view.findViewById<TextView>(R.id.group_name)
        val groupNameEdit = view.findViewById<EditText>(R.id.group_name_edit_text)
        val itemCounterView = view.findViewById<TextView>(R.id.group_item_counter)
        val hideButton = view.findViewById<TextView>(R.id.hide_button)
        val bottomSeparator = view.findViewById<View>(R.id.separator_bottom)
        val sectionSeparator = view.findViewById<View>(R.id.section_separator)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = LayoutInflater.from(parent.context).inflate(R.layout.group_list_item, parent, false).let {
            GroupViewHolder(it)
        }

        when (mode) {
            Mode.Configuring -> {
                // Attached once per holder rather than per bind. The bound group arrives through
                // the view tags set in onBindViewHolder.
                holder.hideButton.setOnClickListener(this::onGroupToggled)
                holder.groupNameEdit.addTextChangedListener(GroupNameWatcher(holder.groupNameEdit))
                nameEditTexts.add(WeakReference(holder.groupNameEdit))
            }
            Mode.SelectGroup -> {
                // The listener receives the root view, whose tag each bind sets to the row's
                // group.
                holder.rootView.setOnClickListener(groupOnClickListener)
            }
        }

        return holder
    }

    override fun getItemCount(): Int {
        return visibleGroups.size
    }

    override fun onBindViewHolder(holder_: RecyclerView.ViewHolder, position: Int) {
        val holder = holder_ as GroupViewHolder

        val group = visibleGroups[position]
        holder.rootView.tag = group

        holder.groupIcon.setImageResource(group.themedIcon)

        // The top separator shows on every row but the first, and the bottom separator only on the
        // last.
        holder.topSeparator.visibility = if (position > 0) View.VISIBLE else View.GONE
        holder.bottomSeparator.visibility = if (position == visibleGroups.size - 1) View.VISIBLE else View.GONE

        // Set before setText, so the change made by setText is only flagged for this group.
        holder.groupNameEdit.tag = Pair(false, group)
        holder.groupNameEdit.visibility = when(mode) {
            Mode.Configuring -> {
                // A missing or empty label gives empty text, so the hint showing the display name
                // is visible.
                holder.groupNameEdit.setText(if (groupStates.containsKey(group) && !TextUtils.isEmpty(groupStates[group]!!.label)) groupStates[group]!!.label else "")
                holder.groupNameEdit.hint = GroupConfigManager.getDisplayName(holder.rootView.context, group)
                View.VISIBLE
            }
            Mode.SelectGroup -> {
                holder.groupNameEdit.setText("")
                holder.groupNameEdit.hint = ""
                View.GONE
            }
        }

        holder.groupNameView.visibility = when(mode) {
            Mode.Configuring -> {
                holder.groupNameView.text = ""
                View.GONE
            }
            Mode.SelectGroup -> {
                // Only the row at selectedPosition gets the selected colour. Because every bind
                // sets the colour, recycled rows don't keep an old highlight.
                if (selectedPosition == position) {
                    holder.groupNameView.setTextColor(ThemeUtils.getThemeColor(holder.rootView.context, R.attr.blue_selectedColor))
                } else {
                    holder.groupNameView.setTextColor(ThemeUtils.getThemeColor(holder.rootView.context, R.attr.text_1Color))
                }
                holder.groupNameView.text = GroupConfigManager.getConfiguredName(holder.rootView.context, group)
                View.VISIBLE
            }
        }

        holder.itemCounterView.visibility = if (!showCounts && mode != Mode.Configuring) {
            holder.itemCounterView.text = ""
            View.GONE
        } else {
            val count = groupCounts?.get(group) ?: 0

            // The counter is hidden for a zero count and for both dummy rows. A group with no
            // entry in groupCounts counts as 0.
            if (count != 0 && group != OwnershipStatus.DUMMY_ALL && group != OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL) {
                holder.itemCounterView.text = count.toString()
                View.VISIBLE
            } else {
                holder.itemCounterView.text = ""
                View.GONE
            }
        }

        holder.hideButton.visibility = when(mode) {
            Mode.Configuring -> {
                // When the copied config is enabled, the button reads "show", uses the normal
                // colour and is clickable.
                val disabled = if (groupStates.containsKey(group) && groupStates[group]!!.enabled) {
                    holder.hideButton.setText(R.string.show)
                    holder.hideButton.setTextColor(ThemeUtils.getThemeColor(holder.rootView.context, R.attr.text_1Color))
                    holder.hideButton.isEnabled = true
                    true
                } else {
                    false
                }
                if (!disabled) {
                    holder.hideButton.setText(R.string.hide)
                    // Otherwise the button reads "hide" and is greyed and unclickable while the
                    // group has items, except DUMMY_OWNED_RENTAL_DIGITAL. For example, a count of
                    // 3 locks it and a count of 0 leaves it clickable.
                    if ((groupCounts?.get(group) ?: 0) > 0 && group != OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL) {
                        holder.hideButton.setTextColor(ThemeUtils.getThemeColor(holder.rootView.context, R.attr.text_2Color))
                        holder.hideButton.isEnabled = false
                    } else {
                        holder.hideButton.setTextColor(ThemeUtils.getThemeColor(holder.rootView.context, R.attr.text_1Color))
                        holder.hideButton.isEnabled = true
                    }
                }

                View.VISIBLE
            }
            Mode.SelectGroup -> {
                holder.hideButton.setTextColor(ThemeUtils.getThemeColor(holder.rootView.context, R.attr.text_1Color))

                View.GONE
            }
        }


        // Read by onGroupToggled to find the group and the row to refresh. The position is the one
        // from this bind.
        holder.hideButton.tag = Pair(group, position)

        if (mode == Mode.SelectGroup) {
            // With rows [DUMMY_ALL, DUMMY_OWNED_RENTAL_DIGITAL, X], only the second row gets a
            // section separator. With [DUMMY_ALL, X], DUMMY_ALL gets one. Neither dummy row gets
            // one when it is the last row.
            if (group == OwnershipStatus.DUMMY_ALL && visibleGroups.size > position + 1 &&
                    visibleGroups[position + 1] != OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL) {
                holder.sectionSeparator.visibility = View.VISIBLE
            } else if (group == OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL && visibleGroups.size > position + 1) {
                holder.sectionSeparator.visibility = View.VISIBLE
            } else {
                holder.sectionSeparator.visibility = View.GONE
            }
        } else
            holder.sectionSeparator.visibility = View.GONE
    }
}
