/*
 * Migrates a parsed config map from an old version by replaying the classpath rule file
 * config_convert/<version>.txt. Each non-blank line is a command. move copies the value at a
 * dotted path, or null when it is absent; moveif copies only when the source key exists; moveall
 * copies all top-level entries. Lines apply in order into a fresh map, so anything no rule carries
 * over is dropped.
 */
package talnerix.MIDIPlayer.config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;

/**
 * あなたの設定を新しいバージョンにへんかんするよ
 */
public class MIDIPlayerConfigConverter {
	
	private MIDIPlayerConfigConverter() {}
	
	/**
	 * One rule file is read per call, and the caller treats its output as the current layout; a
	 * missing rule file for from gives FileNotFoundException.
	 */
	public static LinkedHashMap<String, Object> convert(int from, Map<String, Object> src)
			throws IOException, ReflectiveOperationException {
		System.out.println("Converting config from version " + from + "...");
		LinkedHashMap<String, Object> dst = new LinkedHashMap<>();
		// /config_convert/ にある変換ルールを1行ずつ読んで変換する
		try(InputStream is = MIDIPlayerApp.class.getResourceAsStream("/config_convert/" + from + ".txt")) {
			if(is == null)
				throw new FileNotFoundException("Converter for config version " + from + " doesn't exist");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while((line = br.readLine()) != null) {
				// Trimming first keeps leading spaces from producing an empty first token.
				line = line.trim();
				if(line.isEmpty()) continue;
				// Splits on runs of spaces only. Command words match case-insensitively, and an
				// unknown command is skipped.
				TokenReader tokens = new TokenReader(line.split(" +"));
				if(tokens.equalsNext("move")) {
					//移動！
					tokens.ensureAvailable(1);
					String fromPath = tokens.next();
					// With one path the value keeps its location, so "move language" copies
					// language to language.
					String toPath = tokens.hasNext() ? tokens.next() : fromPath;
					set(dst, toPath, get(src, fromPath));
				} else if(tokens.equalsNext("moveif")) {
					//存在するなら移動！
					tokens.ensureAvailable(1);
					String fromPath = tokens.next();
					String toPath = tokens.hasNext() ? tokens.next() : fromPath;
					moveIfExists(src, fromPath, dst, toPath);
				} else if(tokens.equalsNext("moveall")) {
					//ぜんぶうごくよ、
					dst.putAll(src);
				}
			}
		}
		System.out.println("Config converted!");
		return dst;
	}
	
	/** マップの、ドット区切りのpathにある要素を取得する
	 * @param map 探すマップ
	 * @param path キーのパス
	 * @return 見つからなければnull
	 */
	private static Object get(Map<String, Object> map, String path) {
		int idx;
		// For example, "render.overlay.scale" descends through render and overlay and returns null
		// if either is missing or not a map.
		while((idx = path.indexOf('.')) != -1) {
			Object o = map.get(path.substring(0, idx));
			if(!(o instanceof Map))
				return null;
			map = (Map) o;
			path = path.substring(idx + 1);
		}
		return map.get(path);
	}
	
	/** マップの、ドット区切りのpathに値を設定する。途中のマップがなければ作る
	 * @param map 設定するマップ
	 * @param path キーのパス
	 * @param value 設定する値だよ！！！
	 */
	private static void set(Map<String, Object> map, String path, Object value) {
		int idx;
		while((idx = path.indexOf('.')) != -1) {
			String p = path.substring(0, idx);
			// Missing intermediate maps are created, so "a.b" on an empty map yields {a: {b:
			// value}}.
			Object o = map.computeIfAbsent(p, k -> new LinkedHashMap<>());
			map = (Map) o;
			path = path.substring(idx + 1);
		}
		map.put(path, value);
	}
	
	/** src の fromPath で指す要素が存在すれば dst の toPath にコピーする。
	 */
	private static void moveIfExists(Map<String, Object> src, String fromPath, Map<String, Object> dst, String toPath) {
		int idx;
		while((idx = fromPath.indexOf('.')) != -1) {
			Object o = src.get(fromPath.substring(0, idx));
			if(!(o instanceof Map))
				return;
			src = (Map) o;
			fromPath = fromPath.substring(idx + 1);
		}
		// Unlike get, containsKey lets an explicit null in src be copied while a missing key is
		// skipped.
		if(src.containsKey(fromPath)) {
			set(dst, toPath, src.get(fromPath));
		}
	}
	
	private static class TokenReader {
		
		private final String[] tokens;
		/**
		 * Cursor into tokens: get peeks, while next and a matching equalsNext advance it.
		 */
		private int idx;
		
		TokenReader(String[] tokens) {
			this.tokens = tokens;
		}
		
		int available() {
			return tokens.length - idx;
		}
		
		boolean hasNext() {
			if(idx < tokens.length) return true;
			else return false;
		}
		
		String get() {
			rangeCheck();
			return tokens[idx];
		}
		
		String next() {
			rangeCheck();
			return tokens[idx++];
		}
		
		boolean equalsNext(String str) {
			if(str.equalsIgnoreCase(get())) {
				idx++;
				return true;
			} else
				return false;
		}
		
		private void rangeCheck() {
			if(idx >= tokens.length)
				throw new IllegalArgumentException("Malformed converter data (end of line)");
		}
		
		void ensureAvailable(int available) {
			if(available() < available)
				throw new IllegalArgumentException("Malformed converter data");
		}
		
	}
	
}
