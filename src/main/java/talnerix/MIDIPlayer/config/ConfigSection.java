/*
 * Wraps one parsed YAML map and reads typed values from it, using a caller default when a key is
 * absent or has the wrong type. Nested maps become further sections. getInto copies matching keys
 * onto an object's @ConfigField fields, recurses into @Subconfig field objects and converts leaf
 * values through ConfigTypeUtils.
 */
package talnerix.MIDIPlayer.config;

import java.awt.Color;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import talnerix.MIDIPlayer.render.RenderUtils;

/**
 * YAMLの一部分をえらぶよ
 */
public class ConfigSection {
	
	private final Map<?, ?> map;
	
	public ConfigSection(Map<?, ?> map) {
		this.map = map;
	}
	
	public Object get(String key) {
		return map.get(key);
	}
	
	public int getInt(String key, int defaultValue) {
		Object o = get(key);
		// Only an Integer counts, so a Long or a decimal such as 2.5 yields defaultValue.
		return o instanceof Integer ? (int)o : defaultValue;
	}
	
	public float getFloat(String key, float defaultValue) {
		Object o = get(key);
		// Any number counts; YAML gives decimals as Double.
		return o instanceof Number ? ((Number)o).floatValue() : defaultValue;
	}
	
	public String getString(String key, String defaultValue) {
		Object o = get(key);
		// Any non-null value is turned into a string, so 5 becomes "5".
		return o == null ? defaultValue : o.toString();
	}
	
	public Color getColor(String key) {
		return RenderUtils.parseColor(get(key), null);
	}
	
	public void getInto(Object dst) throws IllegalAccessException, InvocationTargetException {
		if(dst == null) return;
		
		HashMap<String, Method> setters = new HashMap<>();
		try {
			// On IntrospectionException the map stays empty and every field is written directly.
			for(PropertyDescriptor d : Introspector.getBeanInfo(dst.getClass(), Object.class).getPropertyDescriptors()) {
				Method setter = d.getWriteMethod();
				if(setter != null)
					setters.put(d.getName(), setter);
			}
		} catch(IntrospectionException ignored) {}
		
		// Only fields declared on dst's own class are scanned, and keys missing from the map leave
		// the field's default untouched.
		for(Field f : dst.getClass().getDeclaredFields()) {
			ConfigField cf = f.getAnnotation(ConfigField.class);
			if(cf != null) {
				String name = f.getName();
				if(this.map.containsKey(name)) {
					if(f.getType().isAnnotationPresent(Subconfig.class)) {
						// サブコンフィグだね
						ConfigSection section = getSection(name);
						// The existing field object is filled in place; if it is null, the
						// recursive getInto returns at once and the section is ignored.
						if(section != null)
							section.getInto(f.get(dst));
					} else {
						// サブコンフィグじゃないね
						Method setter = setters.get(name);
						// A setter is preferred so clamping setters such as setWidth apply to
						// loaded values.
						if(setter != null)
							setter.invoke(dst, ConfigTypeUtils.convert(get(name), f.getType()));
						else
							f.set(dst, ConfigTypeUtils.convert(get(name), f.getType()));
					}
				}
			}
		}
	}
	
	public <T extends Enum<T>> T getEnum(Class<T> cls, String key, T def) throws IllegalArgumentException {
		String name = getString(key, null);
		// A name that matches no constant throws IllegalArgumentException rather than returning
		// def.
		return name == null ? def : Enum.valueOf(cls, name);
	}
	
	public ConfigSection getSection(String key) {
		Object o = get(key);
		return o instanceof Map ? new ConfigSection((Map<?, ?>) o) : null;
	}
	
}
