/*
 * Typed result values that a diagnosis exposes, each able to carry nested additionalFields.
 * KeyValue adds a name and a string value; Number holds a primary and an optional secondary
 * reading, formats them through the subclass's format method, and caches the text until a setter
 * changes either reading. Long, Double, Duration and FileSize differ only in the Utils formatter
 * they call, while LongList holds a raw list and is not a KeyValue.
 */
package talnerix.MIDIPlayer.midi.diagnosis;

import java.util.ArrayList;

import talnerix.MIDIPlayer.Utils;

public abstract class DiagnosisField {
	public final ArrayList<DiagnosisField> additionalFields = new ArrayList<>();
	
	protected DiagnosisField() {
	}
	
	public static abstract class KeyValue extends DiagnosisField {
		public final String name;
		public KeyValue(String name) {
			this.name = name;
		}
		public abstract String getValue();
	}
	
	public static abstract class Number<T extends java.lang.Number> extends KeyValue {
		/**
		 * All accessors are synchronized so a reading and its cached text change together when
		 * setters and getValue run on different threads.
		 */
		private T primary, secondary;
		private String value;
		
		public Number(String name) {
			super(name);
		}
		
		@Override
		public synchronized String getValue() {
			// Rebuilt only when a setter has nulled the cache. If the two readings format to the
			// same text it shows once; otherwise the result is "a～b" for formatted readings a and
			// b; with neither set it is a single space.
			if (value == null) {
				if (primary != null && secondary != null) {
					String v1 = format(primary),
							v2 = format(secondary);
					this.value = v1.equals(v2) ? v1 : v1 + "～" + v2;
				} else if (primary != null)
					this.value = format(primary);
				else if (secondary != null)
					this.value = format(secondary);
				else
					this.value = " ";
			}
			
			return value;
		}
		
		public synchronized void setValue(T primary) {
			// The one-argument form clears any earlier secondary reading.
			setValue(primary, null);
		}
		public synchronized void setValue(T primary, T secondary) {
			this.primary = primary;
			this.secondary = secondary;
			this.value = null;
		}
		public synchronized void setPrimaryValue(T primary) {
			this.primary = primary;
			this.value = null;
		}
		public synchronized void setSecondaryValue(T secondary) {
			this.secondary = secondary;
			this.value = null;
		}
		
		protected abstract String format(T val);
	}
	
	/**
	 * Not a KeyValue, so createSummaryText leaves it out; getValue returns the same list instance
	 * that was stored.
	 */
	public static class LongList extends DiagnosisField {
		private ArrayList<java.lang.Long> arr;
		
		public synchronized ArrayList<java.lang.Long> getValue() {
			return arr;
		}
		public synchronized void setValue(ArrayList<java.lang.Long> arr) {
			this.arr = arr;
		}
	}
	
	public static class Long extends Number<java.lang.Long> {
		public Long(String name) {
			super(name);
		}

		@Override
		protected String format(java.lang.Long val) {
			return Utils.dfComma.format(val);
		}
	}
	
	public static class Double extends Number<java.lang.Double> {
		public Double(String name) {
			super(name);
		}

		@Override
		protected String format(java.lang.Double val) {
			return Utils.dfDecimal2Comma.format(val);
		}
	}
	
	public static class Duration extends Long {
		public Duration(String name) {
			super(name);
		}

		@Override
		protected String format(java.lang.Long val) {
			return Utils.formatDuration(val);
		}
	}
	
	public static class FileSize extends Long {
		public FileSize(String name) {
			super(name);
		}

		@Override
		protected String format(java.lang.Long val) {
			return Utils.formatFilesize(val, 2);
		}
	}
}
