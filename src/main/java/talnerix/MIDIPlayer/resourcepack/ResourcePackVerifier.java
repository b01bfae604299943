/*
 * Checks a pack's signature against one embedded EC public key. It feeds every entry's bytes, in
 * sorted name order, then the pack's format, name, author, version and description into a
 * SHA256withECDSA verifier, and compares the result with the given signature bytes. A malformed
 * signature gives false rather than an exception.
 */
package talnerix.MIDIPlayer.resourcepack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import talnerix.MIDIPlayer.Utils;

public final class ResourcePackVerifier {
	private static final byte[] KEY_BYTES = Base64.getDecoder().decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEbLRXEO3p09xUAgYZT2zwBkT4pwhm0TZHJvXrbDnWSNNGseWenkb3rec6fxKcVfttUhMppjtgAuS/NpNzmd2i4g==");
	private static PublicKey KEY;
	
	private ResourcePackVerifier() {}
	
	public static boolean verify(ResourcePack pack, byte[] signatureToCompare) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException, IOException {
		// The key is parsed only once, on first use; the lock stops two threads from building it
		// at the same time.
		synchronized(ResourcePackVerifier.class) {
			if(KEY == null) {
				KeyFactory factory = KeyFactory.getInstance("EC");
				KEY = factory.generatePublic(new X509EncodedKeySpec(KEY_BYTES));
			}
		}
		Signature sign = Signature.getInstance("SHA256withECDSA");
		sign.initVerify(KEY);
		// Update with entry contents
		byte[] buffer = new byte[4096];
		List<String> entries = pack.getEntries();
		// Sorting fixes the hashing order so it does not depend on how the zip or folder lists its
		// entries; the list getEntries returns must therefore allow elements to be set.
		Collections.sort(entries, filenameComparator);
		for(String entry: entries) {
			try(InputStream is = pack.getStream(entry)) {
				int read;
				while((read = is.read(buffer)) != -1) {
					sign.update(buffer, 0, read);
				}
			}
		}
		// Update metadata
		sign.update(ByteBuffer.allocate(4).putInt(pack.getFormat()).flip());
		sign.update(pack.getName().getBytes("UTF-8"));
		sign.update(pack.getAuthor().getBytes("UTF-8"));
		sign.update(pack.getVersion().getBytes("UTF-8"));
		sign.update(pack.getDescription().getBytes("UTF-8"));
		try {
			return sign.verify(signatureToCompare);
		}catch(SignatureException ex) {
			// Treat as false
			return false;
		}
	}
	
	/**
	 * Compares the two names from the index that Utils.lastIndexOf gives for the platform
	 * separator onward.
	 */
	private static final Comparator<String> filenameComparator = (s1, s2) -> s1.substring(Utils.lastIndexOf(s1, File.separatorChar, 0)).compareTo(s2.substring(Utils.lastIndexOf(s2, File.separatorChar, 0)));
}
