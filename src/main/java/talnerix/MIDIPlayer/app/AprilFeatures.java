/*
 * Keeps app-wide switches as static fields: whether today falls in a short window at the start of
 * the fourth month in JST, and whether the features are enabled. It also holds a flag that only
 * counts while enabled, and a weight level that defaults to ULTRALIGHT.
 */
package talnerix.MIDIPlayer.app;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class AprilFeatures {
	private static boolean isInPeriod;
	public static boolean isInAprilPeriod() {
		return isInPeriod;
	}
	public static void checkDate() {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("JST"));
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		// day <= 3 covers days 1 to 3 of that month. The flag stays false until checkDate or
		// forceSetIsInPeriod sets it.
		isInPeriod = month == 4 && day <= 3;
	}
	public static void forceSetIsInPeriod(boolean inPeriod) {
		isInPeriod = inPeriod;
	}
	private static boolean isEnabled;
	public static boolean isEnabled() {
		return isEnabled;
	}
	public static void setEnabled(boolean enable) {
		isEnabled = enable;
	}
	private static boolean aFlag;
	public static boolean isA() {
		return isEnabled() && aFlag;
	}
	public static void setA(boolean isA) {
		aFlag = isA;
	}
	
	public enum Weight {
		NOT_LIGHT, LIGHT, ULTRALIGHT
	}
	private static Weight weight = Weight.ULTRALIGHT;
	public static Weight getWeight() {
		return weight;
	}
	public static void setWeight(Weight newWeight) {
		weight = newWeight;
	}
}
