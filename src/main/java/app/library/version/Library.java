package app.library.version;

/**
 * Base type of the library entries that a container and the registry hold.
 */
public abstract class Library {
}
