/*
 * Decides which files count as input and cleans them out of the mounted input tree. It either
 * deletes an incoming file once its renamed copy exists, or moves non-DICOM content into the
 * temporary directory under the same relative path. Every path is compared in canonical form, so
 * links and ".." segments cannot make a file look inside or outside the root. After a delete or a
 * move, the directories emptied by it are pruned upward, and the input root itself is never
 * removed.
 */
package mbsq.quarito.dicom;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Keeps only DICOM data in the mounted input tree. */
final class DicomInputDirectoryCleanup {

    /**
     * Root of the input tree; only entries strictly below it are ever deleted or moved.
     */
    private final File inputDirectory;
    private final File temporaryDirectory;
    private final File outputDirectory;

    DicomInputDirectoryCleanup(File inputDirectory, File temporaryDirectory, File outputDirectory) {
        this.inputDirectory = inputDirectory;
        this.temporaryDirectory = temporaryDirectory;
        this.outputDirectory = outputDirectory;
    }

    /**
     * True only for entries strictly below the root that are not inside a temporary or output
     * directory nested in the root. With root /in, temporary /in/tmp and output /out: /in/x/a.dcm
     * is true, /in/tmp/a.dcm is false, and /in itself is false. An I/O error gives false, so
     * callers leave the file where it is.
     */
    boolean contains(File file) {
        try {
            Path source = file.getCanonicalFile().toPath();
            Path root = inputDirectory.getCanonicalFile().toPath();
            return source.startsWith(root)
                    && !source.equals(root)
                    && !isNestedDestination(source, root, temporaryDirectory)
                    && !isNestedDestination(source, root, outputDirectory);
        } catch (IOException e) {
            System.out.println("Could not check input path; file kept: " + file + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * A destination outside the root, or equal to it, never excludes anything; only a strictly
     * nested one hides the files below it.
     */
    private boolean isNestedDestination(Path source, Path root, File destination) throws IOException {
        Path target = destination.getCanonicalFile().toPath();
        return target.startsWith(root)
                && !target.equals(root)
                && source.startsWith(target);
    }

    /**
     * The saved output must be a non-empty regular file before anything is deleted, so a failed
     * write keeps the input. A failed check throws, but a failed delete is only logged, because
     * the output already exists.
     */
    void removeAfterSuccessfulRename(File incoming, File saved) throws IOException {
        if (!saved.isFile() || saved.length() == 0L) {
            throw new IOException("Renamed DICOM file was not written correctly; input kept: " + incoming);
        }

        Path source = incoming.getCanonicalFile().toPath();
        // Deleting when input and output are the same path would destroy the only copy.
        if (!contains(incoming) || source.equals(saved.getCanonicalFile().toPath())) {
            throw new IOException("Refusing to remove input outside the mounted directory or identical to output: " + incoming);
        }
        try {
            Files.delete(source);
            System.out.println("DICOM stored: " + saved + "; removed incoming file: " + source);
            removeEmptyParents(source.getParent());
        } catch (IOException e) {
            System.out.println("DICOM output was saved, but incoming file could not be removed: " + source + ": " + e.getMessage());
        }
    }

    /**
     * Entries outside the managed input are left untouched without any message.
     */
    void moveNonDicomToTemporaryDirectory(File incoming) {
        if (!contains(incoming)) {
            return;
        }
        try {
            Path source = incoming.getCanonicalFile().toPath();
            Path root = inputDirectory.getCanonicalFile().toPath();
            Path temporary = temporaryDirectory.getCanonicalFile().toPath();
            // If the two directories were equal, the target would be the source itself, and
            // contains() would not exclude moved files.
            if (temporary.equals(root)) {
                throw new IOException("Temporary directory must differ from the incoming directory");
            }
            // Keeps the relative layout: root /in, temporary /tmp and source /in/a/b.txt give the
            // target /tmp/a/b.txt.
            Path target = temporary.resolve(root.relativize(source));
            Path parent = target.getParent();

            // Canonicalising the parent catches links inside the temporary tree that resolve
            // somewhere else.
            if (!parent.toFile().getCanonicalFile().toPath().startsWith(temporary)) {
                throw new IOException("Temporary destination resolves outside the configured temporary directory");
            }
            Files.createDirectories(parent);
            String originalName = target.getFileName().toString();
            // The plain name is tried first, then name.2, name.3 and so on; if b.txt is taken, the
            // file becomes b.txt.2. The loop ends on a successful move or on any other
            // IOException.
            for (int suffix = 1; ; suffix++) {
                Path candidate = suffix == 1 ? target : parent.resolve(originalName + "." + suffix);
                try {
                    Files.move(source, candidate);
                    System.out.println("Non-DICOM content moved to temporary directory: " + source + " -> " + candidate);
                    break;
                } catch (FileAlreadyExistsException ignored) {
                    // Name already taken; try the next numbered suffix.
                }
            }
            removeEmptyParents(source.getParent());
        } catch (IOException e) {
            System.out.println("Could not move non-DICOM content; original kept: " + incoming + ": " + e.getMessage());
        }
    }

    /**
     * Deletes upward from the given directory while it stays strictly below the root. It stops at
     * the first directory that still has content, or on any delete failure.
     */
    private void removeEmptyParents(Path directory) throws IOException {
        Path root = inputDirectory.getCanonicalFile().toPath();
        while (directory != null && directory.startsWith(root) && !directory.equals(root)) {
            try {
                Files.delete(directory);
                System.out.println("Removed empty incoming subdirectory: " + directory);
            } catch (DirectoryNotEmptyException concurrent) {
                return;
            } catch (IOException e) {
                System.out.println("Could not remove incoming subdirectory: " + directory + ": " + e.getMessage());
                return;
            }
            directory = directory.getParent();
        }
    }
}
