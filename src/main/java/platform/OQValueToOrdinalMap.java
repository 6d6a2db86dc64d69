package platform;

/**
 * An enum whose constants carry their own numeric values: value() is the number stored in a
 * property list, valueToOrdinal() the enum position it maps back to.
 */
public interface OQValueToOrdinalMap {
	int value();

	int valueToOrdinal();
}
