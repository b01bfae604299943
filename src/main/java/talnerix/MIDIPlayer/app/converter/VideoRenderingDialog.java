/*
 * Modal Swing dialog that reports the progress of a VideoRenderBatch and lets the user cap render
 * speed or abort. While the dialog is shown, a Swing timer polls the batch 20 times a second. Each
 * tick reads the loading state and the state of every render item, updates the labels and bars,
 * hands the current converter's image to the preview, and estimates the time remaining. When the
 * batch reaches FINISHED, the tick shows a done message unless a stop was requested, then disposes
 * the dialog. The slider feeds batch.setSpeedLimit, and both the window close and the abort button
 * go through confirmAndAbort.
 */
package talnerix.MIDIPlayer.app.converter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.HorizontalBar;
import talnerix.MIDIPlayer.app.converter.VideoRenderBatch.RenderItem;
import talnerix.MIDIPlayer.app.converter.VideoRenderBatch.State;

@SuppressWarnings("serial")
public class VideoRenderingDialog extends JDialog {
	/**
	 * Top of the speed slider range in percent; the slider goes one step past it, and that extra
	 * step means unlimited.
	 */
	public static final int MAX_RENDER_SPEED_PERCENT = 500;
	
	private final MIDIPlayerApp app;
	
	private final VideoRenderBatch batch;
	private final Timer timer;
	
	private final ImagePanel img;
	private final JCheckBox previewCheckbox;
	private final JLabel loadingLabel;
	private final JLabel renderingLabel;
	private final JLabel timeRemainingLabel;
	private final HorizontalBar loadingProgress;
	private final HorizontalBar[] renderingProgress;
	private final JLabel speedLimitLabel;
	private final JButton abortButton;

	public VideoRenderingDialog(MIDIPlayerApp app, VideoRenderBatch batch) {
		super(app, "Render to Video", true);
		this.app = app;
		this.batch = batch;
		
		// Closing does not dispose directly; windowClosing routes to confirmAndAbort, so a running
		// batch asks before stopping and a finished one simply closes.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				confirmAndAbort();
			}
		});
		
		AppUtils.installEscClose(this);
		
		final JPanel rootPanel = new JPanel(new BorderLayout());
		
		final JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.setLayout(new GridBagLayout());
		
		{
			GridBagConstraints gbc = AppUtils.createVerticalGrid(null);
			
			img = new ImagePanel(null);
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.BOTH;
			mainPanel.add(img, gbc);
			
			previewCheckbox = new JCheckBox(app.lang.get("renderToVideo.showPreview"), true);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weighty = 0;
			gbc.insets.top = 2;
			mainPanel.add(previewCheckbox, gbc);
			
			loadingLabel = new JLabel(" ");
			mainPanel.add(loadingLabel, gbc);
			
			loadingProgress = HorizontalBar.createProgressBar(0);
			mainPanel.add(loadingProgress, gbc);
			
			renderingLabel = new JLabel(" ");
			gbc.insets.top = 10;
			mainPanel.add(renderingLabel, gbc);
			
			timeRemainingLabel = new JLabel(" ");
			gbc.insets.top = 0;
			mainPanel.add(timeRemainingLabel, gbc);
			
			gbc.insets.top = 2;
			// One bar per render item, sized once from the item count; update indexes this array
			// with the batch's count, so that count must not grow after construction.
			renderingProgress = new HorizontalBar[batch.getRenderItemCount()];
			for(int i=0; i<renderingProgress.length; i++) {
				HorizontalBar bar = HorizontalBar.createProgressBar(0);
				renderingProgress[i] = bar;
				mainPanel.add(bar, gbc);
			}
			
			gbc.insets.top = 10;
			mainPanel.add(HorizontalBar.createDivider(), gbc);
			
			speedLimitLabel = new JLabel();
			gbc.insets.top = 2;
			mainPanel.add(speedLimitLabel, gbc);
			// Range 1 to 501 with a start value of 501, so the slider begins at unlimited; 500
			// means five times realtime.
			final JSlider speedLimitSlider = new JSlider(JSlider.HORIZONTAL, 1, MAX_RENDER_SPEED_PERCENT + 1, MAX_RENDER_SPEED_PERCENT+1);
			AppUtils.watchSlider(speedLimitSlider, this::setSpeedLimit);
			
			mainPanel.add(speedLimitSlider, gbc);
		}
		
		{
			abortButton = new JButton(app.lang.get("converter.abort"));
			abortButton.addActionListener(e -> confirmAndAbort());
			final JPanel buttonsPanel = AppUtils.createButtonsPanel(abortButton);
			
			rootPanel.add(mainPanel);
			rootPanel.add(buttonsPanel, BorderLayout.SOUTH);
			this.add(rootPanel);
		}
		
		this.setMinimumSize(new Dimension(450, 500));
		this.setLocationRelativeTo(app);
		
		// 20fps
		timer = new Timer((int) Math.round(1000.0 / 20), null);
		timer.setInitialDelay(0);
		timer.addActionListener(e -> update());
	}
	
	/**
	 * Starts the status update timer before showing.
	 */
	@Override
	public void show() {
		// The timer must start before super.show(), because show() on a modal dialog blocks until
		// the dialog is hidden.
		timer.start();
		super.show();
	}
	
	/**
	 * Stops the status update timer when hidden.
	 */
	@Override
	public void hide() {
		timer.stop();
		super.hide();
	}
	
	private void setSpeedLimit(int limit) {
		// 501 maps to 0, which VideoRenderer treats as no pacing; 250 maps to 2.5, so each frame's
		// target advances by 1000 / framerate / 2.5 ms.
		if(limit > MAX_RENDER_SPEED_PERCENT) {
			batch.setSpeedLimit(0);
			speedLimitLabel.setText(app.lang.get("renderToVideo.renderSpeedLimit", 
					app.lang.get("renderToVideo.renderSpeedLimit.unlimited")));
		}
		else {
			batch.setSpeedLimit(limit / 100.0);
			speedLimitLabel.setText(app.lang.get("renderToVideo.renderSpeedLimit", limit + "%"));
		}
	}
	
	private void confirmAndAbort() {
		// A finished batch just closes; any other state except RUNNING ignores the request.
		if(batch.getBatchState() == State.FINISHED) {
			dispose();
			return;
		}
		else if(batch.getBatchState() != State.RUNNING) {
			return;
		}
		final int r = AppUtils.showConfirmDialog(this,
				app.lang.get("converter.aborting"), 
				"",
				JOptionPane.DEFAULT_OPTION, 
				app.lang.get("converter.abort"));
		// Only YES stops the batch. Disabling the button keeps a second request from being sent,
		// and the dialog stays open until a timer tick sees the batch finish.
		if(r == JOptionPane.YES_OPTION) {
			batch.requestStop();
			abortButton.setEnabled(false);
		}
	}
	
	private void update() {
		// All reads in one tick happen inside the batch's monitor, so they exclude any code that
		// also synchronizes on the batch.
		synchronized (batch) {
			// update load progress
			if(batch.isStopRequested()) {
				loadingLabel.setText(app.lang.get("renderToVideo.status.stopping"));
				loadingProgress.setForeground(Utils.RED);
			}
			else {
				if(batch.getLoadingState() == State.RUNNING) {
					loadingLabel.setText(app.lang.get("renderToVideo.status.loading", batch.getName()));
				}
				else if(batch.getLoadingState() == State.FINISHED) {
					loadingLabel.setText(app.lang.get("renderToVideo.status.loadComplete", 
							Utils.formatDurationShort(batch.getLoadTime(), app.lang)));
					loadingProgress.setForeground(Utils.GREEN);
				}
			}
			loadingProgress.setProgress(batch.getLoadingProgress());
			
			// update render progress
			final int currentItemIndex = batch.getCurrentlyRenderingItemIndex();
			for(int i=0; i<batch.getRenderItemCount(); i++) {
				double progress = batch.getRenderingProgress(i);
				renderingProgress[i].setProgress(progress);
				renderingProgress[i].setForeground(batch.getRenderState(i) == State.FINISHED ? Utils.GREEN : 
					(batch.isStopRequested() ? Utils.RED : Utils.BLUE));
			}
			// Null while no item is converting; the preview and rendering label then keep their
			// last contents.
			final VideoRenderer converter = batch.getConverter();
			if(batch.isStopRequested()) {
				renderingLabel.setText(app.lang.get("renderToVideo.status.stopping"));
			}
			else if(converter != null) {
				final RenderItem item = batch.getRenderItem(currentItemIndex);
				
				img.setBackground(Color.LIGHT_GRAY, 
						item.renderingOptions.width, 
						item.renderingOptions.height);
				if(previewCheckbox.isSelected()) {
					// Passes the renderer's lock along with its image; VideoRenderer holds this
					// same lock while it draws each frame.
					img.setImage(converter.getImage(), converter.renderLock);
				}
				else {
					img.setImage(null);
				}
				img.repaint();
				renderingLabel.setText(app.lang.get("renderToVideo.status.rendering", item.outputOptions.file.getName()));
				
				// update time remaining
				final double progress = batch.getRenderingProgress(currentItemIndex);
				// Linear extrapolation from the current item's start time: 30 s elapsed at
				// progress 0.25 gives a total of 120 s and a remaining time of 120 − 30 + 1 = 91
				// s. Zero progress is skipped to avoid dividing by zero.
				if(progress > 0) {
					final long now = System.currentTimeMillis();
					final long elapsed = now - converter.getTimeStart();
					final long total = (long) (elapsed / progress);
					final long remaining = total - elapsed + 1000; // plus one second
					timeRemainingLabel.setText(app.lang.get("renderToVideo.timeRemaining", Utils.formatDurationShort(remaining, app.lang)));
				}
			}
			
			// check if we're done
			if(batch.getBatchState() == State.FINISHED) {
				// for success, show a done message
				if(!batch.isStopRequested()) {
					// The done dialog appears only for an unstopped, successful batch; a failed or
					// stopped batch closes without a message.
					if(batch.isBatchSucceeded()) {
						showDoneDialog();
					}
				}
				dispose();
			}
		}
	}
	
	private void showDoneDialog() {
		final StringBuilder outputNames = new StringBuilder();
		boolean thankForCredit = false;
		// Lists the output file names one per line and appends the thanks text if any item had the
		// credit overlay enabled.
		for(int i=0; i<batch.getRenderItemCount(); i++) {
			if(i != 0) {
				outputNames.append("\n");
			}
			final RenderItem item = batch.getRenderItem(i);
			outputNames.append(item.outputOptions.file.getName());
			thankForCredit |= item.renderingOptions.overlayCredit;
		}
		String message = app.lang.get("renderToVideo.dialog.done", 
				outputNames.toString());
		if(thankForCredit) {
			message += app.lang.get("renderToVideo.dialog.done.thanks");
		}
		
		JOptionPane.showMessageDialog(this, message, "",
				JOptionPane.INFORMATION_MESSAGE);
	}

}
