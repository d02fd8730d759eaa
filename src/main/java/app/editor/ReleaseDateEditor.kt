/*
 * Lets the user pick a movie's release date from a dialog and turns it into a contribution
 * request. bindView wires the clickable row and presets today's date in the value label's tag.
 * Clicking opens showDatePicker, whose callback onDateSet stores the chosen Date in that same tag
 * and shows it through formatDate. buildState reads the tag back and writes it as MM/dd/yyyy text
 * into the request's title, so the tag is the only state shared between picking and submitting.
 */
package app.editor

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import dk.alvelor.mymovies3forandroidfree.R
import app.model.MovieField
import app.contribute.AddMissingDataRequest
import app.contribute.AddMissingDataFieldFragment
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class ReleaseDateEditor(
    context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, MovieField.RELEASE_DATE) {
    private var dateLayout: LinearLayout? = null
    /**
     * Its tag carries the selected Date, not just display text. buildState casts it back, so
     * bindView must have set it first.
     */
    private var dateValueView: TextView? = null
    override fun getLayoutId(): Int {
        return R.layout.contribute_release_date
    }

    private fun showDatePicker(fragment: ReleaseDateEditor, view: View?) {
        val cal = GregorianCalendar.getInstance() as GregorianCalendar
        val datePickerDialog = DatePickerDialog(
            fragment.context, { v,
                                y,
                                m,
                                d ->
                onDateSet(fragment, v, y, m, d)
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
        )

        val time = cal.timeInMillis
        // Caps the picker at the current moment, so no date after today can be chosen; the dialog
        // also opens on today.
        datePickerDialog.datePicker.maxDate = time
        datePickerDialog.show()
    }

    private fun onDateSet(
        fragment: ReleaseDateEditor, view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int
    ) {
        // Reads the date from the picker view rather than the callback arguments. The legacy Date
        // constructor counts years from 1900 and months from zero, hence the subtraction.
        val date = Date(view!!.year - 1900, view.month, view.dayOfMonth)
        dateValueView?.tag = date
        dateValueView?.text = formatDate(date.time)
        fragmentRef.get()?.setDoneMenuEnabled(true)
    }

    private fun formatDate(time: Long): String {
        val date = Date(time)
        val calendar = Calendar.getInstance()
        calendar.time = date
        val ids = intArrayOf(
            R.string.January,
            R.string.February,
            R.string.March,
            R.string.April,
            R.string.May,
            R.string.June,
            R.string.July,
            R.string.August,
            R.string.September,
            R.string.October,
            R.string.November,
            R.string.December
        )
        // Calendar.MONTH is zero-based, so it indexes the array directly: 0 gives R.string.January
        // and 11 gives R.string.December.
        val id = ids[calendar[Calendar.MONTH]]
        val month: String = context.getString(id)
        return month + " " + calendar[Calendar.DAY_OF_MONTH] + ", " + calendar[Calendar.YEAR]
    }

    override fun buildState(): AddMissingDataRequest {
        val state = AddMissingDataRequest()
        val date = dateValueView?.tag as Date
        // Locale.US keeps the digits and layout fixed whatever the device locale is.
        val format = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        state.title = format.format(date.time)
        return state
    }

    override fun bindView(editorView: View) {
        dateValueView = editorView.findViewById(R.id.date_value)
        dateLayout = editorView.findViewById(R.id.date)
        dateLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showDatePicker(this@ReleaseDateEditor, v)
            }
        })
        // Today's date is preset as the value while the label still shows "-"
        val cal = GregorianCalendar.getInstance() as GregorianCalendar
        val date = Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        dateValueView?.tag = date
        dateValueView?.text = "-"
    }
}
