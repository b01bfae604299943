/*
 * Loads one MIDI input once and renders it into each item in order, each with its own
 * VideoRenderer built from the item's output, encoding and rendering options plus the input's
 * audio and ffmpeg settings. run does the work on the calling thread; the synchronized methods let
 * other threads poll progress and the current converter, and call requestStop or setSpeedLimit,
 * while it runs. The loader and current converter are set and cleared under the object's lock, so
 * those callers see either a live object or null. Progress has two phases: loading, then items
 * tracked by currentItemIndex.
 */
package talnerix.MIDIPlayer.app.converter;

import java.util.Arrays;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.AbstractMIDILoader;
import talnerix.MIDIPlayer.midi.MIDISequence;

public class VideoRenderBatch {
    public static enum State {
        NOT_RUNNING, RUNNING, FINISHED
    }

    public static class RenderItem {
        public final OutputOptions outputOptions;
        public final IEncodingOptions encodingOptions;
        public final RenderingOptions renderingOptions;

        public RenderItem(
                OutputOptions outputOptions,
                IEncodingOptions encodingOptions,
                RenderingOptions renderingOptions) {
            this.outputOptions = outputOptions;
            this.encodingOptions = encodingOptions;
            this.renderingOptions = renderingOptions;
        }
    }

    private final MIDIPlayerApp app;
    private final InputOptions inputOptions;
    private final RenderItem[] items;

    private State batchState;
    /**
     * doRun returning, including the early return after a stop between items, counts as success;
     * isStopRequested tells those cases apart.
     */
    private boolean batchSucceeded;

    private boolean stopRequested;
    /**
     * Kept so each new converter starts with the latest limit, including one set before any
     * converter existed.
     */
    private double speedLimit;

    private AbstractMIDILoader loader;
    private State loadingState;
    private long loadTime;

    private final State[] renderStates;
    private VideoRenderer converter;
    /**
     * -1 until the first item starts; getRenderingProgress compares item indices with it.
     */
    private int currentItemIndex;
    /**
     * FFmpeg exit code of the latest item that ran; 0 before any item starts.
     */
    private int lastItemExitCode;

    public VideoRenderBatch(MIDIPlayerApp app, InputOptions inputOptions, RenderItem[] items) {
        this.app = app;
        this.inputOptions = inputOptions;
        this.items = items;

        loadingState = State.NOT_RUNNING;
        renderStates = new State[items.length];
        Arrays.fill(renderStates, State.NOT_RUNNING);

        currentItemIndex = -1;
    }

    /**
     * batchState ends FINISHED whether doRun returns or throws, and exceptions still reach the
     * caller.
     */
    public void run() throws Exception {
        try {
            batchState = State.RUNNING;
            batchSucceeded = false;

            doRun();

            batchSucceeded = true;
        } finally {
            batchState = State.FINISHED;
        }
    }

    private void doRun() throws Exception {
        loadingState = State.RUNNING;
        lastItemExitCode = 0;
        synchronized (this) {
            // Published under the lock so requestStop and getLoadingProgress can reach the loader
            // while load runs outside it.
            loader = app.createLoader(inputOptions.midi);
        }

        final long loadStartTimeNanos = System.nanoTime();
        final MIDISequence seq = loader.load();
        // Two and a half seconds, 2,500,000,000 ns, gives 2500.
        loadTime = (System.nanoTime() - loadStartTimeNanos) / 1000000L; // nanos -> millis

        synchronized (this) {
            loadingState = State.FINISHED;
            loader = null;
        }

        for (int i = 0; i < items.length; ++i) {
            final RenderItem item = items[i];
            synchronized (this) {
                // Stops are seen here only between items, under the lock that publishes the next
                // converter. A later stop reaches that converter through requestStop.
                if (stopRequested) {
                    return;
                }
                currentItemIndex = i;
                // Created and given the stored speed limit inside the lock, so a concurrent
                // setSpeedLimit either updates this converter or set the value copied here.
                converter = new VideoRenderer(
                        app, item.outputOptions, item.encodingOptions, item.renderingOptions);
                converter.setSpeedLimit(speedLimit);
            }
            renderStates[i] = State.RUNNING;

            if (inputOptions.includeAudio) {
                converter.setAudio(inputOptions.audio);
            }

            try {
                converter.run(seq, inputOptions.ffmpeg);
            } finally {
                // Read in finally so the exit code is recorded even when the render throws.
                lastItemExitCode = converter.getFFmpegExitCode();
            }

            renderStates[i] = State.FINISHED;
        }

        // Cleared after the last item so getConverter returns null and later stops or speed
        // changes reach no converter.
        synchronized (this) {
            converter = null;
        }
    }

    public State getBatchState() {
        return batchState;
    }

    public boolean isBatchSucceeded() {
        return batchSucceeded;
    }

    public int getExitCode() {
        return lastItemExitCode;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public String getName() {
        return inputOptions.midi.getName();
    }

    public synchronized VideoRenderer getConverter() {
        return converter;
    }

    public int getRenderItemCount() {
        return items.length;
    }

    public int getCurrentlyRenderingItemIndex() {
        return currentItemIndex;
    }

    public State getLoadingState() {
        return loadingState;
    }

    public long getLoadTime() {
        return loadTime;
    }

    /**
     * 1 once loading is done, 0 before a loader is published, otherwise the loader's first
     * progress bar.
     */
    public synchronized double getLoadingProgress() {
        if (loadingState == State.FINISHED) return 1.0D;
        return loader == null ? 0.0D : loader.getBar(0).get();
    }

    public RenderItem getRenderItem(int itemIndex) {
        return items[itemIndex];
    }

    public State getRenderState(int itemIndex) {
        return renderStates[itemIndex];
    }

    /**
     * Earlier items count as done and later ones as not started; the current item gives 1 once
     * finished, otherwise the live converter's progress. With currentItemIndex 1, item 0 gives 1.0
     * and item 2 gives 0.0; before any item starts every index gives 0.0.
     */
    public synchronized double getRenderingProgress(int itemIndex) {
        if (itemIndex < currentItemIndex) return 1.0D;
        if (itemIndex > currentItemIndex) return 0.0D;
        if (renderStates[itemIndex] == State.FINISHED) return 1.0D;
        return converter == null ? 0.0D : converter.getProgress();
    }

    /**
     * Sets the flag checked before each item and stops whichever of loader and converter is live
     * at that moment.
     */
    public synchronized void requestStop() {
        stopRequested = true;
        if (loader != null) {
            loader.stop();
        }
        if (converter != null) {
            converter.stop();
        }
    }

    /**
     * Stored for converters created later and applied at once to the current one.
     */
    public synchronized void setSpeedLimit(double speedLimit) {
        this.speedLimit = speedLimit;
        if (converter != null) {
            converter.setSpeedLimit(speedLimit);
        }
    }
}
