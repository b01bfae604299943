/*
 * Paints a full-canvas progress screen: a solid background, a centered title with an optional
 * percentage and fixed messages, and a spinner of six dots circling above the center. Animation
 * time advances by the wall-clock milliseconds between render calls, and clear resets it so the
 * next call restarts the spinner without counting the pause. The anti-aliasing hint is switched on
 * for drawing and set back to the caller's value at the end.
 */
package talnerix.MIDIPlayer.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.Progress;

public class WindowsProgressOverlay implements ProgressOverlay {
    
    private final MIDIPlayerApp app;
    
    private final Font font;
    private final Color backgroundColor;
    private double time;
    private long lastNanos;
    
    public WindowsProgressOverlay(MIDIPlayerApp app) {
        this.app = app;
        this.font = AppUI.getFont(24, Font.PLAIN);
        this.backgroundColor = new Color(0x78D7);
    }
    
    @Override
    public void render(Graphics2D g, Progress progress) {
        long nanos = System.nanoTime();
        // Zero means there is no previous frame, so the first call after construction or clear
        // adds no time.
        if (lastNanos != 0)
            time += (nanos - lastNanos)/1e6;
        lastNanos = nanos;
        
        final Object antiAlias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        int width = app.getCanvasWidth();
        int height = app.getCanvasHeight();
        
        g.setFont(font);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        
        g.setColor(Color.WHITE);
        
        String title = progress.getName();
        String percentage = null;
        
        if (title == null || title.isEmpty()) {
            title = "Getting Windows ready";
        } else {
            try {
                // A progress with no bars throws IndexOutOfBoundsException here, which just leaves
                // the percentage out; a value of 0.456 gives " 45% complete".
                Double v = progress.getBar(0).get();
                if (v != null && v >= 0)
                    percentage = " " + (int)(v * 100) + "% complete";
            } catch (IndexOutOfBoundsException ign) {
            }
        }
        
        RenderUtils.drawCenteredString(g, title, width/2f, height/2f - 30);
        if (percentage != null)
            RenderUtils.drawCenteredString(g, percentage, width/2f, height/2f);
        // Shifts down 30 px when a percentage line sits at the center.
        RenderUtils.drawCenteredString(g, "Don't turn off your computer", width/2f, height/2f + (percentage == null ? 0 : 30));
        RenderUtils.drawCenteredString(g, "Your PC will restart several times", width/2f, height - 50);
        
        final double PERIOD = 4165; // ms
        final double CYCLE = 1625; // ms
        final double INTERVAL = 150; // ms
        
        final int size = 6;
        
        // Dot i leads by 150·i ms and shows only while its phase p is between 0.5 and 2.5 cycles.
        // Dot 0 shows for t in 812.5..4062.5 ms and dot 5 for 62.5..3312.5, so for about 165 ms
        // per period no dot is drawn.
        double t = time % PERIOD;
        int i = 0;
        
        for (;i < 6;i++) {
            double p = (t + INTERVAL*i)/CYCLE;
            if (p < 0.5 || p > 2.5)
                continue;
            
            // Blend of linear and ease-in-out motion
            double t1 = p%1;
            // The eased part stays 0 for the first third of a cycle, eases up across the middle
            // third and holds 1 for the last third. For example, t1 = 0.5 gives t2 = 0.5 and an
            // angle of π − 0.3, near the bottom of the circle.
            double t2 = t1*3 - 1;
            if (t2 <= 0) t2 = 0;
            else if  (t2 < 1) t2 = t2 < 0.5 ? 2*t2*t2 : -1 + (4 - 2*t2)*t2;
            else t2 = 1;
            
            p = (t1*0.5 + t2*0.5)*Math.PI*2 - 0.3;
            
            // Using sin for x and −cos for y puts angle 0 at the top and moves clockwise on a 27.5
            // px radius, centered 100 px above the canvas center.
            double x = width/2f + Math.sin(p)*55/2;
            double y = height/2f - 100 - Math.cos(p)*55/2;
            
            // Restoring the saved transform stops each translate from adding onto the next dot's
            // position.
            final AffineTransform transform = g.getTransform();
            g.translate(x, y);
            g.fillArc(0, 0, size, size, 0, 360);
            g.setTransform(transform);
        }
        
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAlias);
    }
    
    @Override
    public void clear() {
        time = 0;
        lastNanos = 0;
    }
}
