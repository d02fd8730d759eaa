/*
 * Builds a form that records who watched something, on which day, how and with what notes, and
 * hands the result back as a serialized WatchedEvent in a Bundle that getExtraArgs returns.
 * onCreateView wires the date row, contacts icon and "watched how" field to click handlers and
 * seeds defaults: today's date at midnight, kept as a Date in the date label's tag, and a default
 * name. The date picker and the contact picker write into those same views, and the contact path
 * first goes through the READ_CONTACTS permission check. Tapping Done runs saveEvent, which reads
 * the views, stores the event in pendingArgs and then asks the activity to pop back.
 */
package app.watchedevents

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.CursorLoader
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.model.WatchedEvent
import app.util.BaseFragment
import app.util.ErrorDialog
import app.util.FragmentRouter

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class AddWatchedEventFragment : BaseFragment() {
    /**
     * Request code for the READ_CONTACTS request, matched in onRequestPermissionsResult to tell it
     * apart from other requests.
     */
    private val permissionRequestCode = 1
    /**
     * Used both when starting the contact picker and when matching its result in onActivityResult,
     * so the two must stay equal.
     */
    private var pickContactRequestCode = 0
    private lateinit var nameEdit: EditText
    private lateinit var notesEdit: EditText
    private lateinit var watchedHowView: TextView
    private lateinit var dateView: TextView
    /**
     * Indexed by Calendar.MONTH, which counts from 0, so index 0 is January and index 11 is
     * December.
     */
    private val monthNames = intArrayOf(R.string.January , R.string.February
            , R.string.March , R.string.April , R.string.May
            , R.string.June , R.string.July , R.string.August
            , R.string.September , R.string.October , R.string.November
            , R.string.December)
    /**
     * Stays null until saveEvent succeeds, so leaving without a saved event yields no extra args.
     */
    private var pendingArgs: Bundle? = null

    /**
     * The Bundle key is the constant's name string, so readers of the result must use
     * ExtraKey.WatchedEvent.name.
     */
    enum class ExtraKey {
        WatchedEvent
    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.ADD_WATCHED_EVENT
    }

    override fun getTitleResId(): Int {
        return R.string.watched_by
    }

    override fun getExtraArgs(): Bundle? {
        return pendingArgs
    }

    /**
     * An empty name makes Done do nothing: no event is built and the screen stays open.
     */
    private fun saveEvent() {
        val name = nameEdit.text.toString()
        if (TextUtils.isEmpty(name)) {
            return
        }
        // Safe to cast only because onCreateView and onDateSet always store a Date in this tag.
        val date = dateView.tag as Date
        val notes = notesEdit.text.toString()
        val how = watchedHowView.text.toString()
        val event = WatchedEvent(date.time, name, notes, how)
        // The Bundle is filled before popping back so that getExtraArgs already returns it when
        // the screen closes.
        pendingArgs = Bundle()
        pendingArgs!!.putSerializable(ExtraKey.WatchedEvent.name, event)

        (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
    }

    /**
     * Builds "<month name> <day>, <year>" in the default time zone; a timestamp in month index 2,
     * day 5 gives the third month's name, then " 5, " and the year.
     */
    private fun formatDate(timestamp: Long): String {
        val date = Date(timestamp)
        val cal = Calendar.getInstance()
        cal.setTime(date)
        var res = getString(monthNames[cal.get(Calendar.MONTH)])
        res += " " + cal.get(Calendar.DAY_OF_MONTH)
        res += ", " + cal.get(Calendar.YEAR)
        return res
    }

    private fun showDatePicker(v: View) {
        //show dialog
        val calendar = Calendar.getInstance() as GregorianCalendar
        // The picker opens on today's date, not on the date already shown in the form.
        val datePickerDialog = DatePickerDialog(activity!!, DatePickerDialog.OnDateSetListener{ datePicker, year, monthOfYear, dayOfMonth -> onDateSet(datePicker,year,monthOfYear,dayOfMonth)}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // Capping the picker at the current moment stops future days from being chosen.
        datePickerDialog.datePicker.maxDate = calendar.timeInMillis
        datePickerDialog.show()
    }

    private fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
        // The deprecated Date constructor takes the year minus 1900 and a month counted from 0,
        // and gives local midnight; the year 2021, for example, is passed as 121.
        val date = Date(datePicker.year - 1900, datePicker.month, datePicker.dayOfMonth)
        dateView.tag = date
        dateView.text = formatDate(date.time)
    }

    private fun pickContact() {
        // Without permission, a runtime request is made on API 23 and up, and the picker starts
        // later from onRequestPermissionsResult; below API 23 this branch does nothing.
        if (ContextCompat.checkSelfPermission(activity!!, android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS), permissionRequestCode)
            }
        } else {
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
            startActivityForResult(intent, pickContactRequestCode)

        }
    }

    /**
     * Offers the preset values from R.array.watched_how plus a free-text field that starts with
     * the current value; tapping a preset applies it and closes the dialog, while Done applies
     * whatever text was typed.
     */
    private fun showConditionDialog() {
        val view = View.inflate(activity, R.layout.condition, null)
        val builder = AlertDialog.Builder(activity)
        val values = activity!!.resources.getStringArray(R.array.watched_how)
        val customCondition = view.findViewById(R.id.custom_condition) as EditText
        val onDialogDone = DialogInterface.OnClickListener { di, i ->
            watchedHowView.text = customCondition.text.toString()
            di.dismiss()
        }
        customCondition.hint = this.getString(R.string.custom_value)
        customCondition.setText(watchedHowView.text)
        val listView = view.findViewById(R.id.condition_list) as ListView
        val arrayAdapter = ArrayAdapter(
                activity!!, android.R.layout.simple_list_item_1, values)
        listView.adapter = arrayAdapter
        listView.itemsCanFocus = false
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        builder.setInverseBackgroundForced(true)
        builder.setView(view)
        builder.setTitle(R.string.watched_how)
        builder.setPositiveButton(R.string.done, onDialogDone)
        val dialog = builder.create()
        // Set after create() because the handler needs the dialog in order to dismiss it.
        listView.setOnItemClickListener { adapterView, view1, i, l ->
            customCondition.setText(values[i])
            watchedHowView.text = customCondition.text.toString()
            dialog.dismiss()
        }
        dialog.show()

    }

    /**
     * Reads the display name from the first row of the picked contact and puts it in the name
     * field; if the cursor is empty, the name stays unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == pickContactRequestCode && resultCode == Activity.RESULT_OK) {
            val contactUri = data!!.data
            val contactLoader = CursorLoader(activity, contactUri, null,
                    null, null, null)
            // loadInBackground runs the query on the calling thread, and use closes the cursor
            // even if a column lookup throws.
            val contactsCursor = contactLoader.loadInBackground()
            contactsCursor.use {
                if (contactsCursor.moveToFirst()) {
                    val id = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
                    nameEdit.setText(id)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onPrepareOptionsMenu is called and can add the Done item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the view for this fragment
        val view = inflater.inflate(R.layout.add_watched_event, container, false)
        dateView = view.findViewById(R.id.date_value) as TextView
        view.findViewById<LinearLayout>(R.id.date).setOnClickListener { v ->
            onDateClick(v)
        }
        val cal = Calendar.getInstance() as GregorianCalendar
        // Builds today at midnight, the same form onDateSet produces, so both sources store
        // comparable timestamps.
        val date = Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        dateView.tag = date
        dateView.text = formatDate(date.time)

        val contactImageView = view.findViewById(R.id.contacts) as ImageView

        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        // Only when some app can handle a contact pick does the icon get a click listener;
        // otherwise tapping it does nothing.
        if (intent.resolveActivity(activity!!.packageManager) != null) {
            contactImageView.setOnClickListener { v ->
                onContactsClick(v)
            }
        }
        nameEdit = view.findViewById(R.id.name) as EditText
        nameEdit.setText(getString(R.string.watched_by_me))
        notesEdit = view.findViewById(R.id.notes) as EditText
        watchedHowView = view.findViewById(R.id.watched_how) as TextView
        watchedHowView.setOnClickListener { v ->
            onWatchedHowClick(v)
        }
        return view
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.hideKeyboardIfFocused()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (activity == null) return
        val actionBar = menu
        // Clearing removes any items already in the menu, so Done is the only action shown.
        actionBar.clear()
        val done = actionBar.add(0, R.id.action_bar_btn_done, 0
                , getString(R.string.done))
        // Returning true marks the click as handled.
        done.setOnMenuItemClickListener { item -> onMenuDoneClick(item); true}
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            // An empty result, as when the request is cancelled, is treated as a denial and shows
            // the error dialog.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                startActivityForResult(intent, pickContactRequestCode)
            } else {
                ErrorDialog(activity, getString(R.string.dialog_contacts_permission_denied))
            }
        } else {
            // Other request codes are passed on to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun onContactsClick(v: View) {
        pickContact()
    }

    private fun onDateClick(v: View) {
        showDatePicker(v)
    }

    private fun onWatchedHowClick(v: View) {
        showConditionDialog()
    }

    private fun onMenuDoneClick(item: MenuItem) {
        saveEvent()
    }
}
