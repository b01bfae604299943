/*
 * Checks a configured URL for a newer build of the configured branch on a background thread and
 * reports the result to queued callbacks. Callers add callbacks through fetch, and only one
 * request runs at a time. Every callback queued while it runs is answered by the same result and
 * then removed. The YAML reply maps branch names to version entries. A version is reported only
 * when its name differs from the running VERSION.
 */
package talnerix.MIDIPlayer.app;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class UpdateChecker {
	private final MIDIPlayerApp app;
	private final ArrayList<CheckCallback> callbacks;

	/**
	 * isFetching blocks a second request while one is running; haveFetched turns true after the
	 * first completed request.
	 */
	private boolean isFetching, haveFetched;
	private Version lastFetchedVersion;

	public UpdateChecker(MIDIPlayerApp app) {
		this.app = app;
		callbacks = new ArrayList<>();
	}

	public synchronized void fetch(CheckCallback callback) {
		callbacks.add(callback);
		String branch = app.getConfig().updateChecker.branch;
		// Without a branch no request is made, and every queued callback is answered at once with
		// nulls.
		if(branch == null) {
			runCallbacks(null, null);
			return;
		}
		if(!isFetching) {
			isFetching = true;
			System.out.println("Checking for updates of branch " + branch + "...");
			new Thread(() -> {
				Throwable err = null;
				Version ver = null;
				HttpsURLConnection conn = null;
				try {
					conn = (HttpsURLConnection)new URL(app.getConfig().updateChecker.url).openConnection();
					conn.setRequestMethod("GET");
					conn.connect();
					if(conn.getResponseCode() != HttpsURLConnection.HTTP_OK) return;
					// SafeConstructor limits loading to standard YAML types.
					Map<String, Object> map = new Yaml(new SafeConstructor(new LoaderOptions())).load(conn.getInputStream());
					Object verObj = map.get(branch);
					// A missing, non-map or incomplete entry counts as unreadable and leaves ver
					// null.
					if(!(verObj instanceof Map<?,?>) || (ver = Version.fromMap((Map<?,?>)verObj)) == null) {
						System.out.println("Update checker: Found something in branch " + branch + ", but this version of UMP can't understand what it says. Try other valid branch!");
						return;
					}
					// Plain string equality, so any different name counts as an update, older or
					// newer.
					if(!MIDIPlayerApp.VERSION.equals(ver.name)) {
						System.out.println("Update checker: Different version found! Using " + MIDIPlayerApp.VERSION + ", Found " + ver);
					} else {
						System.out.println("Update checker: You're using the latest version of branch " + branch + ". Cool!");
						ver = null;
					}
				} catch(Throwable ex) {
					err = ex;
					System.err.println("Update checker: Something went wrong! - " + ex);
				} finally {
					if(conn != null) conn.disconnect();
					// Callbacks fire here on every exit path, including early returns and
					// exceptions. The state is reset under the same lock as fetch, so a callback
					// queued after the callbacks ran starts a new fetch.
					synchronized(UpdateChecker.this) {
						runCallbacks(err, ver);
						lastFetchedVersion = ver;
						isFetching = false;
						haveFetched = true;
					}
				}
			}, "UMP Update Checker").start();
		}
	}

	/**
	 * Callbacks run while this object's lock is held, on the fetch thread or on fetch's caller
	 * when there is no branch.
	 */
	private synchronized void runCallbacks(Throwable err, Version ver) {
		callbacks.forEach(c -> c.onFetchComplete(err, ver));
		callbacks.clear();
	}

	public synchronized boolean haveFetchedUpdates() {
		return haveFetched;
	}

	public synchronized Version getLastFetchedVersion() {
		return lastFetchedVersion;
	}

	public static class Version {
		public String name;
		public String type;
		public String urlChanges;

		public String getLocalizedType(LanguagePack lang) {
			return getLocalizedType(type, lang);
		}

		/**
		 * Unknown type keys fall back to the generic unknown label.
		 */
		public static String getLocalizedType(String type, LanguagePack lang) {
			String l = lang.getRaw("updater.version." + type);
			return l == null ? lang.get("updater.version.unknown") : l;
		}

		@Override
		public String toString() {
			return name + " (" + type + ")";
		}

		/**
		 * name and type are required and urlChanges is optional. Values go through toString, so a
		 * numeric name 2 becomes "2".
		 */
		public static Version fromMap(Map<?, ?> map) {
			Version v = new Version();
			Object o;
			if((o = map.get("name")) == null) return null;
			v.name = o.toString();
			if((o = map.get("type")) == null) return null;
			v.type = o.toString();
			if((o = map.get("urlChanges")) != null) v.urlChanges = o.toString();
			return v;
		}
	}

	@FunctionalInterface
	public static interface CheckCallback {
		void onFetchComplete(Throwable err, UpdateChecker.Version ver);
	}
}
