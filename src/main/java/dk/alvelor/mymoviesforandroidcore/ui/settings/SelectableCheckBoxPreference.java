/*
 * A checkbox preference used as a select-only option: tapping a row can turn its stored boolean on
 * but never off. State is read from and written to SharedPreferences under the preference key, the
 * bound CheckBox mirrors it, and an optional listener hears each selection. Unchecking is left to
 * setCheckedInPreferences.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import app.util.ThemeUtils;

import dk.alvelor.mymovies3forandroidfree.R;

public class SelectableCheckBoxPreference extends CheckBoxPreference {
    private OnSelectListener listener = null;
    private CheckBox checkBox = null;

    public interface OnSelectListener {
        public void onSelect(boolean checked);
    }

    public SelectableCheckBoxPreference(Context context) {
        super(context);
    }

    private View.OnClickListener clickListener = this::onRowClicked;

    /**
     * A stored true returns at once; a stored false is committed as true, shown in the box and
     * reported through onSelect(true). The base checked state is not updated here.
     */
    private void onRowClicked(View v) {
        boolean currentChecked = getSharedPreferences().getBoolean(getKey(), false);
        if (currentChecked) return;
        boolean newChecked = !currentChecked;

        getSharedPreferences().edit().putBoolean(getKey(), newChecked).commit();
        if (checkBox != null) checkBox.setChecked(newChecked);
        if (listener != null) listener.onSelect(newChecked);
    }

    /**
     * The row click listener replaces the one set by super, and selectability follows the enabled
     * state on each bind.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView titleTextView = (TextView) holder.itemView.findViewById(android.R.id.title);
        if (isEnabled()) {
            titleTextView.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_1Color));
            setSelectable(true);
        } else {
            titleTextView
                    .setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_7Color));
            setSelectable(false);
        }

        ((LinearLayout) holder.itemView).setOnClickListener(clickListener);
        checkBox = (CheckBox) holder.itemView.findViewById(R.id.checkbox);
        checkBox.setChecked(getSharedPreferences().getBoolean(getKey(), false));
    }

    /**
     * Changes the widget and the stored value only; neither the base checked state nor the
     * listener is touched.
     */
    public void setCheckedInPreferences(boolean checked) {
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
        getSharedPreferences().edit().putBoolean(getKey(), checked).commit();
    }

    public SelectableCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
