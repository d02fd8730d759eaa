/*
 * A list preference whose title colour follows its enabled state, using text_1Color when enabled
 * and text_7Color when disabled. Binding stores the title view and applies the colour. setEnabled
 * reapplies it; before the first bind titleView is null, so that call does nothing and the bind
 * applies the colour later.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder

import app.util.ThemeUtils

import dk.alvelor.mymovies3forandroidfree.R

class StyleableListPreference : ListPreference {
    private var titleView: TextView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Looked up again on every bind, since the holder may be a different view each time.
        titleView = holder.itemView.findViewById(android.R.id.title)
        updateTitleColor(isEnabled)
    }

    fun updateTitleColor(enabled: Boolean) {
        if (enabled)
            titleView?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
        else
            titleView?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_7Color))
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        updateTitleColor(enabled)
    }
}
