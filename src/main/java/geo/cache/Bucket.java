/*
 * Declares a generic type with no fields or methods.
 */
package geo.cache;

public class Bucket<V> {
}
