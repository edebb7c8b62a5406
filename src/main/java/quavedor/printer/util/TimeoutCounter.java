package quavedor.printer.util;

import android.os.SystemClock;

/**
 * Counts milliseconds from start() on elapsedRealtime, which keeps running during deep sleep.
 */
public final class TimeoutCounter {
	
	private static final String TAG = TimeoutCounter.class.getSimpleName();
	
	private long initTicks = 0;
	private int duration;
	
	public TimeoutCounter(int duration) {
		this.duration = duration;
	}
	
	public void start() {
		initTicks = SystemClock.elapsedRealtime();
	}
	
	public boolean isTimeout() {
		return isTimeout(true);
	}
	
	/**
	 * Measures from the last start; with restart true, the counter starts again after measuring.
	 */
	public boolean isTimeout(boolean restart) {
		long deltaTicks = SystemClock.elapsedRealtime() - initTicks;
		if (restart) {
			start();
		}
		
		return deltaTicks > duration;
	}
	
}
