package flow;

/**
 * A stream of values emitted to a collector.
 */
public interface Flow {
}
