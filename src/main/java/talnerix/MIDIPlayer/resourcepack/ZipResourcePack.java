/*
 * Pack backed by a zip archive that stays open for the pack's lifetime. Entries are looked up by
 * their path inside the archive, and the archive is closed in finalize when the pack is collected.
 */
package talnerix.MIDIPlayer.resourcepack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipResourcePack extends ResourcePack {
	private final ZipFile zip;
	
	public ZipResourcePack(File file) throws ZipException, IOException {
		super(file);
		this.zip = new ZipFile(file);
	}
	
	@Override
	public InputStream getStream(String name) throws IOException {
		ZipEntry ent = this.zip.getEntry(name);
		// A missing entry yields null rather than an exception.
		return ent == null? null: this.zip.getInputStream(ent);
	}
	
	@Override
	public List<String> getEntries() {
		// Names are full archive paths, so only a top-level pack.yml is excluded, in any letter
		// case.
		return this.zip.stream().map(ent -> ent.getName()).filter(name -> !"pack.yml".equalsIgnoreCase(name)).collect(Collectors.toList());
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Close the zip file when this pack is collected
		try {
			this.zip.close();
		}catch(IOException ex) {}
		super.finalize();
	}
}
