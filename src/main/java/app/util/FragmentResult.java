package app.util;

import android.os.Bundle;

/**
 * A screen that leaves a result for the screen below it when it closes.
 */
public interface FragmentResult {

    interface Provider {
        Bundle getResult();
    }
}
