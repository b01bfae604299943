/*
 * Round-trips MIDIPlayerConfigFile through YAML in a temp folder. A fresh file saves and loads
 * back with its values, with top-level and render keys written in declared order. An older file,
 * one with a version key or with a quoted number, loads as converted, and saving and loading again
 * clears that flag.
 */
package talnerix.MIDIPlayer.config;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talnerix.MIDIPlayer.render.info.OverlayOrigin;

class ConfigFileTest {

	@TempDir
	Path dir;

	@Test
	void savesAndLoadsInDeclaredOrder() throws Exception {
		File file = dir.resolve("config/config.yml").toFile();
		MIDIPlayerConfigFile cf = new MIDIPlayerConfigFile(file);
		// The file and its config folder do not exist yet, so the save below has to create both.
		cf.load();
		assertFalse(cf.exists());
		MIDIPlayerConfig c = cf.getConfig();
		c.language = "ja";
		c.render.setWidth(1920);
		c.render.setBackground(new Color(0x123456));
		c.render.overlay.info.position = OverlayOrigin.BOTTOM_LEFT;
		c.files.ffmpeg = new File(dir.toFile(), "ffmpeg");
		cf.save();

		MIDIPlayerConfigFile loaded = new MIDIPlayerConfigFile(file);
		loaded.load();
		assertTrue(loaded.exists());
		assertFalse(loaded.isConverted());
		MIDIPlayerConfig l = loaded.getConfig();
		assertEquals("ja", l.language);
		assertEquals(1920, l.render.getWidth());
		assertEquals(new Color(0x123456), l.render.getBackground());
		assertEquals(OverlayOrigin.BOTTOM_LEFT, l.render.overlay.info.position);
		// The loaded path comes back canonical, so it is compared with the canonical form of the
		// path that was set.
		assertEquals(c.files.ffmpeg.getCanonicalFile(), l.files.ffmpeg);

		List<String> top = new ArrayList<>(), render = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath())) {
			// Lines with no indent are top-level keys; lines indented two spaces count as render
			// keys only while the last top-level key seen is render, e.g. "  width: 1920".
			if (line.matches("[a-zA-Z]+:.*")) top.add(line.split(":")[0]);
			if (line.matches("  [a-zA-Z]+:.*") && top.get(top.size() - 1).equals("render")) render.add(line.trim().split(":")[0]);
		}
		assertEquals(List.of("version", "language", "midi", "render", "ui", "files", "updateChecker"), top);
		assertEquals(List.of("width", "height", "fpsLimit", "renderInterval", "background", "usePFAColors", "resourcePack", "font", "overlay"), render);
	}

	@Test
	void convertsOldConfigOnce() throws Exception {
		File file = dir.resolve("config.yml").toFile();
		Files.writeString(file.toPath(), "version: 2\nlanguage: ja\nrender:\n  width: 1920\n  overlay:\n    info:\n      position: BOTTOM_LEFT\n");
		MIDIPlayerConfigFile cf = new MIDIPlayerConfigFile(file);
		cf.load();
		assertTrue(cf.isConverted());
		assertEquals("ja", cf.getConfig().language);
		assertEquals(1920, cf.getConfig().render.getWidth());
		assertEquals(OverlayOrigin.BOTTOM_LEFT, cf.getConfig().render.overlay.info.position);
		// After a save, loading again reads the current format, so the converted flag is off.
		cf.save();
		cf.load();
		assertFalse(cf.isConverted());
		assertEquals(1920, cf.getConfig().render.getWidth());

		// A quoted number still fills a numeric field
		Files.writeString(file.toPath(), "language: ja\nmidi:\n  loaderThreads: '4'\n");
		// This file has no version key and is still marked converted once loaded.
		cf.load();
		assertTrue(cf.isConverted());
		assertEquals(4, cf.getConfig().midi.loaderThreads);
	}
}
