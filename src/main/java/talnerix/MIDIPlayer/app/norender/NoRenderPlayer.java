/*
 * Modal dialog that plays a chosen MIDI file straight to the app's receiver with no rendering, and
 * shows live playback figures. start asks for a file, closes the renderer, unloads its sequence
 * and sends a GM reset, then opens the dialog. The constructor builds the layout and starts a
 * NoRenderPlayerThread at maximum priority. A 30 ms Swing timer polls the thread's fields: during
 * loading it shows the loader's progress, while running it shows time, tick, tempo, notes and CPU
 * load, and afterwards it shows Finished and stops. Closing the window stops the thread and waits
 * for it before disposing.
 */
package talnerix.MIDIPlayer.app.norender;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.HorizontalBar;
import talnerix.MIDIPlayer.midi.AbstractMIDILoader;

public class NoRenderPlayer extends JDialog {
  private static final long serialVersionUID = 0;
  
  private final NoRenderPlayerThread thread;
  private final Timer timer;
  
  private final HorizontalBar bar;
  private final JLabel labelStatus, labelTime, labelRealTime,
    labelTick, labelTempo, labelNotes, labelCPU;
  
  
  public static final void start(MIDIPlayerApp app) {
    // Cancelling the file chooser returns before anything is changed, leaving the renderer and its
    // sequence untouched.
    if (app.fcOpenMIDI.showOpenDialog(app) != JFileChooser.APPROVE_OPTION) return;
    
    // Renderer is unused here, so close it
    app.getRenderer().close();
    app.getRenderer().unloadSequence();
    app.sendGMReset();
    
    NoRenderPlayer dialog = new NoRenderPlayer(app, app.fcOpenMIDI.getSelectedFile());
    dialog.setVisible(true);
  }
  
  
  private NoRenderPlayer(MIDIPlayerApp app, File midi) {
    super(app, "Play without render", true);
    // Closing is left to the listener below, so the thread can be stopped before the window goes
    // away.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        setTitle("Stopping...");
        // markStop ends the playback loop and also stops a loader that is still loading; join then
        // waits until the thread has sent its final note-offs, so no notes keep sounding after
        // dispose.
        thread.markStop();
        timer.stop();
        try {
          thread.join();
        } catch (InterruptedException ex) {
          
        }
        dispose();
      }
    });
    AppUtils.installEscClose(this);
    
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBorder(new EmptyBorder(10, 10, 10, 10));
    
    labelStatus = AppUI.muted(AppUI.caption("Preparing"));
    bar = new HorizontalBar(2);
    bar.setMargin(2, 0, 5, 0);
    bar.setForeground(Utils.GREEN);
    panel.add(labelStatus);
    panel.add(AppUI.title(midi.getName()));
    panel.add(bar);
    
    JPanel panelInfo = new JPanel(new GridLayout(3, 2, 20, 0));
    panelInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
    labelTime = new JLabel("");
    labelRealTime = new JLabel("");
    labelTick = new JLabel("");
    labelTempo = new JLabel("");
    labelNotes = new JLabel("");
    labelCPU = new JLabel("");
    panelInfo.add(AppUtils.createOptionPanel("Time", labelTime));
    panelInfo.add(AppUtils.createOptionPanel("Real Time", labelRealTime));
    panelInfo.add(AppUtils.createOptionPanel("Tick", labelTick));
    panelInfo.add(AppUtils.createOptionPanel("Tempo", labelTempo));
    panelInfo.add(AppUtils.createOptionPanel("Notes", labelNotes));
    panelInfo.add(AppUtils.createOptionPanel("CPU", labelCPU));
    panel.add(panelInfo);
    
    add(panel);
    pack();
    // The height from pack is kept and the width is fixed at 450 pixels.
    setSize(450, getHeight());
    setResizable(false);
    setLocationRelativeTo(app);
    
    thread = new NoRenderPlayerThread(app, midi);
    thread.setPriority(Thread.MAX_PRIORITY);
    thread.start();
    
    timer = new Timer(30, (ActionEvent a) -> {});
    timer.addActionListener((ActionEvent a) -> {
      if (thread.loading) {
        AbstractMIDILoader l = thread.loader;
        // The loader field stays null until createLoader returns on the thread, so early timer
        // ticks do nothing.
        if (l == null) return;
        Double prog = l.getBar(0).get();
        // A null progress value is passed on to the bar as -1.
        bar.setProgress(prog == null ? -1 : prog.doubleValue());
        bar.repaint();
        return;
      }
      
      if (thread.running) {
        double time = 0;
        // times holds the last three per-tick ratios of processing time to tick length, so their
        // mean times 100 is the CPU figure; for example 0.2, 0.4 and 0.3 average 0.3 and show 30%.
        for (int i = 0; i < thread.times.length; i++)
          time += thread.times[i];
        time /= thread.times.length;
        labelStatus.setText("Playing");
        labelTime.setText(Utils.formatDuration(thread.rt.ms) + "/"
                        + Utils.formatDuration(thread.seqDuration));
        labelRealTime.setText(Utils.formatDuration(thread.ms));
        labelTick.setText(thread.rt.tick + "/" + thread.seq.getLength());
        labelTempo.setText(Utils.dfDecimal.format(thread.rt.bpm));
        labelNotes.setText(Utils.dfComma.format(thread.notes) + "/" + Utils.dfComma.format(thread.seq.getNotes()));
        labelCPU.setText(Utils.dfDecimal.format(time * 100) + "%");
        // Progress is sequence time over total duration; for example 30000 ms of a 120000 ms
        // sequence gives 0.25.
        bar.setProgress(thread.rt.ms / thread.seqDuration);
        bar.repaint();
        return;
      }
      
      // Reached once running is false, whether playback ended, was stopped or loading failed.
      labelStatus.setText("Finished");
      timer.stop();
    });
    timer.setRepeats(true);
    timer.start();
  }
}
