/*
 * A preference whose summary is forced visible and centred horizontally every time its row is
 * bound.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * Works like Preference but always shows the summary, centered horizontally.
 */
public class TextPreference extends Preference {

    public TextPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Visibility is set after super's bind so that it takes precedence over whatever super
        // applied; the null check lets layouts without a summary view bind normally.
        TextView summaryTextView = (TextView) holder.itemView.findViewById(android.R.id.summary);
        if (summaryTextView != null) {
            summaryTextView.setVisibility(View.VISIBLE);
            summaryTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
