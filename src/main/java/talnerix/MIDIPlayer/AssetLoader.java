/*
 * Fills the Asset-annotated fields of any object by reading each named image from a resource pack,
 * and falls back to the default pack when a read fails. It then calls the object's public
 * no-argument onLoad method, so that method can rely on the images already being set. A resource
 * missing from both packs ends the load with an IOException.
 */
package talnerix.MIDIPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import talnerix.MIDIPlayer.resourcepack.DefaultResourcePack;
import talnerix.MIDIPlayer.resourcepack.ResourcePack;

public final class AssetLoader {

	private AssetLoader() {}

	public static void load(Object inst, ResourcePack rp) throws IOException, InvocationTargetException {

		Class<?> c = inst.getClass();
		// The loop walks up through every superclass because getDeclaredFields sees only the
		// fields of one class. Fields the code cannot write, such as private ones, raise
		// IllegalAccessException and stay unchanged.
		while (c != null) {
			for (Field field : c.getDeclaredFields()) {
				Asset info = field.getAnnotation(Asset.class);
				if (info == null) continue;

				try (InputStream is = rp.getStream(info.filePath())) {
					// ImageIO.read throws IllegalArgumentException for a null stream, so both that
					// case and any I/O error go to the fallback pack.
					field.set(inst, ImageIO.read(is));
				} catch (IOException | IllegalArgumentException e) {
					// Fall back to the default resource pack
					try (InputStream is = DefaultResourcePack.INSTANCE.getStream(info.filePath())) {
						field.set(inst, ImageIO.read(is));
					} catch (IllegalArgumentException notFound) {
						// An IOException from the fallback pack is not caught here and propagates
						// unchanged.
						throw new IOException("Resource " + info.filePath() + " not found", notFound);
					} catch (IllegalAccessException fallback) {}
				} catch (IllegalAccessException beFine) {}
			}

			c = c.getSuperclass();
		}

		try {
			// getMethod finds only public methods, inherited ones included. If there is none, a
			// stack trace is printed and the load still succeeds. An exception thrown inside
			// onLoad surfaces as InvocationTargetException.
			Method onLoad = inst.getClass().getMethod("onLoad");
			onLoad.invoke(inst);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
