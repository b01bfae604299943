package talnerix.MIDIPlayer.resourcepack;

/**
 * Outcome of a pack's signature check.
 */
public enum SignatureState {
	NOT_SIGNED,
	SIGNED,
	FORGED;
}
