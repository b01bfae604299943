/*
 * Built-in pack that needs no pack.yml: one shared instance with no backing file. Its init sets
 * the metadata and look in code. Its files come from the application's classpath under
 * /assets/renderer/, and it reports itself as signed without running the verifier.
 */
package talnerix.MIDIPlayer.resourcepack;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;

public final class DefaultResourcePack extends ResourcePack {
	public static final DefaultResourcePack INSTANCE = new DefaultResourcePack();
	
	private DefaultResourcePack() {
		super(null);
	}
	
	@Override
	public void init() {
		this.info = new ResourcePackInfo();
		this.info.format = MIDIPlayerApp.PACK_FORMAT;
		this.info.name = "UMP デフォルト";
		this.info.author = "SampleMaker";
		this.info.version = "2.0.0";
		this.info.description = "The default UMP look";
		this.info.note.borderWidth = 1.5F;
		this.info.keyboard.whiteKeyGap = 1F;
		this.info.keyboard.background = new Color(0x4C4C4C);
	}
	
	@Override
	public InputStream getStream(String name) throws IOException {
		// Returns null when no such classpath resource exists.
		return MIDIPlayerApp.class.getResourceAsStream("/assets/renderer/" + name);
	}
	
	@Override
	public List<String> getEntries() {
		return Collections.emptyList();
	}
	
	@Override
	public SignatureState getSignature() {
		return SignatureState.SIGNED;
	}
}
