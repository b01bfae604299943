package talnerix.MIDIPlayer.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * コンフィグの項目を示すアノテーションだよ
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigField {
	
}
