package mbsq.spectrim.atlas;

import java.nio.file.Path;
import java.util.List;

/** Combines DICOM geometry discovery with the saved fit files found in an examination. */
record ExaminationScan(DicomGeometrySeries.Scan images,
                       List<Path> fits) { }
