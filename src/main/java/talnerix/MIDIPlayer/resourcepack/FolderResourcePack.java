/*
 * Pack backed by a folder: files are opened relative to it, and only its top-level plain files
 * other than pack.yml count as entries.
 */
package talnerix.MIDIPlayer.resourcepack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class FolderResourcePack extends ResourcePack {
	public FolderResourcePack(File folder) {
		super(folder);
	}
	
	@Override
	public InputStream getStream(String name) throws IOException {
		return new FileInputStream(new File(this.file, name));
	}
	
	@Override
	public List<String> getEntries() {
		// pack.yml is matched in any letter case; subfolders are skipped, not descended into.
		return Arrays.asList(this.file.list((dir, name) -> !"pack.yml".equalsIgnoreCase(name) && !new File(dir, name).isDirectory()));
	}
}
