/*
 * Collects per-second playback statistics from repeated calls to record and turns the finished
 * seconds into a report string. Samples build up in the running fields until the wall clock passes
 * nextSecond; then they are sealed into a Second entry and reset. The second still in progress
 * never appears in the report.
 */
package talnerix.MIDIPlayer.app;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class PlaybackPerformance {
	private final ArrayList<Second> seconds;
	/**
	 * Wall-clock millisecond at which the current second ends; -1 until the first sample arrives.
	 */
	private long nextSecond;

	private int npsMax;
	private int frames;
	private int fpsMin;

	public PlaybackPerformance() {
		seconds = new ArrayList<>();
		clear();
	}

	public void clear() {
		seconds.clear();
		nextSecond = -1;
		npsMax = -1;
		frames = 0;
		fpsMin = -1;
	}

	public void record(int nps, int fps) {
		long now = System.currentTimeMillis();
		if(nextSecond != -1) {
			// Seals one entry per boundary passed. Example: with nextSecond at 6000, a sample at
			// 7500 adds the 6000 entry and then an empty one (-1, 0, -1) for the idle 7000 second.
			while(now >= nextSecond) {
				nextSecond += 1000;
				seconds.add(new Second(npsMax, frames, fpsMin));
				npsMax = -1;
				frames = 0;
				fpsMin = -1;
			}
		} else {
			nextSecond = now + 1000;
		}

		npsMax = (npsMax == -1) ? nps : Math.max(npsMax, nps);
		frames ++;
		fpsMin = (fpsMin == -1) ? fps : Math.min(fpsMin, fps);
	}

	/**
	 * Keys are written unquoted. The fps array holds the frame count of each second.
	 */
	public String createReportJsonNoQuote(String name) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("name:\"").append(name).append("\",");
		sb.append("nps:[")
			.append(seconds.stream().map(s -> Integer.toString(s.npsMax, 10)).collect(Collectors.joining(",")))
			.append("],");
		sb.append("fps:[")
			.append(seconds.stream().map(s -> Integer.toString(s.fps, 10)).collect(Collectors.joining(",")))
			.append("],");
		sb.append("fpsMin:[")
			.append(seconds.stream().map(s -> Integer.toString(s.fpsMin, 10)).collect(Collectors.joining(",")))
			.append("]");
		sb.append("}");
		return sb.toString();
	}

	private static class Second {
		public final int npsMax, fps, fpsMin;

		public Second(int npsMax, int fps, int fpsMin) {
			this.npsMax = npsMax;
			this.fps = fps;
			this.fpsMin = fpsMin;
		}
	}
}
