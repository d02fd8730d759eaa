/*
 * Lists every StatisticsCharts.StatisticsType constant as one clickable row, in declaration order.
 * Each row's title comes from the fragment's string resources, and the value range is appended
 * when one is set. The type is stored in the row's tag for the shared click listener.
 */
package statistics

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

/**
 * The fragment is held only through a WeakReference, so the adapter does not keep it reachable.
 * Titles are looked up through it at bind time.
 */
class StatisticsAdapter(
    private val fragmentRef: WeakReference<StatisticsFragment>,
    private val itemOnClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class StatisticsViewHolder(view: View, onClickListener: View.OnClickListener) :
        RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.title)

        init {
            itemView.setOnClickListener(onClickListener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val castedHolder = holder as StatisticsViewHolder

        // The position indexes values() directly, and getItemCount uses the same array, so the
        // rows always match the enum constants one to one.
        val statisticsType = StatisticsCharts.StatisticsType.values()[position]

        // Both bounds 0 means the type has no range to show. Otherwise, for example, bounds 1 and
        // 10 give "Title (1, 10)".
        if (statisticsType.minValue == 0 && statisticsType.maxValue == 0) {
            castedHolder.titleView.text = fragmentRef.get()?.getString(statisticsType.titleRes)
        } else {
            castedHolder.titleView.text =
                "${fragmentRef.get()?.getString(statisticsType.titleRes)} (${statisticsType.minValue}, ${statisticsType.maxValue})"
        }
        // The click listener only receives the view, so this tag is how it finds the chosen
        // StatisticsType.
        castedHolder.itemView.tag = statisticsType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.statistics_list_item, parent, false)
        return StatisticsViewHolder(view, itemOnClickListener)
    }

    override fun getItemCount(): Int {
        return StatisticsCharts.StatisticsType.values().size
    }
}
