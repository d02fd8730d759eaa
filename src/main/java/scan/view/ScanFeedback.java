package scan.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Sound and vibration that tell the user a barcode was read.
 */
class ScanFeedback {

    private boolean soundEnabled = true;
    private boolean vibrationEnabled = true;
    private ToneGenerator toneGenerator;
    private Vibrator vibrator;

    ScanFeedback(Context context) {
        init(context);
    }

    void init(Context context) {
        if (context != null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /** Called when scanning starts: the tone generator is made on first use. */
    void onStart() {
        if (toneGenerator == null && soundEnabled) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            } catch (RuntimeException e) {
                toneGenerator = null;
            }
        }
    }

    void onRecognized() {
        onStart();
        if (soundEnabled && toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        if (vibrationEnabled && vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(100);
        }
    }

    /** A tracked (not yet recognized) barcode only vibrates briefly. */
    void onTracked() {
        if (vibrationEnabled && vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(30);
        }
    }

    void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }
}
