package talnerix.MIDIPlayer.app.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * The component to preview render interval of the video.
 * This component will display rectangles in synesthesia movement whose games use different value of render interval.
 */
public class RenderIntervalPreviewPanel extends JComponent {
    private static final long serialVersionUID = 1L;

    /**
     * Current render interval.
     */
    public double renderInterval;

    @Override
    protected void paintComponent(Graphics gg) {
        Graphics2D g = (Graphics2D) gg.create();
        g.clearRect(0, 0, getWidth(), getHeight());

        g.setColor(Color.ORANGE);

        // h is the height in scaled units. Scaling y by 1/renderInterval draws h back into the
        // real height. For example, height 300 with interval 2 draws 600 units into 300 px, so a
        // larger interval shows more of the pattern.
        int h = (int)(getHeight() * renderInterval);
        g.scale(1.0, 1.0 / renderInterval);

        int xCenter = getWidth() / 2;
        double t = System.currentTimeMillis();
        int w = getWidth() / 8 - 1;
        for (int i = -w - 1; i <= w; i++) {
            // Each 16 px column repeats a 200-unit bar every 1500 units, moving with wall-clock
            // time. Column i lags by i*200 ms, which gives the diagonal sweep.
            for (int y = -(int)((t - i * 200) % 1500) + 1500; y < h + 200; y += 1500) {
                g.fillRect(xCenter + i * 16, h - y, 16, 200);
            }
        }
        g.dispose();
    }
}
