/*
 * A plain preference row that can show a rating bar, hide or show its summary, and optionally
 * paint a background colour. The setters store their values and touch the view only when one has
 * been bound; onBindViewHolder caches the row view, applies the background and title colour, and
 * replays any stored summary settings. The background setters take effect only at the next bind.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.util.ThemeUtils;

import dk.alvelor.mymovies3forandroidfree.R;

public class PreferenceWithSummary extends Preference {

    /**
     * The row view from the latest bind, null before the first one.
     */
    private View itemView = null;

    /**
     * The colour is used only while hasBackground is true; otherwise each bind clears the row
     * background.
     */
    private int backgroundColor = 0;
    private boolean hasBackground = false;

    /**
     * Becomes true on the first call to any summary setter, after which every bind reapplies
     * rating and both visibilities.
     */
    private boolean hasSummaryData = false;
    private float rating = 0;
    private int ratingVisibility = View.GONE;
    private int summaryVisibility = View.VISIBLE;

    public PreferenceWithSummary(Context context) {
        super(context);
    }

    /**
     * This setter and the two below work without a bound view by storing their values for the next
     * bind.
     */
    public void setSummaryRating(float rating) {
        hasSummaryData = true;
        this.rating = rating;
        if (itemView == null) {
            return;
        }
        ((RatingBar) itemView.findViewById(R.id.rating_summary)).setRating(rating);
    }

    public void setRatingVisibility(int visibility) {
        hasSummaryData = true;
        this.ratingVisibility = visibility;
        if (itemView == null) {
            return;
        }
        ((RatingBar) itemView.findViewById(R.id.rating_summary)).setVisibility(visibility);
    }

    public void setSummaryVisibility(int visibility) {
        hasSummaryData = true;
        this.summaryVisibility = visibility;
        if (itemView == null) {
            return;
        }
        ((TextView) itemView.findViewById(android.R.id.summary)).setVisibility(visibility);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        itemView = holder.itemView;
        // Runs on every bind because row views can be reused, so a background left over from
        // another row is cleared.
        if (hasBackground) {
            holder.itemView.setBackgroundColor(backgroundColor);
        } else {
            holder.itemView.setBackground(null);
        }

        TextView titleTextView = (TextView) holder.itemView.findViewById(android.R.id.title);
        if (isEnabled()) {
            titleTextView.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_1Color));
        } else {
            titleTextView
                    .setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.text_7Color));
        }

        if (hasSummaryData) {
            setSummaryRating(rating);
            setSummaryVisibility(summaryVisibility);
            setRatingVisibility(ratingVisibility);
        }
    }

    public PreferenceWithSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceWithSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean hasBackground() {
        return hasBackground;
    }

    public void setHasBackground(boolean hasBackground) {
        this.hasBackground = hasBackground;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
