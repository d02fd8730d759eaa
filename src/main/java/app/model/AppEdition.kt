/*
 * Maps edition label strings to enum constants, with UNDEFINED as the fallback for any name that
 * has no match.
 */
package app.model

enum class AppEdition(val label: String) {
    UNDEFINED(""),
    IOSPRO("iOSPro"),
    IOS3PRO("iOS3Pro"),
    IOS_UNLIMITED("iOSUnlimited"),
    ANDROID_3_PRO("Android3Pro"),
    ANDROID_3_UNLIMITED("Android3Unlimited"),
    ANDROID_2_PRO("Android2Pro"),
    ANDROID_2_UNLIMITED("Android2Unlimited"),
    ANDROID_PRO("AndroidPro"),
    IPAD_PRO("iPadPro"),
    IPHONE_PRO("iPhonePro"),
    WINDOWS_PHONE_FULL("WindowsPhoneFull"),
    WINDOWS_STORE_FULL("WindowsStoreFull"),
    MAC_OSX_PRO("MacOSXPro"),
    MAC_OSX_FREE("MacOSXFree");

    companion object {
        /**
         * Scans values() in declaration order and returns the first constant whose label equals
         * innerName exactly, with case counting.
         */
        fun fromInnerName(innerName: String): AppEdition {
            values().forEach {
                if (it.label == innerName)
                    return it
            }
            return UNDEFINED
        }
    }
}
