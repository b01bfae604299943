/*
 * Holds a named set of text entries keyed by path, filled from UTF-8 key=value text or copied from
 * another pack, and turns them into display strings. All load methods write into one shared map,
 * so later loads overwrite earlier values for the same key. Every lookup goes through getRaw, so a
 * missing key yields null, a caller default, or "[?]" followed by the path. Placeholders such as
 * %s or %2$s are filled by format, and substitute uses the same pattern to rewrite all other
 * characters while leaving placeholders intact.
 */
package talnerix.MIDIPlayer.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import talnerix.MIDIPlayer.Utils;

/**
 * 言語パック
 */
public class LanguagePack implements Cloneable {
	/** 名称 */
	private String name;

	/** 言語データ保管所 */
	private final HashMap<String, String> data = new HashMap<>();

	/**
	 * インスタンスを作成
	 * @param name 名称
	 */
	public LanguagePack(String name) {
		this.name = name;
	}

	/**
	 * インスタンスを作成し、InputStreamから読み込む
	 * @param name 名称
	 * @param is 読み込むのに使うInputStream
	 */
	public LanguagePack(String name, InputStream is) {
		// Any IOException while loading is swallowed, and the pack keeps the entries read before
		// the failure. load already closes the stream through its reader, so the close below is a
		// second close whose error is likewise ignored.
		this.name = name;
		try {
			load(is);
		} catch(IOException ex) {
			// do nothing
		} finally {
			try {
				is.close();
			} catch(IOException ex) {
				// do nothing
			}
		}
	}

	/**
	 * ファイルからロードする
	 * @param file ファイルを指定
	 * @throws IOException 入力時のエラー
	 */
	public synchronized void load(File file) throws IOException {
		try(FileInputStream fis = new FileInputStream(file)) {
			load(fis);
		}
	}

	/**
	 * InputStreamから読み込む
	 * @param is 読み込むのに使うInputStream
	 * @throws IOException 入力時のエラー
	 */
	public synchronized void load(InputStream is) throws IOException {
		// Decoding is fixed to UTF-8, and closing the reader here also closes the caller's stream.
		try(BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			// mlKey is non-null only while a value continued with a trailing backslash is being
			// collected; an entry still open when input ends is not stored.
			String mlKey = null;
			String mlVal = null;

			String s;
			while((s = br.readLine()) != null) {
				// The two characters backslash and n become a real newline before any other check,
				// so the escape works in keys, values and continuation lines alike.
				s = s.replace("\\n", "\n");

				if(mlKey == null) {
					// Blank lines and lines starting with # are skipped only outside a
					// continuation; inside one they become part of the value.
					if(s.isEmpty() || s.startsWith("#")) continue;

					// Only the first = splits, so "a=b=c" stores key "a" with value "b=c"; a line
					// with no = is reported and skipped.
					String[] s1 = s.split("=", 2);
					if(s1.length < 2) {
						System.out.println("Ignoring illegal line found while loading language: " + s);
						continue;
					}

					// A trailing backslash starts a multi-line value: "a=x\" then "y" stores
					// "x\ny", while "a=\" then "y" stores just "y" because an empty first part
					// adds no newline.
					if(s1[1].endsWith("\\")) {
						mlKey = s1[0];
						String line = s1[1].substring(0, s1[1].length() - 1);
						mlVal = line.isEmpty() ? "" : line + "\n";
					} else {
						data.put(s1[0], s1[1]);
					}
				} else {
					// Each continuation line ending in a backslash adds its text plus a newline;
					// the first line without one closes the value and stores it.
					if(s.endsWith("\\")) {
						mlVal += s.substring(0, s.length() - 1) + "\n";
					} else {
						data.put(mlKey, mlVal + s);

						mlKey = null;
						mlVal = null;
					}
				}
			}
		}
	}

	/**
	 * 他の言語パックからロードする。
	 * 読み込まれた値で上書きされるので注意。
	 * @param pack 他の言語パック
	 */
	public synchronized void load(LanguagePack pack) {
		// Entries from pack replace same-key entries here; keys absent from pack stay as they are.
		data.putAll(pack.data);
	}

	/**
	 * 生の値を取得する
	 * @param path 言語パス
	 * @return 生の値 ('\n'での改行は含まれている)
	 */
	public String getRaw(String path) {
		return data.get(path);
	}

	/**
	 * 生の値を取得する。なければ、def
	 * @param path 言語パス
	 * @param def デフォルトの値
	 * @return 生の値 ('\n'での改行は含まれている)。
	 * ない場合、defが返ってくる
	 */
	public String getOr(String path, String def) {
		String val = getRaw(path);
		return val == null ? def : val;
	}

	/**
	 * パスが含まれているか
	 * @param path 言語パス
	 * @return 含まれた場合はtrue、含まれなかった場合はfalse
	 */
	public boolean contains(String path) {
		if(getRaw(path) != null) return true;
		else return false;
	}

	/**
	 * 値を取得する
	 * @param path 言語パス
	 * @return
	 * 値が含まれた場合はその値を。
	 * 含まれなかった場合は「[?]（path）」を返す
	 */
	public String get(String path) {
		String val = getRaw(path);
		// A missing key shows as "[?]" plus the path, e.g. "[?]menu.open", so gaps are visible on
		// screen instead of failing.
		return val == null ? "[?]" + path : val;
	}

	/**
	 * 値を取得する
	 * @param path 言語パス
	 * @param params パラメーターが必要な場合に使う。Javaのフォーマット指定に似ている。(%1$sなどと書くと，最初の引数になる。)
	 * @return
	 * 値が含まれた場合はその値を。
	 * 含まれなかった場合は「[?]（path）」を返す
	 */
	public String get(String path, Object... params) {
		String val = getRaw(path);
		// Formatting runs only on a found value; the "[?]" marker is returned as is.
		return val == null ? "[?]" + path : format(val, params);
	}

	/**
	 * HTMLでの値を取得する
	 * @param path 言語パス
	 * @return
	 * 値が含まれた場合はその無害化されたHTMLの値を。
	 * 含まれなかった場合は「[?]（path）」を返す
	 */
	public String getHtml(String path) {
		String val = getRaw(path);
		// Only a found value is passed to Utils.createSanitizedHtml; the "[?]" marker is returned
		// without it.
		return val == null ? "[?]" + path : Utils.createSanitizedHtml(val);
	}

	/**
	 * HTMLでの値を取得する
	 * @param path 言語パス
	 * @param params パラメーターが必要な場合に使う。Javaのフォーマット指定に似ている。(%1$sなどと書くと，最初の引数になる。)
	 * @return
	 * 値が含まれた場合はその無害化されたHTMLの値を。
	 * 含まれなかった場合は「[?]（path）」を返す
	 */
	public String getHtml(String path, Object... params) {
		String val = getRaw(path);
		return val == null ? "[?]" + path : Utils.createSanitizedHtml(format(val, params));
	}

	/** @return 記録されている名称を返す。それが変わる場合があるので注意 */
	public String getName() {
		return name;
	}

	/** @param name 新しい名称 */
	public void setName(String name) {
		this.name = name;
	}

	/** @return この言語パックの言語名 */
	public String getLanguageName() {
		String n = getRaw("_lang");
		// The "_lang" entry wins; without it the "lang" entry is used, which may itself come back
		// as the "[?]lang" marker.
		return n == null ? get("lang") : n;
	}

	/**
	 * @param langIn 指定された言語に合わせる
	 * @param def 言語名がない場合のかわりに
	 * @return この言語パックでの指定語言の言語名。
	 */
	public String getLanguageName(String langIn, String def) {
		// Reads "_lang." plus langIn, so langIn "en" looks up "_lang.en".
		return getOr("_lang." + langIn, def);
	}

	@Override
	public LanguagePack clone() {
		// Builds a fresh pack and copies the entries in through load instead of calling
		// super.clone, so the copy gets its own map.
		LanguagePack lang = new LanguagePack(this.name);
		lang.load(this);
		return lang;
	}

	/** パラメーター指定用 */
	private final static Pattern patternParam = Pattern.compile("%([0-9]+\\$)?,?(\\.[0-9]+)?([a-z%])");

	/**
	 * パラメーターによる置き換えを行う
	 * @param str 事前条件文字列
	 * @param params パラメーターが必要な場合に使う。Javaのフォーマット指定に似ている。(%1$sなどと書くと，最初の引数になる。)
	 * @return 置き換え後の文字列
	 */
	private static String format(String str, Object... params) {
		// Each match of patternParam, a % with an optional n$ index, an optional comma and an
		// optional .digits before one lowercase letter or %, is replaced by the text of a
		// parameter; the comma, precision and conversion letter are matched but not applied.
		Matcher m = patternParam.matcher(str);
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		// defParamIdx counts only unnumbered specifiers, so format("%2$s/%s", "a", "b") gives
		// "b/a": %2$s reads index 1 and %s still takes index 0.
		int defParamIdx = 0;
		while(m.find()) {
			// Text between matches is copied unchanged.
			if(pos != m.start()) sb.append(str, pos, m.start());
			pos = m.end();

			String conversion = m.group(3);
			if("%".equals(conversion)) {
				sb.append('%');
			} else {
				String gIdx = m.group(1);
				if(gIdx == null) {
					if(defParamIdx < params.length) {
						sb.append(params[defParamIdx]);
					} else {
						sb.append("[Out of Range]");
					}
					defParamIdx ++;
				} else {
					// n$ is one-based: the $ is cut off and 1 subtracted, so "%0$s" gives index -1
					// and yields "[0$ Out of Range]".
					int paramIdx = Integer.parseInt(gIdx.substring(0, gIdx.length() - 1), 10) - 1;
					if(0 <= paramIdx && paramIdx < params.length) {
						sb.append(params[paramIdx]);
					} else {
						sb.append('[');
						sb.append(gIdx);
						sb.append(" Out of Range]");
					}
				}
			}
		}
		// Copies the tail after the last match.
		if(pos != str.length()) sb.append(str, pos, str.length());
		return sb.toString();
	}

	/**
	 * 全体に言文字置き換えをかける。
	 * ただし、キーが「_」で始まる項目は無視。
	 */
	public void substituteAll() {
		// Substitution needs both "_a", the replacement text, and "_a.s", the characters to keep;
		// if either is missing nothing changes.
		String replacement = getRaw("_a");
		String keySet = getRaw("_a.s");
		if(replacement == null || keySet == null) return;
		char[] keepChars = keySet.toCharArray();

		for(Map.Entry<String, String> ent : data.entrySet()) {
			// Keys starting with _ are skipped, which also keeps "_a" and "_a.s" themselves intact
			// for later calls.
			if(ent.getKey().startsWith("_")) continue;

			String str = ent.getValue();
			// Values are rewritten in place through the entry, which the map's entry set allows
			// during iteration.
			ent.setValue(substitute(str, replacement, keepChars));
		}
	}

	/**
	 * 言文字置き換えをかける。
	 * ただし、パラメーター指定部分はそのまま。
	 * @param str 事前条件文字列
	 * @return 置き換え後の文字列
	 */
	public String substitute(String str) {
		String replacement = getRaw("_a");
		String keySet = getRaw("_a.s");
		if(replacement == null || keySet == null) return str;
		char[] keepChars = keySet.toCharArray();

		return substitute(str, replacement, keepChars);
	}

	/**
	 * 言文字置き換えをかける。
	 * ただし、パラメーター指定部分はそのまま。
	 * @param str 事前条件文字列
	 * @param replacement 置き換える文字列
	 * @param keepChars キープさせる文字
	 * @return 置き換え後の文字列
	 */
	String substitute(String str, String replacement, char[] keepChars) {
		// Placeholder matches are copied verbatim and only the text between them goes through
		// substituteChars; with replacement "*" and keep set " ", "Hi %s" becomes "** %s".
		StringBuilder sb = new StringBuilder();
		Matcher m = patternParam.matcher(str);
		int pos = 0;
		while(m.find()) {
			if(pos != m.start()) substituteChars(sb, str, pos, m.start(), replacement, keepChars);

			// %xxの部分を書く（ただしコピー）
			sb.append(str, m.start(), m.end());
			pos = m.end();
		}
		if(pos != str.length()) substituteChars(sb, str, pos, str.length(), replacement, keepChars);
		return sb.toString();
	}

	private static void substituteChars(StringBuilder sb, String str, int from, int to, String replacement, char[] keepChars) {
		// Works on UTF-16 char units, so a character outside the Basic Multilingual Plane gets the
		// replacement twice; the limit also guards against a to beyond the string.
		for(int i = from, limit = Math.min(str.length(), to); i < limit; ) {
			char c = str.charAt(i);

			boolean keep = false;
			for(int keyIndex = 0; keyIndex < keepChars.length; keyIndex ++) {
				if(c == keepChars[keyIndex]) {
					// キープ
					sb.append(c);

					i ++;
					keep = true;

					break;
				}
			}

			// Every char not in keepChars, newlines included, is replaced by the whole replacement
			// string, which may be several characters long.
			if(!keep) {
				// 置き換え
				sb.append(replacement);

				i ++;
			}
		}
	}
}
