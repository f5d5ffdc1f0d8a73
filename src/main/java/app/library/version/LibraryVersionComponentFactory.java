/*
 * Builds a LibraryVersionInfo from the Library set that container.getAll returns plus the registry
 * from LibraryRegistry.getInstance(); callers share one static instance.
 */
package app.library.version;

import app.library.platform.components.InstanceContainer;
import app.library.platform.components.InstanceFactory;

public final class LibraryVersionComponentFactory implements InstanceFactory {
  public static final LibraryVersionComponentFactory instance = new LibraryVersionComponentFactory();

  @Override
  public Object create(InstanceContainer container) {
    return new LibraryVersionInfo(container.getAll(Library.class), LibraryRegistry.getInstance());
  }
}
