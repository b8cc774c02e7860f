/*
 * Loads a platform-specific native library once per JVM and forwards co-occurrence matrix
 * computation to it. `compute` first calls `ensureLoaded`, then calls `nativeCooccurenceMatrix` on
 * Windows and `nativeCudaCooccurenceMatrix` otherwise. `ensureLoaded` finds a bin directory
 * through `findBinDirectory`, which tries the working directory's bin and then bin folders at and
 * above the code location. The outcome of that single load attempt is kept in static state guarded
 * by the synchronized loader. A failure is rethrown on every later call without a retry.
 */
package QuariTo.ImageProcessing;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CooccurenceMatrix {

  /**
   * Set before any loading starts, so the library load is attempted at most once per loaded class,
   * even when it fails.
   */
  private static boolean loadAttempted;
  /**
   * Null after a successful load; otherwise it holds the first error, which is wrapped again for
   * each later caller.
   */
  private static Throwable loadFailure;

  private CooccurenceMatrix() {
  }

  private static native float[][] nativeCooccurenceMatrix(int[] image, int imageWidth,
          int imageHeight,
          int numberOfImages,
          int cooccurenceMatrixWidth,
          int cooccurenceMatrixHeight,
          int numberOfGreyLevels);

  private static native float[][] nativeCudaCooccurenceMatrix(int[] image, int imageWidth,
          int imageHeight,
          int numberOfImages,
          int cooccurenceMatrixWidth,
          int cooccurenceMatrixHeight,
          int numberOfGreyLevels);

  /**
   * The native methods can be bound only after `System.load`, so `ensureLoaded` must run first. An
   * `UnsatisfiedLinkError` here means a library was loaded but lacks the called entry point.
   */
  public static float[][] compute(int[] image, int imageWidth, int imageHeight,
          int numberOfImages,
          int cooccurenceMatrixWidth,
          int cooccurenceMatrixHeight,
          int numberOfGreyLevels) throws Exception {
    ensureLoaded();
    try {
      // On Linux this test fails, so the CUDA entry point is used; an unsupported system never
      // gets here because `ensureLoaded` throws.
      if (isWindows()) {
        return nativeCooccurenceMatrix(image, imageWidth, imageHeight,
                numberOfImages,
                cooccurenceMatrixWidth,
                cooccurenceMatrixHeight,
                numberOfGreyLevels);
      }
      return nativeCudaCooccurenceMatrix(image, imageWidth, imageHeight,
              numberOfImages,
              cooccurenceMatrixWidth,
              cooccurenceMatrixHeight,
              numberOfGreyLevels);
    } catch (UnsatisfiedLinkError ex) {
      throw new Exception("The native co-occurrence entry point is incompatible", ex);
    }
  }

  private static synchronized void ensureLoaded() throws Exception {
    if (loadAttempted) {
      if (loadFailure != null) {
        throw new Exception("Native co-occurrence library could not be loaded", loadFailure);
      }
      return;
    }

    loadAttempted = true;
    try {
      File binDirectory = findBinDirectory();
      if (isWindows()) {
        // The directory is picked only by the presence of `nativeCooccurenceMatrix.dll`, so a
        // missing `pthreadVC2.dll` there makes the whole load fail.
        loadRequiredLibrary(binDirectory, "pthreadVC2.dll");
        loadRequiredLibrary(binDirectory, "nativeCooccurenceMatrix.dll");
      } else if (isLinux()) {
        loadRequiredLibrary(binDirectory, "cudaCooccurenceMatrix.so");
      } else {
        throw new UnsatisfiedLinkError("Unsupported operating system: " + System.getProperty("os.name"));
      }
    } catch (Throwable ex) {
      loadFailure = ex;
      throw new Exception("Native co-occurrence library could not be loaded", ex);
    }
  }

  private static void loadRequiredLibrary(File binDirectory, String fileName) {
    File library = new File(binDirectory, fileName);
    // The file is checked first so that a missing library reports its full path; `System.load`
    // needs an absolute path.
    if (!library.isFile()) {
      throw new UnsatisfiedLinkError("Library not found: " + library.getAbsolutePath());
    }
    System.load(library.getAbsolutePath());
  }

  private static File findBinDirectory() {
    List<File> candidates = new ArrayList<File>();
    candidates.add(new File(System.getProperty("user.dir"), "bin"));

    try {
      // For a jar at /opt/app/lib/app.jar, the candidates after the working directory's bin are
      // /opt/app/lib/bin, /opt/app/bin, /opt/bin and /bin.
      File codeLocation = new File(CooccurenceMatrix.class.getProtectionDomain()
              .getCodeSource().getLocation().toURI());
      File locationDirectory = codeLocation.isDirectory() ? codeLocation : codeLocation.getParentFile();
      addBinCandidates(candidates, locationDirectory);
    } catch (URISyntaxException ignored) {
    }

    // Keeps the search order and drops repeated paths, for the error message.
    Set<String> checked = new LinkedHashSet<String>();
    String nativeFileName = isWindows() ? "nativeCooccurenceMatrix.dll" : "cudaCooccurenceMatrix.so";
    for (File candidate : candidates) {
      if (candidate == null) {
        continue;
      }
      checked.add(candidate.getAbsolutePath());
      if (new File(candidate, nativeFileName).isFile()) {
        return candidate;
      }
    }

    throw new UnsatisfiedLinkError("Could not find " + nativeFileName + " in: " + checked);
  }

  private static void addBinCandidates(List<File> candidates, File directory) {
    File current = directory;
    // At most four levels: the start directory and up to three parents.
    for (int level = 0; current != null && level < 4; level++) {
      candidates.add(new File(current, "bin"));
      current = current.getParentFile();
    }
  }

  private static boolean isWindows() {
    return osName().contains("windows");
  }

  private static boolean isLinux() {
    return osName().contains("linux");
  }

  private static String osName() {
    // Uses a fixed locale so that the `contains` checks do not depend on the default locale; a
    // missing property yields an empty name, which matches no system.
    return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
  }
}
