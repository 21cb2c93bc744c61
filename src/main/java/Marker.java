/**
 * Abstract type with no fields or methods of its own.
 */
public abstract class Marker {
}
