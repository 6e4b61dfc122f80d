/*
 * Clamps values to an inclusive range and maps values linearly from one range to another.
 */
package app.util;

public class MathUtils {
	public static double clamp(double x, double MIN, double MAX) {
		if (x < MIN) {
			return MIN;
		}
		if (x > MAX) {
			return MAX;
		}
		return x;
	}

	public static float clamp(float x, float MIN, float MAX) {
		if (x < MIN) {
			return MIN;
		}
		if (x > MAX) {
			return MAX;
		}
		return x;
	}

	public static int clamp(int x, int MIN, int MAX) {
		if (x < MIN) {
			return MIN;
		}
		if (x > MAX) {
			return MAX;
		}
		return x;
	}

	/**
	 * e.g. x=5 mapped from 0..10 to 0..100 gives 50; an empty input range returns 0 rather than
	 * outMin, and x outside the input range maps outside the output range.
	 */
	public static float mapRange(float x, float inMin, float inMax, float outMin, float outMax) {
		if (inMax - inMin == 0) {
			return 0;
		}
		float newRange = outMax - outMin;
		return (newRange * (x - inMin)) / (inMax - inMin) + outMin; 
	}

	public static int mapRange(int x, int inMin, int inMax, int outMin, int outMax) {
		if (inMax - inMin == 0) {
			return 0;
		}
		int newRange = outMax - outMin;
		// Integer division truncates toward zero, e.g. x=1 mapped from 0..3 to 0..10 gives 10*1/3
		// = 3.
		return (newRange * (x - inMin)) / (inMax - inMin) + outMin;
	}
}
