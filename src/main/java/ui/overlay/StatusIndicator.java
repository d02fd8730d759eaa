package ui.overlay;

import android.content.Context;
import android.widget.TextView;

/**
 * Text line of the scan view for the scanner's status messages.
 */
public class StatusIndicator extends TextView {

    public StatusIndicator(Context context) {
        super(context);
    }
}
