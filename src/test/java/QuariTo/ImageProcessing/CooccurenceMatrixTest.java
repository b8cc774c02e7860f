package QuariTo.ImageProcessing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks the co-occurrence computation on two tiny images, and the error it reports when its
 * native library cannot be found. The second test copies the compiled class into a temporary
 * folder and loads it through a class loader with no parent. That copy therefore gets its own
 * static initialization and searches for the library from scratch, with user.dir pointed at the
 * temporary folder.
 */
class CooccurenceMatrixTest
{
    @Test
    void computesCooccurrenceOfHorizontalNeighbours() throws Exception
    {
        // Two 3x2 images with grey levels 0..2. First: rows 0 1 2 / 2 1 0, pairs 0-1, 1-2, 2-1, 1-0.
        // Second: all 1, so its four pairs are 1-1.
        int[] image = { 0, 1, 2, 2, 1, 0, 1, 1, 1, 1, 1, 1 };
        // One row comes back per image, each a 3x3 table flattened as first * 3 + second, with
        // four pairs per image. In the first row, the pairs 0-1, 1-0, 1-2 and 2-1 land at indices
        // 1, 3, 5 and 7, at 0.25 each. In the second row, all four 1-1 pairs land at index 4,
        // giving 1.
        float[][] m = CooccurenceMatrix.compute( image, 3, 2, 2, 3, 3, 3 );
        assertEquals( 2, m.length );
        assertArrayEquals( new float[] { 0, 0.25f, 0, 0.25f, 0, 0.25f, 0, 0.25f, 0 }, m[0] );
        assertArrayEquals( new float[] { 0, 0, 0, 0, 1, 0, 0, 0, 0 }, m[1] );
    }

    @Test
    void missingLibraryIsReported( @TempDir Path dir ) throws Exception
    {
        // A copy of the class in a fresh loader, away from the repository's bin folder, so none of
        // the searched bin folders holds the library.
        Path copy = dir.resolve( "QuariTo/ImageProcessing/CooccurenceMatrix.class" );
        Files.createDirectories( copy.getParent() );
        try ( var in = CooccurenceMatrix.class.getResourceAsStream( "CooccurenceMatrix.class" ) )
        {
            Files.copy( in, copy );
        }
        String userDir = System.getProperty( "user.dir" );
        // The library search is expected to start in a bin folder under user.dir, so pointing
        // user.dir at the temporary folder leaves every searched bin folder empty.
        System.setProperty( "user.dir", dir.toString() );
        // With a null parent, only the bootstrap classes are visible, so the copy in dir is loaded
        // instead of the already-loaded test class.
        try ( URLClassLoader loader = new URLClassLoader( new URL[] { dir.toUri().toURL() }, null ) )
        {
            Method compute = loader.loadClass( "QuariTo.ImageProcessing.CooccurenceMatrix" ).getMethod( "compute",
                    int[].class, int.class, int.class, int.class, int.class, int.class, int.class );
            // A reflective call wraps what the method throws in InvocationTargetException, so the
            // checked messages come from getCause and from its own cause.
            InvocationTargetException e = org.junit.jupiter.api.Assertions.assertThrows( InvocationTargetException.class,
                    () -> compute.invoke( null, new int[4], 2, 2, 1, 2, 2, 2 ) );
            assertEquals( "Native co-occurrence library could not be loaded", e.getCause().getMessage() );
            // The inner message lists the searched folders, and the first one must be bin under
            // the temporary folder.
            assertTrue( e.getCause().getCause().getMessage().startsWith( "Could not find cudaCooccurenceMatrix.so in: [" + dir.resolve( "bin" ) ) );
        }
        finally
        {
            // Restored even when an assertion fails, because user.dir is a JVM-wide property that
            // later tests read.
            System.setProperty( "user.dir", userDir );
        }
    }
}
