/*
 * Holds every setting with its default, laid out as the YAML tree: each @ConfigField field name is
 * a key and each @Subconfig nested class is a nested map. Loading fills an instance through
 * ConfigSection.getInto. That method recurses into the subconfig objects already present and
 * routes leaf values through setters where a class has them, so width, height, render interval and
 * scale get clamped. Saving dumps the same instance through ConfigRepresenter.
 */
package talnerix.MIDIPlayer.config;

import java.awt.Color;
import java.io.File;

import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.render.InfoRenderer;
import talnerix.MIDIPlayer.render.NumberOverlayVisibility;
import talnerix.MIDIPlayer.render.info.OverlayOrigin;

/**
 * ConfigFile使っているメインのレコードクラスだね
 */
public class MIDIPlayerConfig {
	
	// 後方互換性のためにconfigにはversion書き込んでおくよ
	@ConfigField
	public int version = 0;
	@ConfigField
	public String language = "en";
	/**
	 * Subconfig fields are filled in place on load, so a null here would leave its whole section
	 * unread.
	 */
	@ConfigField
	public ConfigMIDI midi = new ConfigMIDI();
	@ConfigField
	public ConfigRender render = new ConfigRender();
	@ConfigField
	public ConfigInterface ui = new ConfigInterface();
	@ConfigField
	public ConfigFiles files = new ConfigFiles();
	@ConfigField
	public ConfigUpdate updateChecker = new ConfigUpdate();
	
	@Subconfig
	public static class ConfigMIDI {
		
		@ConfigField
		public int loaderThreads = 0;
		@ConfigField
		public boolean loadNotesOnly = false;
		@ConfigField
		public boolean usePlayThread = true;
		@ConfigField
		public String synth;//null
		
	}
	
	@Subconfig
	public static class ConfigRender {
		
		/**
		 * Private with a setter, so loaded values go through setWidth and are clamped between
		 * MIDIPlayerApp.MIN_WIDTH and MAX_WIDTH.
		 */
		@ConfigField
		private int width = 1280;
		@ConfigField
		private int height = 720;
		/**
		 * The setter does not clamp, so any int from the file is kept.
		 */
		@ConfigField
		private int fpsLimit = 120;
		/**
		 * setRenderInterval clamps to about 0.01 through 20, so 50 becomes 20 and 0 becomes about
		 * 0.01.
		 */
		@ConfigField
		private double renderInterval = 5;
		/**
		 * Read back through RenderUtils.parseColor and written as a hex integer by
		 * ConfigRepresenter.
		 */
		@ConfigField
		private Color background = Color.LIGHT_GRAY;
		@ConfigField
		private boolean usePFAColors = false;
		@ConfigField
		private String resourcePack = null;
		@ConfigField
		private String font = "Monospaced";
		@ConfigField
		public final ConfigOverlay overlay = new ConfigOverlay();
		
		public int getWidth() {
			return width;
		}
		
		public void setWidth(int width) {
			this.width = Math.max(MIDIPlayerApp.MIN_WIDTH, Math.min(MIDIPlayerApp.MAX_WIDTH, width));
		}
		
		public int getHeight() {
			return height;
		}
		
		public void setHeight(int height) {
			this.height = Math.max(MIDIPlayerApp.MIN_HEIGHT, Math.min(MIDIPlayerApp.MAX_HEIGHT, height));
		}
		
		public int getFpsLimit() {
			return fpsLimit;
		}
		
		public void setFpsLimit(int fpsLimit) {
			this.fpsLimit = fpsLimit;
		}
		
		public double getRenderInterval() {
			return renderInterval;
		}
		
		public void setRenderInterval(double renderInterval) {
			this.renderInterval = Math.max(0.01f, Math.min(20, renderInterval));
		}
		
		public Color getBackground() {
			return background;
		}
		
		public void setBackground(Color background) {
			this.background = background;
		}
		
		public boolean getUsePFAColors() {
			return usePFAColors;
		}
		
		public void setUsePFAColors(boolean usePFAColors) {
			this.usePFAColors = usePFAColors;
		}
		
		public String getResourcePack() {
			return resourcePack;
		}
		
		public void setResourcePack(String resourcePack) {
			this.resourcePack = resourcePack;
		}
		
		public String getFont() {
			return font;
		}
		
		public void setFont(String font) {
			this.font = font;
		}
		
	}
	
	@Subconfig
	public static class ConfigOverlay {
		
		/**
		 * Has no initializer, so it defaults to false.
		 */
		@ConfigField
		public boolean opaque;
		@ConfigField
		public ConfigOverlayInfo info = new ConfigOverlayInfo();
		@ConfigField
		public ConfigOverlayStatistics statistics = new ConfigOverlayStatistics();
		@ConfigField
		public ConfigOverlayLoading loading = new ConfigOverlayLoading();
		
	}
	
	@Subconfig
	public static class ConfigOverlayInfo {
		
		/**
		 * Bounds for setScale, so 10 becomes 8 and 0.1 becomes 0.25.
		 */
		public static final float MIN_SCALE = 0.25f, MAX_SCALE = 8;
		
		/**
		 * Saved as its name field through ConfigRepresenter and loaded through
		 * ConfigTypeUtils.convert.
		 */
		@ConfigField
		public InfoRenderer type = InfoRenderer.DEFAULT;
		@ConfigField
		public OverlayOrigin position = OverlayOrigin.TOP_RIGHT;
		@ConfigField
		private float scale = 1f;
		@ConfigField
		public boolean showDuration = false;
		
		public float getScale() {
			return scale;
		}
		
		public void setScale(float scale) {
			this.scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
		}
		
	}
	
	@Subconfig
	public static class ConfigOverlayStatistics {
		
		@ConfigField
		public NumberOverlayVisibility render = NumberOverlayVisibility.SHOW_ALL;
		@ConfigField
		public NumberOverlayVisibility midi = NumberOverlayVisibility.SHOW_NUMBERS;
		@ConfigField
		public NumberOverlayVisibility desync = NumberOverlayVisibility.SHOW_NUMBERS;
		
	}
	
	@Subconfig
	public static class ConfigOverlayLoading {
		
		@ConfigField
		public boolean showMemoryUsage = false;
		
	}
	
	@Subconfig
	public static class ConfigInterface {
		
		/**
		 * Evaluated each time a config is created, so the default follows AppUI.getFontFamily.
		 */
		@ConfigField
		public String font = AppUI.getFontFamily();
		
	}
	
	@Subconfig
	public static class ConfigFiles {
		
		/**
		 * Null until set. A path string from the file becomes a File through its String
		 * constructor, and saving writes the canonical path.
		 */
		@ConfigField
		public File midi = null;
		@ConfigField
		public File ffmpeg = null;
		@ConfigField
		public File resourcePacks = null;
		
	}
	
	@Subconfig
	public static class ConfigUpdate {
		
		@ConfigField
		public boolean checkOnStartup = true;
		/**
		 * The default comes from MIDIPlayerApp.VERSION_TYPE when the instance is built.
		 */
		@ConfigField
		public String branch = MIDIPlayerApp.VERSION_TYPE;
		@ConfigField
		public String url = "https://updates.example/version.yml?dl=1";
		
	}
	
}
