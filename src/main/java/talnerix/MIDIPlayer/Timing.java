package talnerix.MIDIPlayer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for performing simple performance profiling for UI code
 */
public class Timing {
    private static boolean enabled = true;
    /**
     * The map is synchronized, but get-then-put is a compound step. It is wrapped in
     * synchronized(times), which locks the same monitor the map uses.
     */
    private static final Map<String, TimingData> times = Collections.synchronizedMap(new HashMap<>());

    /**
     * Start time measurement for the specified name.
     * Multiple simultaneous measurement for the same name is NOT allowed
     *
     * @param name Name you want to measurement
     */
    public static final void start(String name) {
        // While disabled, start and end record nothing.
        if (!enabled) return;
        synchronized (times) {
            TimingData t = times.get(name);
            if (t == null) {
                t = new TimingData();
                times.put(name, t);
            }
            // A second start for the same name before end resets the start time, so the earlier
            // interval is lost.
            t.start();
        }
    }

    /**
     * Check if timing measurement is enabled
     *
     * @return true if timing measure is enabled
     */
    public static final boolean isEnabled() {
        return enabled;
    }

    /**
     * Set timing measure to enabled or disabled
     *
     * @param enable timing measurement enabled
     */
    public static final void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Mark as end of time measurement.
     *
     * @param name Name of the measurement
     */
    public static final void end(String name) {
        if (!enabled) return;
        synchronized (times) {
            TimingData t = times.get(name);
            if (t != null) {
                // end for a name never started records nothing. The elapsed time is measured from
                // the most recent start.
                t.add(System.nanoTime());
            }
        }
    }

    /**
     * Clear all timings
     */
    public static final void clear() {
        synchronized (times) {
            times.clear();
        }
    }

    private static final DecimalFormat df = new DecimalFormat("0.000000");

    /**
     * Dump all timing data with sum to standard output as a table.
     * Columns are Name, Samples, Total (ms) and Avg (ms), each followed by `|`;
     * the last row holds the sums.
     */
    public static final void dump() {
        synchronized (times) {
            // Rows are the header, one row per name, and a final sum row, hence size + 2.
            String[][] table = new String[times.size() + 2][4];
            int[] width = new int[table[0].length];
            int i = 1;
            table[0][0] = "Name";
            table[0][1] = "Samples";
            table[0][2] = "Total (ms)";
            table[0][3] = "Avg (ms)";
            table[times.size() + 1][0] = "* Sum";
            long sumSamples = 0;
            BigInteger sumTotal = BigInteger.ZERO;
            BigDecimal sumAvg = BigDecimal.ZERO;
            BigDecimal divisor = BigDecimal.valueOf(1000000L);
            for (Map.Entry<String, TimingData> ent : times.entrySet()) {
                table[i][0] = ent.getKey();
                table[i][1] = Integer.toString(ent.getValue().samples, 10);
                BigDecimal v = new BigDecimal(ent.getValue().timeTotal);
                // The per-sample average is taken in ns, then converted to ms. Example: 3,000,000
                // ns over 2 samples gives 1.500000 ms. A name with zero samples shows 0.
                BigDecimal avg = (ent.getValue().samples == 0 ? v : v.divide(
                        BigDecimal.valueOf(ent.getValue().samples), 6, RoundingMode.HALF_UP))
                        .divide(divisor, 6, RoundingMode.HALF_UP);
                table[i][2] = df.format(v.divide(divisor, 6, RoundingMode.HALF_UP));
                table[i][3] = df.format(ent.getValue().samples == 0 ? 0 : avg);
                sumSamples += ent.getValue().samples;
                sumTotal = sumTotal.add(ent.getValue().timeTotal);
                sumAvg = sumAvg.add(avg);
                i++;
            }
            table[i][1] = Long.toString(sumSamples, 10);
            table[i][2] = df.format(new BigDecimal(sumTotal).divide(divisor, 6, RoundingMode.HALF_UP));
            // This cell is the sum of per-name averages, not the total divided by the sample
            // count.
            table[i][3] = df.format(sumAvg);
            for (i = 0; i < table.length; i++) {
                for (int col = 0; col < table[i].length; col++) {
                    // All cells are measured before printing, so each column pads to its longest
                    // cell, header included.
                    width[col] = Math.max(width[col], table[i][col].length());
                }
            }
            for (i = 0; i < table.length; i++) {
                for (int col = 0; col < table[i].length; col++) {
                    System.out.print(col == 0 ? alignLeft(table[i][col], width[col]) : alignRight(table[i][col], width[col]));
                    System.out.print('|');
                }
                System.out.println();
            }
        }
    }

    /**
     * Align right helper function
     *
     * @param s Object to align
     * @param n Column width
     * @return Aligned string
     */
    public static String alignRight(Object s, int n) {
        // n must be positive. In dump it is always at least the header length.
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Align left helper function
     *
     * @param s Object to align
     * @param n Column width
     * @return Aligned string
     */
    public static String alignLeft(Object s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Align left and right at the same line
     *
     * @param s1 Object1
     * @param s2 Object2
     * @param n  Column width
     * @return Aligned string
     */
    public static String alignBoth(Object s1, Object s2, int n) {
        String text2 = String.valueOf(s2);
        // Example: alignBoth("a", "bc", 5) gives "a  bc", with s2 flush against the right edge.
        return alignLeft(s1, n - text2.length()) + text2;
    }

    /**
     * Container helper class for counting-up timer
     */
    private static class TimingData {
        private int samples;
        private long start;
        private BigInteger timeTotal = BigInteger.ZERO;

        /**
         * Add finished timing data, `start` must be called before calling this function
         *
         * @param time Timing to add
         */
        public void add(long time) {
            if (start == -1) return;
            // The total is a BigInteger, so summing many nanosecond intervals cannot overflow a
            // long.
            timeTotal = timeTotal.add(BigInteger.valueOf(time - start));
            samples++;
        }

        /**
         * Start the timer
         */
        public void start() {
            start = System.nanoTime();
        }
    }
}
