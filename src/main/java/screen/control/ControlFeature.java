package screen.control;

/**
 * Declaration order fixes ordinal(), so add new constants at the end.
 */
public enum ControlFeature {
	POWR, // can control power status
	VOLU  // can control screen volume
}
