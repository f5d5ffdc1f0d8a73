/*
 * Turns library sets into a space-separated "name/version" string. The constructor joins the given
 * set once and keeps the result, while getVersionInfo appends the registry's libraries afresh on
 * each call.
 */
package app.library.version;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionInfo implements VersionInfo {
  public final String libraryNames;
  public final LibraryRegistry registry;

  public static String joinLibraries(Set<Library> libraries) {
    StringBuilder libraryString = new StringBuilder();
    Iterator<Library> it = libraries.iterator();

    while (it.hasNext()) {
      // Every element must be a LibraryVersion; any other Library subtype throws
      // ClassCastException here.
      LibraryVersion lib = (LibraryVersion) it.next();
      libraryString.append(lib.libraryName).append('/').append(lib.version);
      if (it.hasNext()) {
        libraryString.append(' ');
      }
    }

    return libraryString.toString();
  }

  public LibraryVersionInfo(Set<Library> libraries, LibraryRegistry registry) {
    this.libraryNames = joinLibraries(libraries);
    this.registry = registry;
  }

  @Override
  public String getVersionInfo() {
    // Example: stored "a/1" and registry {b/2} give "a/1 b/2"; an empty registry returns the
    // stored string unchanged.
    return this.registry.getLibraries().isEmpty()?
        this.libraryNames :
        this.libraryNames + " " + joinLibraries(this.registry.getLibraries());
  }
}
