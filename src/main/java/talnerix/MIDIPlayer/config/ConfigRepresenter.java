/*
 * Tells SnakeYAML how to write config values on save: colors become hex integer scalars,
 * InfoRenderer values become their name field, files become a path string, and any other object
 * falls back to bean representation.
 */
package talnerix.MIDIPlayer.config;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

import talnerix.MIDIPlayer.render.InfoRenderer;

/**
 * YAMLのrepresenter
 */
public class ConfigRepresenter extends Representer {
	
	public ConfigRepresenter() {
		// Colorのrepresenter
		this.representers.put(Color.class, value -> {
			Color c = (Color) value;
			// Tagged as an integer: red 255, green 128, blue 0 gives 0xff8000.
			return this.representScalar(Tag.INT, String.format("0x%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue()));
		});
		// InfoRendererは名前で表す
		this.representers.put(InfoRenderer.class, value -> value == null ? null : this.representScalar(Tag.STR, ((InfoRenderer)value).name));
		// Fileは文字列のパスに変換
		this.representers.put(null, value -> {
			if(value instanceof File) {
				File f = (File)value;
				try {
					// The canonical path resolves links and dot segments; on IOException the
					// absolute path is written instead.
					return this.representScalar(Tag.STR, f.getCanonicalPath());
				} catch(IOException e) {
					return this.representScalar(Tag.STR, f.getAbsolutePath());
				}
			} else	// あとはデフォルトな
				return this.representJavaBean(this.getProperties(value.getClass()), value);
		});
	}
	
}
