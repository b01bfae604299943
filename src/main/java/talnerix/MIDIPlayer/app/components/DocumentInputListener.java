/*
 * Adapts a DocumentListener to a single callback that fires on text inserts and removals and
 * ignores attribute changes; addTo builds one and registers it on a document in one call.
 */
package talnerix.MIDIPlayer.app.components;

import java.util.function.Consumer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Calls one callback for every insert and removal in a document.
 */
public class DocumentInputListener implements DocumentListener {

	private final Consumer<DocumentEvent> callback;

	public DocumentInputListener(Consumer<DocumentEvent> callback) {
		this.callback = callback;
	}

	public static void addTo(Document document, Consumer<DocumentEvent> callback) {
		document.addDocumentListener(new DocumentInputListener(callback));
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		// Inserts and removals share the callback, which can read the event's type to tell them
		// apart.
		callback.accept(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		callback.accept(e);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		// Attribute changes are no input.
	}
}
