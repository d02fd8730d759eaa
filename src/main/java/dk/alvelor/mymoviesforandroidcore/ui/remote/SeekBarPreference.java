/*
 * Exposes an integer setting as a SeekBar row in an androidx preference screen. One SeekBar is
 * created in the constructor, sized from the android max attribute, and moved into the row's
 * seekBarPrefBarContainer each time the row is bound. User changes are clamped to min to max,
 * snapped to step, offered to the change listener and saved when accepted. progress holds the last
 * accepted value, first set by onSetInitialValue from storage or the default.
 */
package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import dk.alvelor.mymovies3forandroidfree.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private int max = 100;
    private int min = 0;
    /**
     * The last accepted value in min to max terms; the bar itself holds progress minus min.
     */
    private int progress;
    private int step = 1;
    
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSeekBar(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSeekBar(context, attrs);
    }

    private void initSeekBar(Context context, AttributeSet attrs) {
        readMaxAttribute(attrs);
        seekBar = new SeekBar(context, attrs);
        // The bar runs from 0 to max minus min, so a bar position plus min gives the setting
        // value.
        seekBar.setMax(max - min);
        seekBar.setOnSeekBarChangeListener(this);
    }

    private void readMaxAttribute(AttributeSet attrs) {
        // Reads the standard android max attribute, using 100 when it is absent; min is never read
        // from XML and stays 0.
        this.max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Used when the preference XML gives a default value that has no integer, in which case 50
        // is returned.
        return a.getInt(index, 50);
    }
    
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        
        try
        {
	        // The same SeekBar instance is reused for every bind, and a view can have only one
	        // parent, so it is taken out of its old container before being added to the new one.
	        ViewParent oldContainer = seekBar.getParent();
	        ViewGroup newContainer = (ViewGroup) holder.itemView.findViewById(R.id.seekBarPrefBarContainer);
	        if (oldContainer != newContainer) {
	            if (oldContainer != null) {
	                ((ViewGroup) oldContainer).removeView(seekBar);
	            }
	            newContainer.removeAllViews();
	            newContainer.addView(seekBar, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        }
        }
        catch(Exception ex)
        {
        }
        
        updateView(holder.itemView);
    }

    private void updateView(View view) {

        try {

            // Shows the stored value on the bar, shifted back to the bar's zero-based range.
            seekBar.setProgress(progress - min);
        } catch(Exception e) {
        }

    }

    @Override
    public void onProgressChanged(SeekBar seek, int newProgress, boolean fromUser) {

        // Example with min 0, max 100 and step 5: bar position 12 gives 12, which is not a
        // multiple of 5, so it becomes 5 × round(2.4) = 10; 130 would be cut down to 100.
        int newValue = newProgress + min;
        
        if(newValue > max)
        	newValue = max;
        else if(newValue < min)
        	newValue = min;
        else if(step != 1 && newValue % step != 0)
        	newValue = step * Math.round(((float)newValue) / step);
        
        // When callChangeListener(newValue) is false, the bar is set back to the last accepted progress and
        // progress stays unchanged.
        if (!callChangeListener(newValue)) {
        	int previousValue = progress;
        	seek.setProgress(previousValue - min);
        	
            return;
        }

        // Only accepted values are kept in memory and persisted.
        progress = newValue;
        persistInt(newValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        // Refreshes the preference row once the user lets go of the bar.
        notifyChanged();
    }

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Stays 0 when defaultValue is null or not an Integer, because the failed cast is caught.
        int temp = 0;
        try {
            temp = (Integer) defaultValue;
        } catch (Exception ex) {
        	
        }
        
        if(restoreValue) {
            // Uses the current progress (0 on first use) as the fallback when nothing is stored
            // yet.
            progress = getPersistedInt(progress);
        } else {
        	persistInt(temp);
            progress = temp;
        }
	}
}
