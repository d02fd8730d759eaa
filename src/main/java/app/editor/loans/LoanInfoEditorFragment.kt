/*
 * Collects who a loan goes to and when it is due, and hands both back through getExtraArgs. The
 * borrower name is typed in, or taken from a contact chosen in the system contacts picker once
 * READ_CONTACTS is granted. The due date starts fourteen days after the fragment is created and
 * can be changed with a date picker; its row appears only once a name is present. Tapping Done
 * fills resultBundle under the LoanField names and pops back, and if Done was never tapped,
 * getExtraArgs reports a cancelled loan instead.
 */
package app.editor.loans

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.CursorLoader
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import app.util.BaseFragment
import app.util.ErrorDialog
import app.util.FragmentRouter
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies3forandroidfree.R
import java.text.DateFormat
import java.util.Calendar
import java.util.GregorianCalendar

class LoanInfoEditorFragment : BaseFragment() {

	/**
	 * Their names serve as the keys in the result bundle.
	 */
	enum class LoanField {
		LentTo, LentDue, Cancelled
	}

	/**
	 * Identifies the contacts permission reply in onRequestPermissionsResult; requestCode (0)
	 * separately tags the contact picker's activity result.
	 */
	private val permissionRequestCode = 1
	private var requestCode = 0
	private var personEditText: EditText? = null
	private var lentDueView: TextView? = null
	private var lentDueRow: TableRow? = null
	private var bottomSeparatorRow: TableRow? = null
	/**
	 * Holds a time of day as well as a date; after onCreate, only the year, month and day are
	 * changed.
	 */
	private val dueDate = GregorianCalendar()
	private var resultBundle: Bundle? = null

	/**
	 * LentTo falls back to "" when the field is not bound, LentDue is dueDate in epoch
	 * milliseconds, and Cancelled is false. From then on, getExtraArgs returns this bundle instead
	 * of its cancelled default.
	 */
	private fun saveResult() {
		resultBundle = Bundle()
		resultBundle!!.putString(LoanField.LentTo.name, personEditText?.text?.toString() ?: "")
		resultBundle!!.putLong(LoanField.LentDue.name, dueDate.getTime().getTime())
		resultBundle!!.putBoolean(LoanField.Cancelled.name, false)
		(activity as? MainBaseActivity)?.popBackIfNotCollection(this)
	}

	private fun bindViews(v: View) {
		lentDueView = v.findViewById<TextView>(R.id.lent_due)

		lentDueRow = v.findViewById<TableRow>(R.id.lent_due_row)
		lentDueRow!!.setOnClickListener { v -> showDatePicker(this@LoanInfoEditorFragment, v) }

		bottomSeparatorRow = v.findViewById<TableRow>(R.id.lent_due_row_bottom_separator)

		personEditText = v.findViewById<EditText>(R.id.person)
		personEditText!!.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(editable: Editable?) {
				// A null Editable compares as not equal to 0 and also shows the rows; only an
				// empty name hides them. The label is refreshed so the row shows the current
				// dueDate as soon as it appears.
				lentDueRow!!.visibility = if (editable?.length != 0) View.VISIBLE else View.GONE
				bottomSeparatorRow!!.visibility = if (editable?.length != 0) View.VISIBLE else View.GONE
				updateDueDateText()
			}

			override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
			}
		})

		val contactsButton = v.findViewById<ImageView>(R.id.contacts)
		val pickContact = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
		// The contacts button is shown only if some app can handle the pick intent.
		if (pickContact.resolveActivity(activity!!.getPackageManager()) != null) {
			contactsButton.visibility = View.VISIBLE
			contactsButton.setOnClickListener { v -> onContactsClick(this@LoanInfoEditorFragment, v) }
		} else {
			contactsButton.visibility = View.GONE
		}
	}

	private fun showDatePicker(fragment: LoanInfoEditorFragment, v: View) {
		val activity = fragment.activity!!
		val listener = DatePickerDialog.OnDateSetListener() { view, year, monthOfYear, dayOfMonth ->
			onDateSet(fragment, view, year, monthOfYear, dayOfMonth);
		}
		// The dialog opens on the current due date; Calendar.MONTH is zero-based, which matches
		// what DatePickerDialog takes and returns.
		val year = fragment.dueDate.get(Calendar.YEAR)
		val month = fragment.dueDate.get(Calendar.MONTH)
		val day = fragment.dueDate.get(Calendar.DAY_OF_MONTH)
		val dialog = DatePickerDialog(activity, listener, year, month, day)
		dialog.show()
	}

	private fun onDateSet(fragment: LoanInfoEditorFragment, view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
		// Only the date fields change, so the time of day set at creation stays. The label is
		// updated here because no text change triggers it.
		fragment.dueDate.set(year, monthOfYear, dayOfMonth)
		fragment.updateDueDateText()
	}

	private fun requestContactsPermission() {
		val activity = activity!!
		// If permission is already granted, the picker opens at once. If not granted on API 23 or
		// later, a request is made and the flow continues in onRequestPermissionsResult. If not
		// granted below API 23, nothing happens.
		if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				requestPermissions(arrayOf<String>(Manifest.permission.READ_CONTACTS), permissionRequestCode)
			}
		} else {
			pickContact()
		}
	}

	private fun initState() {
	}

	private fun pickContact() {
		val pickContactIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
		startActivityForResult(pickContactIntent, requestCode)
	}

	override fun getExtraArgs(): Bundle? {
		// Before Done is tapped, the bundle holds only Cancelled = true; after saveResult, it
		// holds the saved values. Once created, the same bundle is returned on later calls.
		if (resultBundle == null) {
			resultBundle = Bundle()
			resultBundle!!.putBoolean(LoanField.Cancelled.name, true)
		}
		return resultBundle
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only a successful result for the picker's request code is handled, so a cancelled pick
		// leaves the name as it was.
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
			try {
				val contactData = data!!.data
				val cursorLoader = CursorLoader(activity, contactData, null, null, null, null)
				// The query runs synchronously on the calling thread. The first row's display name
				// is written into the name field, which through the watcher reveals the due-date
				// row. Any exception while reading leaves the field unchanged.
				val c = cursorLoader.loadInBackground()
				c.use {
					if (c.moveToFirst()) {
						val name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
						personEditText!!.setText(name)
					}
				}
			} catch (ex: Exception) {
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
		initState()

		// The default due date is fourteen days ahead; Calendar rolls over month ends, so day 25
		// of a 31-day month becomes day 8 of the next month.
		dueDate.add(GregorianCalendar.DAY_OF_MONTH, 14)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val v = inflater.inflate(R.layout.loan_info_editor_fragment, container, false)
		bindViews(v)
		return v
	}

	override fun onPause() {
		super.onPause()
		(activity as? MainBaseActivity)?.hideKeyboardIfFocused()
	}

	override fun onPrepareOptionsMenu(menu: Menu) {
		super.onPrepareOptionsMenu(menu)

		if (activity == null) return
		// Cleared first so that the single Done action replaces whatever items the menu already
		// held.
		menu.clear()
		menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
				.setOnMenuItemClickListener { item ->
					onDoneClicked(this@LoanInfoEditorFragment, item)
				}.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
											grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		if (requestCode == permissionRequestCode) {
			// An empty grantResults, as from an interrupted request, counts as denied and shows
			// the error dialog.
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickContact()
			} else {
				ErrorDialog(activity, this.getString(R.string.dialog_contacts_permission_denied))
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}

	override fun getScreen(): FragmentRouter.Screen {
		return FragmentRouter.Screen.LOAN_INFO_EDITOR
	}

	override fun getTitleResId(): Int {
		return R.string.loan_to
	}

	override fun onResume() {
		super.onResume()
	}

	companion object {
		private fun onContactsClick(fragment: LoanInfoEditorFragment, v: View) {
			fragment.requestContactsPermission()
		}

		private fun onDoneClicked(fragment: LoanInfoEditorFragment, item: MenuItem): Boolean {
			fragment.saveResult()
			return true
		}
	}

	private fun updateDueDateText() {
		// Formats the date in the LONG style of the default locale.
		lentDueView?.setText(DateFormat.getDateInstance(DateFormat.LONG).format(dueDate.getTime()))
	}

}
