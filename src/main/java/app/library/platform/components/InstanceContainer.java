package app.library.platform.components;

import java.util.Set;

/**
 * Holds the instances that a library's caller provides; handed in to an InstanceFactory.
 */
public interface InstanceContainer {
  <T> Set<T> getAll(Class<T> type);
}
