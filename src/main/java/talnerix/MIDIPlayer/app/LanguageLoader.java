/*
 * Fills LanguagePack objects from .lang sources, checking a user folder first and bundled
 * resources second. loadLanguageWithFallbackInto loads the bundled English pack and then the named
 * pack into the same object, logging failures instead of throwing them. loadAllPacks builds an
 * ordered map of every available pack.
 */
package talnerix.MIDIPlayer.app;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import talnerix.MIDIPlayer.Utils;

public class LanguageLoader {
	public static void loadDefaultLanguageInto(LanguagePack pack) throws IOException {
		pack.load(MIDIPlayerApp.class.getResourceAsStream("/assets/lang/en.lang"));
	}
	public static void loadLanguageInto(LanguagePack pack, String name) throws IOException {
		// A file in the language folder takes precedence over a bundled resource of the same name.
		File f = new File(MIDIPlayerApp.LANG_FOLDER, name + ".lang");
		if (f.isFile()) {
			pack.load(f);
			pack.setName(name);
		} else {
			try (InputStream is = MIDIPlayerApp.class.getResourceAsStream("/assets/lang/" + name + ".lang")) {
				if (is == null) {
					// With neither source present, the pack is left as it was and its name is not
					// set.
					System.out.println("Language " + name + " not found");
					return;
				}
				pack.load(is);
				pack.setName(name);
			}
		}
	}
	public static void loadLanguageWithFallbackInto(LanguagePack pack, String name) {
		try {
			loadDefaultLanguageInto(pack);
		} catch (IOException ex) {
			System.err.println("Failed to load default language - " + ex);
		}
		try {
			loadLanguageInto(pack, name);
		} catch (IOException ex) {
			System.err.println("Failed to load language - " + ex);
		}
		if (AprilFeatures.isA()) {
			pack.substituteAll();
		}
	}
	public static LinkedHashMap<String, LanguagePack> loadAllPacks() {
		LinkedHashMap<String, LanguagePack> packs = new LinkedHashMap<>();
		// ja and en are inserted first, so they lead the map's order. A folder file with either
		// base name is then skipped by the containsKey check, which ignores case because names are
		// lowercased.
		packs.put("ja", new LanguagePack("ja", MIDIPlayerApp.class.getResourceAsStream("/assets/lang/ja.lang")));
		packs.put("en", new LanguagePack("en", MIDIPlayerApp.class.getResourceAsStream("/assets/lang/en.lang")));
		FilenameFilter filter = (dir, name) -> name.toLowerCase().endsWith(".lang");
		// listFiles returns null when the folder is missing or cannot be listed, and then only the
		// two bundled packs are returned.
		File[] files = MIDIPlayerApp.LANG_FOLDER.listFiles(filter);
		if (files != null) for (File f : files) {
			String name = Utils.removeExtension(f.getName()).toLowerCase();
			if (packs.containsKey(name)) continue;
			LanguagePack pack = new LanguagePack(name);
			try {
				pack.load(f);
				packs.put(name, pack);
			} catch (IOException ex) {
				System.err.println("Failed to load language " + f.getName() + " - " + ex);
			}
		}
		if (AprilFeatures.isA()) {
			packs.values().forEach(LanguagePack::substituteAll);
		}
		return packs;
	}
}
