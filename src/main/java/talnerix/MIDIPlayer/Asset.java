/*
 * Marks an image field to be filled at runtime from the given path within a resource pack.
 */
package talnerix.MIDIPlayer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Asset {
	String filePath();
}
