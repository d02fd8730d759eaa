package dk.alvelor.mymoviesforandroidcore.ui.common

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The text field of the account and profile forms (login_fragment, lost_account_fragment,
 * edit_profile_fragment): an EditText whose hint stays the field's label.
 */
class FloatingHintEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr)
