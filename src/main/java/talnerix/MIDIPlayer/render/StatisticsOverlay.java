/*
 * Draws a 200 px wide statistics panel at a given y and returns the y just below it, so callers
 * can stack several panels. HIDE draws nothing, SHOW_ALL adds a 100 px frame-time bar graph above
 * a single text row, and other modes draw only the row. When a secondary tracker is attached via
 * withSecondary, its bars are drawn first in a half-brightness color so the primary bars paint
 * over them.
 */
package talnerix.MIDIPlayer.render;

import java.awt.Color;
import java.awt.Graphics2D;

import talnerix.MIDIPlayer.FPSCounter;
import talnerix.MIDIPlayer.FrameTimeTracker;

/**
 * Responsible for rendering statistics overlay
 */
public class StatisticsOverlay {
    
    private static final int GRAPH_HEIGHT = 100;
    private static final Color SCALE_COLOR = new Color(255, 255, 255, 127);
    
    private final String name;
    private final FPSCounter fps;
    private final FrameTimeTracker frameTimes;
    private FrameTimeTracker secondaryFrameTimes;
    private final Color graphColor;
    private final Color darkGraphColor;
    
    public StatisticsOverlay(String name, FPSCounter fps, FrameTimeTracker frameTimes, Color graphColor) {
        this.name = name;
        this.fps = fps;
        this.frameTimes = frameTimes;
        this.graphColor = graphColor;
        // Halves each RGB channel and keeps alpha, e.g. (200, 100, 50) becomes (100, 50, 25).
        this.darkGraphColor = new Color(graphColor.getRed()/2, graphColor.getGreen()/2, graphColor.getBlue()/2,
                graphColor.getAlpha());
    }
    
    /**
     * Mutates this overlay and returns it, so it can be chained onto the constructor call.
     */
    public StatisticsOverlay withSecondary(FrameTimeTracker secondaryFrameTimes) {
        this.secondaryFrameTimes = secondaryFrameTimes;
        return this;
    }
    /**
     * @return The y-coordinate of the end of rendered overlay
     */
    public int render(Graphics2D g, int y, NumberOverlayVisibility type) {
        if (type == NumberOverlayVisibility.HIDE)
            return y;
        
        final int width = 200;
        
        // Background for graph
        
        if (type == NumberOverlayVisibility.SHOW_ALL) {
            g.setColor(RenderUtils.COLOR_OVERLAY_BG);
            g.fillRect(0, y, width, GRAPH_HEIGHT);
            // From here y marks the graph's bottom edge, and bars grow upward from it.
            y += GRAPH_HEIGHT;
            
            // Draw graph
            if (secondaryFrameTimes != null)
                renderGraph(g, secondaryFrameTimes, y, darkGraphColor);
            if (frameTimes != null)
                renderGraph(g, frameTimes, y, graphColor);
            
            // Draw scale 
            g.setColor(SCALE_COLOR);
            // Bars are frame time in ms * 2: lines near 120fps, 60fps and 30fps
            g.fillRect(0, y - 16, width, 1);
            // Heights of 16, 32 and 67 px stand for 8, 16 and 33.5 ms at two pixels per
            // millisecond.
            g.fillRect(0, y - 32, width, 1);
            g.fillRect(0, y - 67, width, 1);
        }
        
        // String info
        
        g.setFont(RenderUtils.FONT);
        
        // Info background
        g.setColor(RenderUtils.COLOR_OVERLAY_BG);
        g.fillRect(0, y, width, g.getFontMetrics().getHeight());
        g.setColor(RenderUtils.COLOR_OVERLAY_FG);
        
        // Moves y from the row's top to its text baseline; adding the descent later makes the
        // returned y the row's bottom.
        y += g.getFontMetrics().getHeight() - g.getFontMetrics().getDescent();
        
        g.drawString(name, 0, y);
        if (fps != null)
            RenderUtils.drawRightString(g, fps.countFramesInLastSecond() + "fps", width/2 + 30, y);
        if (frameTimes != null)
            RenderUtils.drawRightString(g, String.format("%.1fms", frameTimes.getLastFrameTime()), width, y);
        else
            RenderUtils.drawRightString(g, "N/A", width, y);
        
        y += g.getFontMetrics().getDescent();
        
        return y;
    }
    
    private void renderGraph(Graphics2D g, FrameTimeTracker tracker, int y, Color color) {
        double[] frames = tracker.getFrames();
        int frameIdx = tracker.getLastFrameIdx();
        
        for (int i = 0;i < frames.length;i++) {
            // Two pixels per millisecond, clamped to 1..100 px: 12.3 ms gives 24 px, and 70 ms
            // gives 140, clamped to 100. Each sample is one column at x = i, and the sample at
            // getLastFrameIdx is drawn yellow to mark it.
            int barHeight = Math.max(1, Math.min(GRAPH_HEIGHT, Math.abs((int) (frames[i]*2))));
            g.setColor(i == frameIdx ? Color.YELLOW : color);
            g.fillRect(i, y - barHeight, 1, barHeight);
        }
    }
}
