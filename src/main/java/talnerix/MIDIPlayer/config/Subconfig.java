package talnerix.MIDIPlayer.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * サブコンフィグのクラスを示すアノテーション
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Subconfig {
	
}
