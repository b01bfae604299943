/*
 * Converts a raw YAML value into a config field's Java type. It tries, in order, the same type, a
 * number conversion, color parsing, enum lookup, a public static field named by the value, a
 * one-argument constructor, and finally toString for String targets. Wrapper and primitive classes
 * are compared through PRIMITIVE, so int and Integer count as equal.
 */
package talnerix.MIDIPlayer.config;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import talnerix.MIDIPlayer.render.RenderUtils;

/**
 * configの型ユーティリティ
 */
public class ConfigTypeUtils {
	
	public static Object convert(Object from, Class to) {
		if(from == null) return null;
		
		Class cls = from.getClass();
		Class clsP = getPrimitive(cls);
		Class toP = getPrimitive(to);
		to = getWrapper(to);
		
		// An Integer for an int field passes through unchanged, while an Integer 5 for a double
		// field goes to the number branch and becomes 5.0.
		if(clsP == toP) {
			// あーそのままでいいです
			return from;
		} else if(Number.class.isAssignableFrom(to) && from instanceof Number)
			return toPrimitiveNumber((Number)from, to);
		else if(to == Color.class)
			return RenderUtils.parseColor(from, null);
		else if(to.isEnum()) {
			try {
				// An unknown constant name yields null instead of an exception.
				return Enum.valueOf(to, String.valueOf(from));
			} catch(IllegalArgumentException e) {
				return null;
			}
		} else
			try {
				// 呼び出しはstaticでしてnullを渡す
				return to.getField(String.valueOf(from)).get(null);
			} catch(ReflectiveOperationException e) {
				try {
					// For example, a path string for a File field reaches File(String) here.
					return to.getConstructor(cls).newInstance(from);
				} catch(ReflectiveOperationException e2) {
					try {
						// Retries with the primitive form, for example a constructor taking int
						// for an Integer value.
						return to.getConstructor(clsP).newInstance(from);
					} catch(ReflectiveOperationException e3) {
						// When nothing else fits, a String target gets toString (5 becomes "5")
						// and any other target gets null.
						if(to == String.class)
							return Objects.toString(from);
						else
							return null;
					}
				}
			}
	}
	
	private static final HashMap<Class, Class> PRIMITIVE;
	
	static {
		PRIMITIVE = new HashMap<>();
		PRIMITIVE.put(Boolean.class, boolean.class);
		PRIMITIVE.put(Byte.class, byte.class);
		PRIMITIVE.put(Short.class, short.class);
		PRIMITIVE.put(Integer.class, int.class);
		PRIMITIVE.put(Long.class, long.class);
		PRIMITIVE.put(Float.class, float.class);
		PRIMITIVE.put(Double.class, double.class);
		PRIMITIVE.put(Character.class, char.class);
	}
	
	// ラッパーをプリミティブに変更
	private static Class<?> getPrimitive(Class<?> c) {
		return PRIMITIVE.getOrDefault(c, c);
	}
	
	// プリミティブをラッパーに変更
	private static Class<?> getWrapper(Class<?> c) {
		// Reverse lookup by scanning the table; a class with no entry comes back unchanged.
		return PRIMITIVE.entrySet().stream().filter(e -> e.getValue() == c).map(Map.Entry::getKey).findFirst().orElse(c);
	}
	
	private static Number toPrimitiveNumber(Number from, Class to) {
		// Java narrowing applies: 1.9 to Integer gives 1, and 300 to Byte gives 44.
		if(to == Byte.class)
			return from.byteValue();
		else if(to == Short.class)
			return from.shortValue();
		else if(to == Integer.class)
			return from.intValue();
		else if(to == Long.class)
			return from.longValue();
		else if(to == Float.class)
			return from.floatValue();
		else if(to == Double.class)
			return from.doubleValue();
		else
			return null;
	}
	
}
