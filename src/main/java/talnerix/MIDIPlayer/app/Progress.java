/*
 * Named base for a task whose progress is shown as a list of bars. Each bar is a supplier polled
 * for its current value whenever it is drawn.
 */
package talnerix.MIDIPlayer.app;

import java.util.ArrayList;
import java.util.function.Supplier;

public abstract class Progress {
	private String name;
	private final ArrayList<Supplier<Double>> bars;

	public Progress(String name) {
		setName(name);
		bars = new ArrayList<>();
	}

	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	public int getBarCount() {
		return bars.size();
	}

	public Supplier<Double> getBar(int idx) {
		return bars.get(idx);
	}

	protected void addBar(Supplier<Double> bar) {
		bars.add(bar);
	}

	protected boolean removeBar(Supplier<Double> bar) {
		return bars.remove(bar);
	}

	protected void clearBars() {
		bars.clear();
	}

	/**
	 * No-op unless a subclass overrides it.
	 */
	public void stop() {
		// Do nothing
	}
}
