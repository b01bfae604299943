/*
 * Base of every pack kind: loadPack picks the folder or zip form from the file, then init reads
 * pack.yml through the subclass's getStream into a ResourcePackInfo, loads note colors and checks
 * any signature. Subclasses supply only getStream and getEntries. The getters return placeholder
 * text until init has set info, and the verifier reads those getters, so info must be set before
 * verifying.
 */
package talnerix.MIDIPlayer.resourcepack;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.config.ConfigSection;
import talnerix.MIDIPlayer.render.RenderUtils;

public abstract class ResourcePack {
	/**
	 * Returns null for anything but a directory or a file whose name ends in ".zip"
	 * (case-sensitive), when the zip cannot be opened, or when init throws.
	 */
	public static final ResourcePack loadPack(File f) {
		ResourcePack pack = null;
		if(f.isDirectory()) {
			pack = new FolderResourcePack(f);
		}else if(f.isFile() && f.getName().endsWith(".zip")) {
			try {
				pack = new ZipResourcePack(f);
			}catch(Exception ex) {
				return null;
			}
		}
		if(pack == null) return null;
		try {
			pack.init();
			return pack;
		}catch(Exception ex) {
			System.err.println("Failed to initialize pack - " + ex);
			return null;
		}
	}
	
	/**
	 * Accepts formats from 0 up to and including the application's PACK_FORMAT.
	 */
	public static boolean isFormatSupported(int format) {
		if(format < 0) return false;
		if(format > MIDIPlayerApp.PACK_FORMAT) return false;
		return true;
	}
	
	protected final File file;
	protected ResourcePackInfo info;
	protected SignatureState sign;
	
	public ResourcePack(File file) {
		this.file = file;
		// Stays NOT_SIGNED unless init finds a signature, so packs without one keep this state.
		this.sign = SignatureState.NOT_SIGNED;
	}
	
	public File getFile() {
		return this.file;
	}
	
	public int getFormat() {
		return (this.info == null) ? -1 : this.info.format;
	}
	
	public String getName() {
		return (this.info == null) ? "Uninitialized Pack" : this.info.name;
	}
	
	public String getAuthor() {
		return (this.info == null) ? "???" : this.info.author;
	}
	
	public String getVersion() {
		return (this.info == null) ? "0" : this.info.version;
	}
	
	public String getDescription() {
		return (this.info == null) ? "This message shouldn't appear. Make sure this pack have valid pack.yml "
			+ "and UMP is newest stable." : this.info.description;
	}
	
	public SignatureState getSignature() {
		return this.sign;
	}
	
	/**
	 * Unlike the getters above this has no fallback for a null info, so it needs init to have run
	 * first.
	 */
	public ResourcePackInfo.NoteInfo getNoteInfo() {
		return this.info.note;
	}
	
	public ResourcePackInfo.KeyboardInfo getKeyboardInfo() {
		return this.info.keyboard;
	}
	
	public void init() throws IOException, InvocationTargetException, IllegalAccessException {
		System.out.println("initializing pack...");
		final ConfigSection packMap;
		try(InputStream is = this.getStream("pack.yml")) {
			// SafeConstructor limits the YAML loader to plain maps, lists and scalars; getInto
			// then fills info from the parsed section, while note colors are read by hand below.
			packMap = new ConfigSection(new Yaml(new SafeConstructor()).load(is));
		}
		this.info = new ResourcePackInfo();
		packMap.getInto(this.info);
		System.out.println("  pack " + this.info.name);
		
		ConfigSection note = packMap.getSection("note");
		if(note != null) {
			Object colorsObj = note.get("colors");
			if(colorsObj instanceof Map<?, ?>) {
				// note.colors is a map from track number to color
				System.out.println("  note color map found");
				this.info.note.colorMap = new HashMap<>();
				Map<?, ?> map = (Map<?, ?>)colorsObj;
				map.forEach((k, v) -> {
					// Non-integer keys, negative track numbers and values RenderUtils cannot parse
					// are all dropped without notice.
					if(!(k instanceof Integer)) return;
					int track = ((Integer)k);
					if(track < 0) return;
					Color c = RenderUtils.parseColor(v, null);
					if(c != null) this.info.note.colorMap.put(track, c);
				});
				// An empty result is stored as null, so callers never see an empty map.
				if(this.info.note.colorMap.isEmpty()) {
					this.info.note.colorMap = null;
				}else {
					System.out.println("  loaded " + this.info.note.colorMap.size() + " color(s)");
				}
			}else if(colorsObj instanceof List<?>) {
				// note.colors is a list, each color is stored at its index in the list
				System.out.println("  note color list found");
				this.info.note.colorList = new ArrayList<>();
				int i = 0;
				for(Object obj: (List<?>)colorsObj) {
					Color c = RenderUtils.parseColor(obj, null);
					if(c != null) {
						// Unparsable entries before this one are left null, so the color keeps its index
						while(this.info.note.colorList.size() < i) this.info.note.colorList.add(null);
						this.info.note.colorList.add(i, c);
					}
					i++;
				}
				if(this.info.note.colorList.isEmpty()) {
					this.info.note.colorList = null;
				}else {
					System.out.println("  loaded " + this.info.note.colorList.size() + " color(s)");
				}
			}
		}
		
		// Decode and validate the signature
		if(this.info.signature != null) {
			byte[] signBytes;
			try {
				signBytes = Base64.getDecoder().decode(this.info.signature);
			}catch(IllegalArgumentException ex) {
				// A signature that is not valid Base64 counts as FORGED and verification is
				// skipped.
				this.sign = SignatureState.FORGED;
				System.out.println("Failed to parse signature of pack " + this.getName() + ", assuming it's forged or corrupt.");
				return;
			}
			// Exceptions shouldn't be thrown, but still
			try {
				this.sign = ResourcePackVerifier.verify(this, signBytes)? SignatureState.SIGNED: SignatureState.FORGED;
			}catch(Throwable ex) {
				// When verification throws, sign is left unchanged, so the pack stays NOT_SIGNED.
				System.out.println("Failed to verify signature of pack " + this.getName() + " - " + ex);
			}
		}
	}
	
	public abstract InputStream getStream(String name) throws IOException;
	
	public abstract List<String> getEntries();
	
	@Override
	public boolean equals(Object obj) {
		// Packs are equal when both have no file or both have equal files; subclass and metadata
		// are not compared.
		if(!(obj instanceof ResourcePack)) return false;
		ResourcePack pack = (ResourcePack)obj;
		if((this.file == null) != (pack.file == null)) return false;
		return this.file == null? true: this.file.equals(pack.file);
	}
}
