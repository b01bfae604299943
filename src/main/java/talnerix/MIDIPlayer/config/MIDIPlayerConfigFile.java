/*
 * Owns the config file and the MIDIPlayerConfig loaded from it. When the file is absent, load
 * resets to defaults. Otherwise it parses the YAML, runs MIDIPlayerConfigConverter when the
 * version differs from CONFIG_VERSION, and fills a fresh config. save writes the current config
 * back under a comment header, and getConfig returns null until load or reset has run.
 */
package talnerix.MIDIPlayer.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;

/**
 * メインのコンフィグファイルを読み書きするクラスだね
 */
public class MIDIPlayerConfigFile {
	
	private final File file;
	private MIDIPlayerConfig config;
	private boolean fileExists;
	private boolean converted;
	
	public MIDIPlayerConfigFile(File file) {
		this.file = file;
	}
	
	public File getFile() {
		return file;
	}
	
	public MIDIPlayerConfig getConfig() {
		return config;
	}
	
	public boolean exists() {
		return fileExists;
	}
	
	public boolean isConverted() {
		return converted;
	}
	
	public void reset() {
		fileExists = false;
		converted = false;
		// The version is set so a first save writes the current version, not the field default of
		// 0.
		this.config = new MIDIPlayerConfig();
		this.config.version = MIDIPlayerApp.CONFIG_VERSION;
	}
	
	public void load() throws IOException, ReflectiveOperationException {
		System.out.println("Loading config...");
		if(!file.exists()) {
			System.out.println("Config doesn't exist, assuming this is first run. Welcome to UMP!");
			reset();
			return;
		}
		fileExists = true;
		Map<String, Object> configMap;
		ConfigSection configSection;
		try(FileInputStream fis = new FileInputStream(file)) {
			configMap = new Yaml().load(fis);
			configSection = new ConfigSection(configMap);
		}
		// A file without a version key is treated as version 0, and any other version, higher or
		// lower, is converted.
		int version = configSection.getInt("version", 0);
		if(version != MIDIPlayerApp.CONFIG_VERSION) {// 最新版じゃないなら変換する
			configMap = MIDIPlayerConfigConverter.convert(version, configMap);
			configSection = new ConfigSection(configMap);
			converted = true;
		} else
			converted = false;
		config = new MIDIPlayerConfig();
		configSection.getInto(config);
		// The converted map may lack the current version, so it is set explicitly for the next
		// save.
		if(converted) config.version = MIDIPlayerApp.CONFIG_VERSION;
		System.out.println("Config loaded!");
	}
	
	public void save() throws IOException {
		file.getParentFile().mkdirs();

		// ここで保存だよ
		Yaml yaml = new Yaml(ConfigUtils.createRepresenter());

		// Tag.MAP writes the root as a plain map instead of a tagged bean.
		String content = yaml.dumpAs(this.config, Tag.MAP, DumperOptions.FlowStyle.BLOCK);

		try(PrintStream ps = new PrintStream(file, "UTF-8")) {
			ps.println("# 編集する前にUMP閉じてなー！ どの設定が何をするかの説明はマニュアルへ！");
			ps.println("# Close UMP before editing! See manual for documentation");
			ps.println("# https://docs.example/ump/manual/");
			ps.print(content);
		}
	}
	
}
