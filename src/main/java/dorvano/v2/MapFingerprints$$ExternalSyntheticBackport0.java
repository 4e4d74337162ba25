/*
 * An empty public final class in this package, with no fields or methods.
 */
package dorvano.v2;

public final class MapFingerprints$$ExternalSyntheticBackport0 {}
