/*
 * Shows a horizontally scrolling strip of week labels centred on the current week, and asks a
 * ReleasesListFragment to load releases whenever the week under the centre changes. initialize
 * must run first: it fills WeekSelectorState with the last, current and next week numbers,
 * measures one shared item width, builds 41 items, and installs the adapter and ScrollListener.
 * The listener maps the scroll offset to pointedWeekItemIndex through scrollPosition, centerIndex
 * and itemWidth. It also recolours the pointed label and adds 20 weeks when the pointer comes
 * within edgeThreshold of either end. All of this shared state lives in one Serializable
 * WeekSelectorState, which setState copies in to restore a selector.
 */
package dk.alvelor.mymoviesforandroidcore.ui.releases

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import app.collections.CollectionUtils
import app.releases.ReleasesListFragment
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.common.HorizontalListView
import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class WeekSelectorHorizontalListView(context: Context, attrs: AttributeSet) :
    HorizontalListView(context, attrs) {
    /**
     * One selectable week. year is the calendar year of the day the item was built from, which
     * weekYearOf corrects for a week 1 lying in December; label is fixed when the item is created.
     */
    class WeekItem(val week: Int, val year: Int, val label: String) : Serializable

    class WeekSelectorState : Serializable {
        /**
         * Index of the week that was current when initialize ran; each prepend moves it up by the
         * batch size, so it keeps naming that week.
         */
        var centerIndex = 0
        var pointedWeekItemIndex = 0
        /**
         * Offset that onScrollFinished last settled on; setState scrolls back to it.
         */
        var scrollX = 0f
        /**
         * Scroll offset that centres item centerIndex on screen. The offset of any other item i is
         * scrollPosition - (centerIndex - i) * itemWidth.
         */
        var scrollPosition = 0f
        var currentYear = 0
        var currentWeek = 0
        /**
         * Compared by formatWeekLabel to pick the last week, this week and next week labels.
         */
        var lastYear = 0
        var lastWeek = 0
        var nextYear = 0
        var nextWeek = 0
        var itemWidth = 0f
        /**
         * Half an item width. An item counts as pointed while the offset lies within this distance
         * on either side of the item's own offset.
         */
        var hitTolerance = 0f
        /**
         * Pointed index for which releases were last requested; -1 forces the next check to
         * reload.
         */
        var reportedIndex = 0
        /**
         * Set after the list is built or grows, so the next edge check in onItemsLaidOut clears it
         * instead of adding weeks again.
         */
        var loading = false
        /**
         * Bounds of the pointed week, filled by updateWeekDateRange.
         */
        var weekStartDate: Date? = null
        var weekEndDate: Date? = null
        val weekItems = ArrayList<WeekItem>()

        fun copyFrom(source: WeekSelectorState) {
            scrollPosition = source.scrollPosition
            centerIndex = source.centerIndex
            // weekItems is a val read by the adapter, so its contents are replaced rather than the
            // list itself.
            weekItems.clear()
            weekItems.addAll(source.weekItems)
            pointedWeekItemIndex = source.pointedWeekItemIndex
            scrollX = source.scrollX
            currentYear = source.currentYear
            currentWeek = source.currentWeek
            lastYear = source.lastYear
            lastWeek = source.lastWeek
            nextYear = source.nextYear
            nextWeek = source.nextWeek
            itemWidth = source.itemWidth
            hitTolerance = source.hitTolerance
            reportedIndex = source.reportedIndex
            loading = source.loading
            weekStartDate = source.weekStartDate
            weekEndDate = source.weekEndDate
        }
    }

    val state = WeekSelectorState()
    var releaseFragment: ReleasesListFragment? = null
        private set

    /**
     * Weeks added on each side at start, and on every prepend or append.
     */
    private val weekBatchSize = 20
    /**
     * Distance in items from either end at which more weeks are added.
     */
    val edgeThreshold = 3
    /**
     * Pixel drift allowed in onScrollFinished before snapping back to the pointed item.
     */
    val minScrollDistance = 3

    /**
     * Needs initialize to have installed the WeekSelectorAdapter, or the cast fails. The scroll is
     * posted so it runs after the changed data is laid out.
     */
    fun setState(newState: WeekSelectorState) {
        state.copyFrom(newState)
        val adapter = adapter as WeekSelectorAdapter
        adapter.notifyDataSetChanged()
        post {
            restoreScrollPosition(this)
        }
    }

    private fun restoreScrollPosition(weekSelector: WeekSelectorHorizontalListView) {
        weekSelector.scrollTo(weekSelector.state.scrollX.toInt())
        weekSelector.releaseFragment?.loadReleases()
    }

    /**
     * The order of steps matters: formatWeekLabel, called from measureItemWidth and initWeekItems,
     * compares against the last, current and next week fields, so those fields are filled first.
     * The adapter must exist before scrolling.
     */
    fun initialize(releaseListFragment: ReleasesListFragment) {
        releaseFragment = releaseListFragment
        val cal = GregorianCalendar.getInstance()
        var currentYear = cal[Calendar.YEAR]
        var currentWeek = cal[Calendar.WEEK_OF_YEAR]

        // A January day whose WEEK_OF_YEAR is above 5 lies in a week counted under the previous
        // year, so the year is stepped back. Last week is then taken from the adjusted currentWeek
        // rather than read from the calendar.
        if (cal[Calendar.MONTH] == Calendar.JANUARY && currentWeek > 5) { // New year edge case
            currentYear -= 1
            currentWeek += 1
            cal.add(Calendar.WEEK_OF_YEAR, -1)
            state.lastYear = currentYear
            state.lastWeek = currentWeek - 1
        } else {
            cal.add(Calendar.WEEK_OF_YEAR, -1)
            state.lastYear = cal[Calendar.YEAR]
            state.lastWeek = cal[Calendar.WEEK_OF_YEAR]
        }

        // The calendar stands one week back at this point, so adding 2 lands one week ahead.
        // Reading the year from the calendar lets a year boundary come out right.
        cal.add(Calendar.WEEK_OF_YEAR, 2)
        state.currentYear = currentYear
        state.currentWeek = currentWeek
        state.nextYear = cal[Calendar.YEAR]
        state.nextWeek = cal[Calendar.WEEK_OF_YEAR]
        measureItemWidth()
        initWeekItems()
        adapter = WeekSelectorAdapter()
        setListener(ScrollListener())
        // The current week is pointed before scrolling to it, or the scroll listener snaps back
        // to week 0
        state.pointedWeekItemIndex = state.centerIndex
        scrollToOffset(state.scrollPosition.toInt())
        // Marks the list as freshly built, so the first edge check clears this flag instead of
        // adding weeks.
        state.loading = true
    }

    /**
     * Picks one width for every cell. It measures the label for a fixed sample week and year, then
     * for the current, next and previous weeks, and keeps the widest result; hitTolerance follows
     * as half of it, so a width of 180 px gives 90.
     */
    private fun measureItemWidth() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.releases_list_week_selector_item, this, false)
        val label = view.findViewById<TextView>(R.id.week_label)
        val cal = GregorianCalendar.getInstance()
        cal[Calendar.YEAR] = 2222
        cal[Calendar.WEEK_OF_YEAR] = 22

        label.text = formatWeekLabel(context, cal[Calendar.WEEK_OF_YEAR], cal[Calendar.YEAR])
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        state.itemWidth = view.measuredWidth.toFloat()
        state.hitTolerance = state.itemWidth / 2.0f

        val currentCal = GregorianCalendar.getInstance()

        label.text = formatWeekLabel(context, currentCal[Calendar.WEEK_OF_YEAR], currentCal[Calendar.YEAR])
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)

        if (view.measuredWidth > state.itemWidth) {
            state.itemWidth = view.measuredWidth.toFloat()
            state.hitTolerance = state.itemWidth / 2.0f
        }

        currentCal.add(Calendar.WEEK_OF_YEAR, 1)

        label.text = formatWeekLabel(context, currentCal[Calendar.WEEK_OF_YEAR], currentCal[Calendar.YEAR])
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)

        if (view.measuredWidth > state.itemWidth) {
            state.itemWidth = view.measuredWidth.toFloat()
            state.hitTolerance = state.itemWidth / 2.0f
        }

        // Going back two from next week lands on last week.
        currentCal.add(Calendar.WEEK_OF_YEAR, -2)

        label.text = formatWeekLabel(context, currentCal[Calendar.WEEK_OF_YEAR], currentCal[Calendar.YEAR])
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)

        if (view.measuredWidth > state.itemWidth) {
            state.itemWidth = view.measuredWidth.toFloat()
            state.hitTolerance = state.itemWidth / 2.0f
        }
    }

    /**
     * Builds weekBatchSize weeks before today, today itself and weekBatchSize weeks after, which
     * gives 41 items with today at index 20.
     */
    private fun initWeekItems() {
        val cal = GregorianCalendar.getInstance()
        cal.add(Calendar.WEEK_OF_YEAR, -weekBatchSize)
        state.centerIndex = weekBatchSize
        val totalWeekCount = weekBatchSize + 1 + weekBatchSize

        for (i in 0 until totalWeekCount) {
            val label =
                formatWeekLabel(context, cal[Calendar.WEEK_OF_YEAR], cal[Calendar.YEAR])
            val item = WeekItem(cal[Calendar.WEEK_OF_YEAR], cal[Calendar.YEAR], label)
            state.weekItems.add(item)
            cal.add(Calendar.WEEK_OF_YEAR, 1)
        }

        // Screen width is taken as the short side in portrait and the long side otherwise.
        val currentScreenWidth = if (resources.configuration.orientation ==
            Configuration.ORIENTATION_PORTRAIT
        ) {
            MyMoviesApp.screenShortSide
        } else {
            MyMoviesApp.screenLongSide
        }

        // With 41 items of 100 px on a 1080 px wide screen, this is 41 * 100 / 2 - 540 = 1510. The
        // screen centre then falls at 2050, the middle of item 20, which spans 2000 to 2100.
        state.scrollPosition =
            state.weekItems.size.toFloat() * state.itemWidth /
                    2.0f - currentScreenWidth / 2.0f
    }

    /**
     * Does nothing when the pointed index is outside the list. Otherwise it moves the calendar to
     * the pointed week while keeping today's day of week, and derives the start and end dates by
     * day arithmetic from there.
     */
    fun updateWeekDateRange() {
        if (state.pointedWeekItemIndex >= 0 && state.weekItems.size > state.pointedWeekItemIndex) {
            val weekItem = state.weekItems[state.pointedWeekItemIndex]
            val cal = GregorianCalendar.getInstance()
            cal[Calendar.YEAR] = weekYearOf(state.pointedWeekItemIndex)
            cal[Calendar.WEEK_OF_YEAR] = weekItem.week
            val firstDayYear: Int = cal[Calendar.YEAR]
            val firstDayMonth: Int = cal[Calendar.MONTH]
            val firstDayDate: Int
            // For a Wednesday the 10th (DAY_OF_WEEK 4), this gives 10 - 4 + 2 = 8, the Monday.
            firstDayDate =
                if (cal[Calendar.DAY_OF_WEEK] != Calendar.SUNDAY) {
                    cal[Calendar.DAY_OF_MONTH] -
                            cal[Calendar.DAY_OF_WEEK] + 2
                } else {
                    cal[Calendar.DAY_OF_MONTH]
                }
            state.weekStartDate =
                GregorianCalendar(firstDayYear, firstDayMonth, firstDayDate).time
            val lastDayYear: Int
            val lastDayMonth: Int
            val lastDayDate: Int

            if (cal[Calendar.DAY_OF_WEEK] != Calendar.SATURDAY) {
                lastDayYear = cal[Calendar.YEAR]
                lastDayMonth = cal[Calendar.MONTH]
                // For the same Wednesday the 10th, this gives 10 + (7 - 4 + 1) = 14, the Sunday.
                lastDayDate = cal[Calendar.DAY_OF_MONTH] + (7 - cal[Calendar.DAY_OF_WEEK] + 1)
            } else {
                lastDayYear = cal[Calendar.YEAR]
                lastDayMonth = cal[Calendar.MONTH]
                lastDayDate = cal[Calendar.DAY_OF_MONTH] + 1
            }
            state.weekEndDate = GregorianCalendar(lastDayYear, lastDayMonth, lastDayDate).time
        }
    }

    /**
     * Items keep the calendar year of their day. A week 1 item dated in December belongs to the
     * following year, which its neighbours show.
     */
    private fun weekYearOf(index: Int): Int {
        val item = state.weekItems[index]
        val previous = state.weekItems.getOrNull(index - 1)
        val next = state.weekItems.getOrNull(index + 1)
        // Given items week 52 of Y, then week 1 of Y, then week 2 of Y+1, the week 1 item has a
        // previous item with the same year. It is therefore counted as December, and the result is
        // Y+1.
        val inDecember = previous?.year == item.year || (next != null && next.year > item.year)
        return if (item.week == 1 && inDecember) item.year + 1 else item.year
    }

    /**
     * Next week and last week are checked before this week. Any other week in currentYear gets
     * R.string.week and its number, and weeks in other years also get ", year" appended.
     */
    private fun formatWeekLabel(context: Context, week: Int, year: Int): String {
        return if (week == state.nextWeek && state.nextYear == year) {
            context.getString(R.string.next_week)
        } else if (week == state.lastWeek && state.lastYear == year) {
            context.getString(R.string.last_week)
        } else if (state.currentYear == year && week == state.currentWeek) {
            context.getString(R.string.this_week)
        } else if (state.currentYear == year) {
            context.getString(R.string.week) + " " + week
        } else {
            context.getString(R.string.week) + " " + week + ", " + year
        }
    }

    /**
     * Reads items straight from state.weekItems, so any change to that list must be followed by a
     * notify call.
     */
    inner class WeekSelectorAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return state.weekItems.size
        }

        override fun getItem(position: Int): Any {
            return state.weekItems[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A reused view keeps the size it got when first inflated. Each bind resets the colour and
         * sets the tag, which onItemsLaidOut uses to find the pointed item among the children.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView

            if (view == null) {
                val inflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.releases_list_week_selector_item, parent, false)
                // Every cell gets the same width from measureItemWidth, which the offset
                // arithmetic in ScrollListener relies on.
                view!!.layoutParams =
                    AbsListView.LayoutParams(
                        state.itemWidth.toInt(),
                        resources.getDimension(R.dimen.toolbar_height).toInt()
                    )
                view.setPadding(0, 0, 0, 0)
            }

            val weekLabel = view.findViewById<TextView>(R.id.week_label)

            val item = state.weekItems[position]
            weekLabel.text = item.label
            weekLabel.tag = item
            weekLabel.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_8Color))

            if (state.pointedWeekItemIndex == position) {
                weekLabel.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            }

            return view
        }

        /**
         * Weeks are picked by scrolling rather than by tapping an item.
         */
        override fun isEnabled(position: Int): Boolean {
            return false
        }
    }

    inner class ScrollListener : HorizontalListView.Listener {
        override fun onScrollFinished(v: HorizontalListView?, scrollX: Int) {
            // With centerIndex 20, pointed index 22, width 100 and scrollPosition 1510, delta is
            // -200 and pos is 1710.
            val delta = (state.centerIndex - state.pointedWeekItemIndex) * state.itemWidth
            val pos = state.scrollPosition - delta

            if (Math.abs(pos - scrollX) > minScrollDistance) {
                // Snap back to the pointed item when the offset drifts too far from it
                scrollTo(pos.toInt())
            }

            // Stores the pointed item's offset rather than the raw scrollX, so setState restores
            // an exact item position.
            state.scrollX = pos

            if (state.reportedIndex != state.pointedWeekItemIndex) {
                // Notify the fragment only when the pointed item has changed
                releaseFragment?.loadReleases()
                state.reportedIndex = state.pointedWeekItemIndex
            }
        }

        /**
         * Item i is pointed when xOffset lies within hitTolerance of its offset. With the numbers
         * above, offsets from 1660 up to 1759 point item 22. If no visible item matches, the
         * previous pointed index is kept.
         */
        override fun onItemsLaidOut(
            v: HorizontalListView?, firstVisiblePos: Int, lastVisiblePos: Int, xOffset: Int
        ) {
            val minIndex = firstVisiblePos.coerceAtLeast(0)
            // Used as the exclusive upper bound of the loop below, so clamping to size keeps
            // indices valid.
            val maxIndex = lastVisiblePos.coerceAtMost(state.weekItems.size)

            // Update pointed item
            for (i in minIndex until maxIndex) {
                val delta = (state.centerIndex - i) * state.itemWidth
                val currentItem = state.scrollPosition - delta

                if (xOffset < currentItem + state.hitTolerance &&
                    xOffset >= currentItem - state.hitTolerance
                ) {
                    state.pointedWeekItemIndex = i
                    break
                }
            }

            val selectedItem = state.weekItems[state.pointedWeekItemIndex]
            // Walks children 0 through numVisibile inclusive and recolours each one by tag. This
            // updates already-bound children as the pointer moves, where getView alone would not.
            val numVisibile = lastVisiblePosition - firstVisiblePosition

            if (numVisibile >= 0) {
                var i = 0

                while (true) {
                    val weekLabel = getChildAt(i).findViewById<TextView>(R.id.week_label)

                    if (weekLabel.tag == selectedItem) {
                        weekLabel.setTextColor(
                            ThemeUtils.getThemeColor(
                                context, R.attr.text_1Color
                            )
                        )
                    } else {
                        weekLabel.setTextColor(
                            ThemeUtils.getThemeColor(
                                context, R.attr.text_8Color
                            )
                        )
                    }

                    if (i == numVisibile) {
                        break
                    }

                    i++
                }
            }

            // Load more
            if (state.pointedWeekItemIndex <= edgeThreshold) {
                // With edgeThreshold 3, pointing at index 0 to 3 adds weeks in front.
                if (!state.loading) {
                    prependWeeks()
                } else {
                    // Skip one update right after new weeks were added
                    state.loading = false
                }
            }

            // With 41 items, pointing at index 38 or above adds weeks at the end.
            if (state.pointedWeekItemIndex >= state.weekItems.size - edgeThreshold) {
                if (!state.loading) {
                    appendWeeks()
                } else {
                    state.loading = false
                }
            }
        }

        /**
         * Returns to the week that was current at initialize, since centerIndex still names it
         * after any prepends.
         */
        override fun onClick(v: View?) {
            state.pointedWeekItemIndex = state.centerIndex
            scrollTo(state.scrollPosition.toInt())

            if (state.reportedIndex != state.pointedWeekItemIndex) {
                releaseFragment?.loadReleases()
                state.reportedIndex = state.pointedWeekItemIndex
            }
        }

        override fun onLongClick(v: View?) {}
        override fun onPressed(v: View?) {}
    }

    /**
     * Prepending shifts every existing index by weekBatchSize. centerIndex, scrollPosition and
     * pointedWeekItemIndex move by the same amount, and notifyItemsPrepended offsets the view by
     * weekBatchSize * itemWidth, so the same week stays on screen. With 20 weeks of 100 px each,
     * that is 2000 px.
     */
    private fun prependWeeks() {
        val prependedWeeks = ArrayList<WeekItem>(weekBatchSize)
        val cal = GregorianCalendar.getInstance()
        // Starts from the first item's week in its corrected year, so stepping back across a year
        // change uses the right year.
        cal[Calendar.YEAR] = weekYearOf(0)
        cal[Calendar.WEEK_OF_YEAR] = state.weekItems[0].week

        for (i in 0 until weekBatchSize) {
            cal.add(Calendar.WEEK_OF_YEAR, -1)
            val label = formatWeekLabel(context, cal[Calendar.WEEK_OF_YEAR], cal[Calendar.YEAR])
            val item = WeekItem(cal[Calendar.WEEK_OF_YEAR], cal[Calendar.YEAR], label)
            // Each earlier week is inserted at the front, so the batch stays in ascending order.
            prependedWeeks.add(0, item)
        }

        state.centerIndex += prependedWeeks.size
        state.scrollPosition += prependedWeeks.size * state.itemWidth
        state.pointedWeekItemIndex += prependedWeeks.size
        state.loading = true
        state.weekItems.addAll(0, prependedWeeks)
        notifyItemsPrepended(prependedWeeks.size, (prependedWeeks.size * state.itemWidth).toInt())
        // Setting this to -1 makes the next onScrollFinished reload releases, because the pointed
        // index has changed.
        state.reportedIndex = -1
    }

    /**
     * Appending leaves the existing indices unchanged, so centerIndex, scrollPosition and the
     * pointed index stay as they are, and notifyDataSetChanged is enough.
     */
    private fun appendWeeks() {
        val appendWeeks = ArrayList<WeekItem>(weekBatchSize)
        val lastItem: WeekItem = CollectionUtils.last(state.weekItems)
        val cal = GregorianCalendar.getInstance()
        // Uses the corrected year, so a trailing week 1 dated in December continues into the
        // following year.
        cal[Calendar.YEAR] = weekYearOf(state.weekItems.size - 1)
        cal[Calendar.WEEK_OF_YEAR] = lastItem.week

        for (i in 0 until weekBatchSize) {
            cal.add(Calendar.WEEK_OF_YEAR, 1)
            val label =
                formatWeekLabel(context, cal[Calendar.WEEK_OF_YEAR], cal[Calendar.YEAR])
            val item = WeekItem(cal[Calendar.WEEK_OF_YEAR], cal[Calendar.YEAR], label)
            appendWeeks.add(item)
        }

        state.loading = true
        state.weekItems.addAll(appendWeeks)
        (adapter as WeekSelectorAdapter).notifyDataSetChanged()
        state.reportedIndex = -1
    }
}
