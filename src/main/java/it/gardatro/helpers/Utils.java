/*
 * Returns the Android SDK level of the device running the code.
 */
package it.gardatro.helpers;

import android.os.Build;

public class Utils {

	/** The SDK level of the running device. */
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
