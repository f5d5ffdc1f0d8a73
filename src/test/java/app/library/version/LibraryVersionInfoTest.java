/*
 * Checks that the version text from LibraryVersionComponentFactory joins the container's libraries
 * with those in the shared LibraryRegistry. Each library appears as a "name/version" pair, pairs
 * are separated by single spaces, and the registry is read when the text is requested.
 */
package app.library.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.library.platform.components.InstanceContainer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class LibraryVersionInfoTest {

    /**
     * Whatever type is requested, the container returns the same two LibraryVersion entries; the
     * unchecked cast is what lets them fill a Set<T>.
     */
    private final InstanceContainer container = new InstanceContainer() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> Set<T> getAll(Class<T> type) {
            Set<T> all = new LinkedHashSet<>();
            all.add((T) new LibraryVersion("a", "1"));
            all.add((T) new LibraryVersion("b", "2"));
            return all;
        }
    };

    @After
    public void clearRegistry() {
        // LibraryRegistry is a process-wide singleton, so entries added by one test would
        // otherwise show up in the next.
        LibraryRegistry.getInstance().getLibraries().clear();
    }

    @Test
    public void joinsContainerAndLaterRegisteredLibraries() {
        VersionInfo info = (VersionInfo) LibraryVersionComponentFactory.instance.create(container);
        // This entry is added after create yet is expected in the result, which shows the registry
        // is read when getVersionInfo runs.
        LibraryRegistry.getInstance().getLibraries().add(new LibraryVersion("c", "3"));

        assertEquals("a/1 b/2 c/3", info.getVersionInfo());
    }

    @Test
    public void emptyRegistryAddsNoTrailingSpace() {
        VersionInfo info = (VersionInfo) LibraryVersionComponentFactory.instance.create(container);

        assertEquals("a/1 b/2", info.getVersionInfo());
    }

    @Test
    public void versionIsNotEqualToAnotherKindOfLibrary() {
        assertFalse(new LibraryVersion("a", "1").equals(new Library() {}));
    }
}
