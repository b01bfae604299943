/*
 * Draws the loading screen over the renderer's current size: a white band 140 pixels tall across
 * the vertical center, an animated face, the task name, up to ten progress bars and, if
 * configured, a memory gauge. All animation comes from System.nanoTime converted to milliseconds,
 * so each call draws the frame for the current moment without keeping state between calls.
 */
package talnerix.MIDIPlayer.render;

import java.awt.Color;
import java.awt.Graphics2D;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.Progress;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;

public class DefaultProgressOverlay implements ProgressOverlay {
	private static final String[] loading = {"(´･ω･`)","( ´･ω･)","(  ´･ω)","(   ´･)","(    ´)","(     )","(`    )","(･`   )","(ω･`  )","(･ω･` )"};
	private final MIDIPlayerApp app;
	
	public DefaultProgressOverlay(MIDIPlayerApp app) {
		this.app = app;
	}
	
	@Override
	public void render(Graphics2D g, Progress progress) {
		final double ms = System.nanoTime() / 1000000d;
		final AbstractMIDIRenderer r = app.getRenderer();
		final int xCenter = r.width / 2;
		final int yCenter = r.height / 2;
		
		g.setColor(Color.white);
		g.fillRect(0, yCenter - 70, r.width, 140);

		g.setColor(Color.black);
		// The frame advances every 100 ms and cycles through ten frames, so one loop takes a
		// second; e.g. ms = 1234 gives 12 % 10 = frame 2.
		RenderUtils.drawCenteredString(g, loading[(int)(ms / 100 % loading.length)], xCenter, yCenter - 5 - g.getFontMetrics().getHeight());

		final String name = progress.getName();
		RenderUtils.drawCenteredString(g, name == null ? "Please wait" : name, xCenter, yCenter - 5);
		
		int y = yCenter + 5;
		// Bars are 2 px tall and 180 px wide, starting 5 px below center. i is incremented before
		// the ternary is evaluated, so the gap after the first bar is 5 px and after each later
		// bar 3 px.
		for (int i = 0; i < progress.getBarCount() && i < 10; i++, y += (i == 1) ? 5 : 3) {
			final Double v = progress.getBar(i).get();
			
			g.setColor(Color.lightGray);
			g.fillRect(xCenter - 90, y, 180, 2);
			g.setColor(Color.black);
			// A null, negative or NaN value (NaN fails v >= 0) draws an indeterminate bar: five
			// dot pairs mirrored about the center, swinging up to 85 px with a period of 2π /
			// 0.00314 ≈ 2000 ms, each offset in phase by 0.25 rad.
			if (v == null || !(v >= 0)) {
				for (int o = 0; o < 5; o++) {
					final int x = Math.round((float)Math.sin((ms * 0.00314) + (o / 4.0)) * 85);
					g.fillRect(xCenter - 1 - x, y, 2, 2);
					g.fillRect(xCenter - 1 + x, y, 2, 2);
				}
			} else
				g.fillRect(xCenter - 90, y, (int)(v * 180), 2);
		}
		
		if (app.getConfig().render.overlay.loading.showMemoryUsage) {
			final Runtime rt = Runtime.getRuntime();
			final long memoryTotal = rt.totalMemory();
			final long memoryMax = rt.maxMemory();
			final long memoryUsed = memoryTotal - rt.freeMemory();
			// memoryRate is the used share of the allocated heap, memoryRateAlloc the allocated
			// share of the maximum. The gray bar shows allocation and the overlay shows their
			// product, used over maximum; e.g. 512 MiB used of 1024 allocated with 2048 max gives
			// a 90 px gray bar and a 45 px black overlay.
			final float memoryRate = (float)memoryUsed / memoryTotal;
			final float memoryRateAlloc = (float)memoryTotal / memoryMax;
			g.setColor(Color.lightGray);
			g.fillRect(xCenter - 90, yCenter + 50, (int)(memoryRateAlloc * 180), 2);
			g.setFont(RenderUtils.FONT_SMALL);
			g.setColor(Color.black);
			g.drawString("Memory", xCenter - 90, yCenter + 47);
			RenderUtils.drawRightString(g, Utils.dfComma.format(memoryUsed / 1048576) + "MiB/" + Utils.dfComma.format(memoryTotal / 1048576) + "MiB", xCenter + 90, yCenter + 47);

			if (memoryRate >= 0.9)
				g.setColor(Color.red);
			else if (memoryRate >= 0.75)
				g.setColor(Color.orange);
			g.fillRect(xCenter - 90, yCenter + 50, (int)(memoryRate * memoryRateAlloc * 180), 2);
		}
	}
}
