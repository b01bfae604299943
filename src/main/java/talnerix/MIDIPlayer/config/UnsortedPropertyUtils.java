package talnerix.MIDIPlayer.config;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.introspector.PropertyUtils;

/**
 * PropertyUtils that keeps a class's properties in the order their fields are declared, instead of sorting them
 */
public class UnsortedPropertyUtils extends PropertyUtils {

	@Override
	protected Set<Property> createPropertySet(Class<? extends Object> type, BeanAccess bAccess) {
		Map<String, Property> all = new LinkedHashMap<>(getPropertiesMap(type, bAccess));
		Set<Property> properties = new LinkedHashSet<>();
		for(Field f : type.getDeclaredFields()) {
			Property p = all.remove(f.getName());
			if(p != null) properties.add(p);
		}
		// Properties without a field of their own come last.
		properties.addAll(all.values());
		properties.removeIf(p -> !p.isReadable() || !(p.isWritable() || isAllowReadOnlyProperties()));
		return properties;
	}
}
