package screen.control;

/**
 * Signal state codes of a video input.
 */
public enum SignalMode {
	C,
	E,
	A,
	N
}
