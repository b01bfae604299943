/*
 * Thin horizontal bar used as a divider or a progress bar: it fills a strip of the given thickness
 * inside its margins, with the foreground covering the fraction set by progress over an optional
 * background track. A negative progress draws moving dots instead, which advance only when
 * something repaints the bar.
 */
package talnerix.MIDIPlayer.app.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

import talnerix.MIDIPlayer.Utils;

public class HorizontalBar extends JComponent {
	private static final long serialVersionUID = 1L;
	
	private double prog;
	private int thickness;
	private final Insets margin;
	private boolean background;
	
	public static HorizontalBar createDivider() {
		HorizontalBar bar = new HorizontalBar(1);
		bar.setForeground(new Color(0, 0, 0, 31));
		return bar;
	}
	
	public static HorizontalBar createProgressBar(double progress) {
		HorizontalBar bar = new HorizontalBar(2, progress);
		bar.setBackground(Color.LIGHT_GRAY);
		bar.setForeground(progress >= 1.0 ? Utils.GREEN : Utils.BLUE);
		return bar;
	}
	
	public HorizontalBar(int thickness) {
		this(thickness, 1.0);
	}
	
	public HorizontalBar(int thickness, double prog) {
		this.prog = prog;
		this.thickness = thickness;
		margin = new Insets(0, 0, 0, 0);
		this.setOpaque(false);
		this.setAlignmentX(Component.LEFT_ALIGNMENT);
		setMargin(0);
	}
	
	public HorizontalBar setMargin(int margin) {
		setMargin(margin, margin, margin, margin);
		return this;
	}
	
	public HorizontalBar setMargin(int top, int left, int bottom, int right) {
		// Height is fixed at thickness plus the vertical margins; the maximum width is unbounded
		// so box layouts stretch the bar, and the preferred width is kept.
		int h = thickness+top+bottom;
		margin.set(top, left, bottom, right);
		setMinimumSize(new Dimension(left+right+1, h));
		setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
		setPreferredSize(new Dimension(getPreferredSize().width, h));
		return this;
	}
	
	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// The background track is drawn only once a non-null background has been set, as
		// createProgressBar does; dividers get none.
		background = (bg != null);
	}
	
	public double getProgress() {
		return prog;
	}
	
	public void setProgress(double prog) {
		this.prog = prog;
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth()-margin.left-margin.right;
		int x = margin.left;
		int y = margin.top;
		
		if(background) {
			g.setColor(getBackground());
			g.fillRect(x, y, w, thickness);
		}
		g.setColor(getForeground());
		if(prog >= 0) {
			// The fill width is prog times the inner width, truncated, so 0.5 of 200 gives 100.
			g.fillRect(x, y, (int)(prog*w), thickness);
		} else {
			long now = System.currentTimeMillis();
			int wDots = w/2-15;
			int xCenter = x+w/2;
			y += thickness/2-1;
			for(int o = 0; o < 5; o++) {
				// Five dot pairs mirror around the center, each following a sine wave with a
				// period of about two seconds, phase-shifted by a quarter radian per dot and
				// swinging up to w/2-15 pixels to either side.
				int x1 = Math.round((float)Math.sin(now*0.00314+o/4.0)*wDots);
				g.fillRect(xCenter-1-x1, y, 2, 2);
				g.fillRect(xCenter-1+x1, y, 2, 2);
			}
		}
	}
	
}
