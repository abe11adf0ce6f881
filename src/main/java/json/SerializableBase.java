package json;

import java.io.Serializable;

/**
 * Base class that makes its subclasses serializable.
 */
public abstract class SerializableBase implements Serializable { }
