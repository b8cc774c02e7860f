package mbsq.spectrim.spectra;

/**
 * The spectra of a dataset, keyed by voxel "x_y_z".
 */
public class Spectra
{
    // spectra, axes and quality features (issue 7)

    // grid size (issue 11)
}
