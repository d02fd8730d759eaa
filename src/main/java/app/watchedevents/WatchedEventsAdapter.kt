/*
 * Shows a list of watched events followed by two fixed action rows: a "watched by me, today"
 * shortcut in second-to-last place and an "add event" row at the very end. The item count is the
 * list size plus two, and getItemViewType picks each row's type by its distance from the end, so
 * event rows always come first. onCreateViewHolder maps each type to a layout and holder, and the
 * click listeners passed in the constructor are attached there. The event row and its delete
 * button carry the event in their tags so that one shared listener can tell which event was
 * tapped.
 */
package app.watchedevents

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.core.DateFormatter
import app.core.MediaUtils
import app.model.WatchedEvent

import dk.alvelor.mymovies3forandroidfree.R

class WatchedEventsAdapter(val watchedEvents: ArrayList<WatchedEvent>,
                           private val addMeTodayEventOnClickListener: View.OnClickListener,
                           private val addNewWatchedEventOnClickListener: View.OnClickListener,
                           private val itemDeleteOnClickListener: View.OnClickListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class ViewType {
        AddEvent,
        AddMeToday,
        WatchedEvent
    }

    /**
     * With 3 events the item count is 5: positions 0–2 are events, 3 is AddMeToday and 4 is
     * AddEvent; with an empty list, 0 is AddMeToday and 1 is AddEvent.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == itemCount - 1) // Add event
            ViewType.AddEvent.ordinal
        else if (position == itemCount - 2)  // Add event today
            ViewType.AddMeToday.ordinal
        else
            ViewType.WatchedEvent.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        // create a new view
        val holder: EventViewHolder
        if (viewType == ViewType.AddEvent.ordinal) {
            val adapterLayout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.watched_events_editor_add_event_list_item, parent, false)
            holder = AddEventViewHolder(adapterLayout, addNewWatchedEventOnClickListener)
        } else if (viewType == ViewType.AddMeToday.ordinal) {
            val adapterLayout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.watched_events_editor_add_me_today_event_list_item, parent, false)
            holder = AddMeTodayViewHolder(adapterLayout, addMeTodayEventOnClickListener)
        } else if (viewType == ViewType.WatchedEvent.ordinal) {
            val adapterLayout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.watched_events_editor_event_list_item, parent, false)
            holder = WatchedEventViewHolder(adapterLayout, itemDeleteOnClickListener)
        } else TODO("Not implemented for $viewType")
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // - replace the contents of the view with that element
        holder as EventViewHolder
        // AddEventViewHolder needs no binding; its content comes from its layout.
        if (holder is AddMeTodayViewHolder) {
            val title = holder.view.context.getString(R.string.watched_by_me) + ", " + holder.view.context.getString(R.string.today)
            holder.titleView.text = title
        } else if (holder is WatchedEventViewHolder) {
            // The position can serve as the list index because event rows occupy positions 0 up to
            // size minus 1.
            val event = watchedEvents[position]
            // The delete listener and any row listener read the event back from these tags, so
            // they must be reset on every bind when a recycled holder shows a different event.
            holder.view.tag = event
            holder.deleteButton.tag = event
            // With a valid timestamp the title is "name (how, date)", or "name (date)" when how is
            // empty; name "Me", how "Cinema" gives "Me (Cinema, <date>)".
            if (MediaUtils.instance.isValidTimestamp(event.dateTimestamp)) {
                holder.titleView.text = if (TextUtils.isEmpty(event.how))
                    event.name + " (" + DateFormatter.formatDate(event.dateTimestamp) + ")"
                else
                    event.name + " (" + event.how + ", " + DateFormatter.formatDate(event.dateTimestamp) + ")"
            } else {
                // Without a valid date, the default "watched by me" text is used only when both
                // how and name are empty; a non-empty how always gives "name (how)", even with an
                // empty name.
                holder.titleView.text = if (TextUtils.isEmpty(event.how)) {
                    if (TextUtils.isEmpty(event.name))
                        holder.view.context.getString(R.string.watched_by_me)
                    else
                        event.name
                } else
                    event.name + " (" + event.how + ")"
            }
            // Notes are hidden when empty so that blank rows take no space.
            holder.notesView.visibility = if (TextUtils.isEmpty(event.notes)) View.GONE else View.VISIBLE
            holder.notesView.text = event.notes
        }
    }

    override fun getItemCount(): Int {
        // The extra two items are the AddMeToday and AddEvent rows.
        return watchedEvents.size + 2
    }

    /**
     * Sealed, so the three holders below are its only subclasses and the cast in onBindViewHolder
     * always holds; view is just another name for itemView.
     */
    sealed class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view: View
            get() = itemView

    }

    class WatchedEventViewHolder(view: View,
                                 deleteOnClickListener: View.OnClickListener) : EventViewHolder(view) {

        val titleView: TextView = view.findViewById(R.id.title)
        val notesView: TextView = view.findViewById(R.id.notes)
        /**
         * One delete listener serves every row; which event to delete is found through the tag set
         * in onBindViewHolder.
         */
        val deleteButton: RelativeLayout = view.findViewById(R.id.delete_button)

        init {
            deleteButton.setOnClickListener(deleteOnClickListener)
        }
    }

    class AddMeTodayViewHolder(view: View,
                               onClickListener: View.OnClickListener) : EventViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.title)

        init {
            // The whole row is clickable and runs the listener passed to the adapter for adding a
            // "me, today" event.
            view.setOnClickListener(onClickListener)
        }
    }

    class AddEventViewHolder(view: View,
                             onClickListener: View.OnClickListener) : EventViewHolder(view) {
        private val titleView: TextView = view.findViewById(R.id.title)

        init {
            view.setOnClickListener(onClickListener)
        }
    }
}
