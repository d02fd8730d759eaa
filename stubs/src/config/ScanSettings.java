// Stand-in for the camera barcode-scanner SDK (not served by Maven Central): a plain device
// stand-in. ScannerController.scanBarcode(code) hands the app's scan listeners a barcode given to it;
// nothing reads a camera.
package config;

import java.util.HashMap;
import java.util.Map;

/** Named scanner properties; a missing integer property reads as 0. */
public class ScanSettings {
    private final Map<String, Object> properties = new HashMap<>();

    public Map<String, Object> getProperties() {
        return properties;
    }

    public int getIntProperty(String key) {
        Object value = properties.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
