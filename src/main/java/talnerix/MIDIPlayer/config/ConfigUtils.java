/*
 * Builds the ConfigRepresenter used by save, swapping in UnsortedPropertyUtils and enabling
 * skipMissingProperties.
 */
package talnerix.MIDIPlayer.config;

/**
 * コンフィグのユーティリティ
 */
public class ConfigUtils {
	
	public static ConfigRepresenter createRepresenter() {
		ConfigRepresenter r = new ConfigRepresenter();
		r.setPropertyUtils(new UnsortedPropertyUtils());
		r.getPropertyUtils().setSkipMissingProperties(true);
		return r;
	}
	
}
