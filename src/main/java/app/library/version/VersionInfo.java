/*
 * Single-method contract for a version description string, implemented by LibraryVersionInfo.
 */
package app.library.version;

public interface VersionInfo {
  String getVersionInfo();
}
