package app.library.version;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Process-wide set of the libraries registered at run time, in the order they were added. The set
 * is live: what is added to it later shows up in every LibraryVersionInfo that reads it.
 */
public final class LibraryRegistry {
  /**
   * This is the one shared registry. getInstance returns this same object, so an entry added
   * anywhere in the process is seen everywhere.
   */
  public static final LibraryRegistry instance = new LibraryRegistry();

  /**
   * LinkedHashSet keeps registration order, which fixes the order of the version string, and drops
   * an entry equal to one it already holds.
   */
  public final Set<Library> libraries = new LinkedHashSet<>();

  public static LibraryRegistry getInstance() {
    return instance;
  }

  /**
   * Returns the live set itself, not a copy, so adding to or clearing the result changes the
   * registry.
   */
  public Set<Library> getLibraries() {
    return libraries;
  }
}
