/*
 * Single-method source of a file; callers must handle a null result.
 */
package app.staging;

import java.io.File;

/** Something that materializes a file (or directory) for DeviceAuth.withStagedFile; null when it cannot. */
public interface FileSource {
    File toFile();
}
