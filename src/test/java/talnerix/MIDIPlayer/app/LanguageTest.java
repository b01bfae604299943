/*
 * Tests language packs: every key listed in lang-keys.tsv must resolve in the bundled en and ja
 * packs and keep all its parameters; the pack format's rules for line continuations, newline
 * escapes, format arguments and substitution; and the welcome window preselecting the active
 * language.
 */
package talnerix.MIDIPlayer.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import talnerix.MIDIPlayer.app.welcome.WelcomeWindow;

class LanguageTest {

	@Test
	void bundledPacksHaveEveryKeyWithItsParameters() throws IOException {
		List<String[]> keys;
		try (InputStream is = getClass().getResourceAsStream("/lang-keys.tsv")) {
			keys = new String(is.readAllBytes(), StandardCharsets.UTF_8).lines()
				.filter(l -> !l.startsWith("#")).map(l -> l.split("\t")).collect(Collectors.toList());
		}
		Map<String, LanguagePack> packs = LanguageLoader.loadAllPacks();
		for (String name : new String[] { "en", "ja" }) {
			LanguagePack pack = packs.get(name);
			for (String[] key : keys) {
				Object[] params = new Object[Integer.parseInt(key[1])];
				// Each parameter gets a distinct marker such as <P0>, so a text that drops any
				// placeholder fails the contains check below.
				for (int i = 0; i < params.length; i++) params[i] = "<P" + i + ">";
				String text = pack.get(key[0], params);
				String where = name + ": " + key[0] + " = " + text;
				// A text beginning "[?]" or holding "Out of Range]" counts here as a failed
				// lookup.
				assertFalse(text.startsWith("[?]") || text.contains("Out of Range]"), where);
				for (Object p : params) assertTrue(text.contains((String) p), where);
			}
		}
	}

	@Test
	void packRules() {
		// A trailing backslash continues a line, so "ml" reads back as "one\ntwo"; the "\n" escape
		// in "nl" becomes a newline that getHtml renders as <br />.
		LanguagePack pack = new LanguagePack("t", new ByteArrayInputStream((
			"# comment\nml=one\\\ntwo\nnl=a\\nb\nlist=%s of %s\norder=%2$s/%1$s\n_a=A\n_a.s= \nab=ab %s c%1$s\n"
		).getBytes(StandardCharsets.UTF_8)));
		assertEquals("one\ntwo", pack.getRaw("ml"));
		assertEquals("<html>a<br />b</html>", pack.getHtml("nl"));
		assertEquals("3 of 10", pack.get("list", 3, 10));
		assertEquals("y/x", pack.get("order", "x", "y"));
		pack.substituteAll();
		assertEquals("AA x Ax", pack.get("ab", "x"));
		assertEquals("A", pack.getRaw("_a"));
	}

	@Test
	void welcomeWindowStartsOnTheActiveLanguage() {
		LanguagePack lang = new LanguagePack("");
		LanguageLoader.loadLanguageWithFallbackInto(lang, "en");
		WelcomeWindow welcome = new WelcomeWindow(lang).setShowLanguage(true);
		welcome.init();
		assertEquals("en", welcome.getSelectedLanguage().getName());
		welcome.dispose();
	}
}
