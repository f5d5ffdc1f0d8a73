package app.library.platform.components;

/**
 * Builds one component from the instances of a container.
 */
public interface InstanceFactory {
  /**
   * Returns Object, so the caller casts it to the component type it expects. The container
   * supplies every instance the component is built from.
   */
  Object create(InstanceContainer container);
}
