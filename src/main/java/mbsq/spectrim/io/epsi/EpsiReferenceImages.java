/*
 * Checks the volume-of-interest geometry in a raw header map and writes one DICOM file per
 * reconstructed slice into an MRSIDummyDicom folder. The files use zero pixel data, and their
 * positions and orientations derive from that geometry. validate applies the same positivity rules
 * that write later relies on. write builds an orthonormal row, column and normal frame and spaces
 * slices evenly along the normal around the VoI centre. Study, series and frame-of-reference UIDs
 * are created once per call and shared by all slices, while each slice gets its own instance UID.
 */
package mbsq.spectrim.io.epsi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import mbsq.quarito.imagegraphicobjects.Point3D;
import mbsq.spectrim.io.siemens.SiemensTwixFile;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.UIDUtils;

final class EpsiReferenceImages {
  static void validate(Map<String, String> h) throws IOException {
    positive(h, "sSpecPara.sVoI.dReadoutFOV");
    positive(h, "sSpecPara.sVoI.dPhaseFOV");
    // Slice thickness comes from the slice array when that value is positive; otherwise the VoI
    // thickness must be positive.
    if (!(SiemensTwixFile.number(h, "sSliceArray.asSlice[0].dThickness") > 0))
      positive(h, "sSpecPara.sVoI.dThickness");
  }

  static void write(Map<String, String> h, SlowEpsiReconstruction.Info info, Path output) throws IOException {
    double readout = positive(h, "sSpecPara.sVoI.dReadoutFOV");
    double phase = positive(h, "sSpecPara.sVoI.dPhaseFOV");
    double thickness = SiemensTwixFile.number(h, "sSliceArray.asSlice[0].dThickness");
    if (!(thickness > 0))
      thickness = positive(h, "sSpecPara.sVoI.dThickness");
    Point3D center = vector(h, "sSpecPara.sVoI.sPosition");
    Point3D normal = vector(h, "sSpecPara.sVoI.sNormal");
    // A zero normal falls back to the transverse axis (0,0,1).
    if (normal.length() == 0)
      normal = new Point3D(0, 0, 1);
    normal = normal.normalize();
    Point3D axis = new Point3D(1, 0, 0);
    // Gram-Schmidt step that removes the normal's component from the x axis. For normal (0,0,1)
    // this gives row (1,0,0), and the cross product gives column (0,1,0).
    Point3D rowDirection = axis.subtractPoint(normal.scalarMultiplication(Point3D.dotProduct(axis, normal)));
    // When the normal is nearly parallel to x, the projection vanishes, so the y axis is used
    // instead.
    if (rowDirection.length() < 1e-6) {
      axis = new Point3D(0, 1, 0);
      rowDirection = axis.subtractPoint(normal.scalarMultiplication(Point3D.dotProduct(axis, normal)));
    }
    rowDirection = rowDirection.normalize();
    Point3D columnDirection = Point3D.crossProduct(normal, rowDirection).normalize();
    // Pixel spacing along rows uses the phase field of view over nx, and along columns the readout
    // field of view over ny.
    double rowSpacing = phase / info.nx();
    double columnSpacing = readout / info.ny();
    double sliceSpacing = thickness / info.nz();
    Path directory = Files.createDirectories(output.resolve("MRSIDummyDicom"));
    String studyUid = UIDUtils.createUID();
    String seriesUid = UIDUtils.createUID();
    String frameUid = UIDUtils.createUID();
    String date = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    for (int z = 0; z < info.nz(); z++) {
      EpsiVolume.checkCancelled();
      // Centres the slice stack on the VoI position. nz 4 gives offsets of -1.5, -0.5, 0.5 and 1.5
      // slice spacings along the normal.
      Point3D position = center.addPoint(normal.scalarMultiplication((z - (info.nz() - 1) / 2.0) * sliceSpacing));
      // Moves from the slice centre back by half the readout field of view along the row
      // direction, and by half the phase field of view plus half a row spacing along the column
      // direction.
      Point3D imagePosition = position.subtractPoint(rowDirection.scalarMultiplication(readout / 2.0))
          .subtractPoint(columnDirection.scalarMultiplication(phase / 2.0 + rowSpacing / 2.0));
      DicomObject dicom = new BasicDicomObject();
      dicom.putString(Tag.SOPClassUID, VR.UI, UID.MRImageStorage);
      dicom.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
      dicom.putString(Tag.StudyInstanceUID, VR.UI, studyUid);
      dicom.putString(Tag.SeriesInstanceUID, VR.UI, seriesUid);
      dicom.putString(Tag.FrameOfReferenceUID, VR.UI, frameUid);
      dicom.putString(Tag.PatientName, VR.PN, "TwixDummy");
      dicom.putString(Tag.PatientID, VR.LO, "TwixDummy");
      dicom.putString(Tag.Modality, VR.CS, "MR");
      dicom.putString(Tag.Manufacturer, VR.LO, "SIEMENS");
      dicom.putString(Tag.StudyID, VR.SH, "1");
      dicom.putInt(Tag.SeriesNumber, VR.IS, 1);
      dicom.putInt(Tag.InstanceNumber, VR.IS, z + 1);
      dicom.putString(Tag.StudyDate, VR.DA, date);
      dicom.putString(Tag.StudyTime, VR.TM, "000000");
      dicom.putString(Tag.SeriesDescription, VR.LO, "Dummy MRSI spatial reference");
      dicom.putString(Tag.ProtocolName, VR.LO, "TwixDummyMRSI");
      dicom.putString(Tag.ImageType, VR.CS, "DERIVED\\SECONDARY\\DUMMY");
      dicom.putInt(Tag.Rows, VR.US, info.nx());
      dicom.putInt(Tag.Columns, VR.US, info.ny());
      dicom.putDoubles(Tag.PixelSpacing, VR.DS, new double[]{rowSpacing, columnSpacing});
      dicom.putDouble(Tag.SliceThickness, VR.DS, sliceSpacing);
      dicom.putDouble(Tag.SpacingBetweenSlices, VR.DS, sliceSpacing);
      dicom.putDoubles(Tag.ImageOrientationPatient, VR.DS,
          new double[]{rowDirection.m_x1, rowDirection.m_x2, rowDirection.m_x3,
              columnDirection.m_x1, columnDirection.m_x2, columnDirection.m_x3});
      dicom.putDoubles(Tag.ImagePositionPatient, VR.DS,
          new double[]{imagePosition.m_x1, imagePosition.m_x2, imagePosition.m_x3});
      dicom.putDouble(Tag.SliceLocation, VR.DS, Point3D.dotProduct(position, normal));
      dicom.putInt(Tag.SamplesPerPixel, VR.US, 1);
      dicom.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
      dicom.putInt(Tag.BitsAllocated, VR.US, 16);
      dicom.putInt(Tag.BitsStored, VR.US, 16);
      dicom.putInt(Tag.HighBit, VR.US, 15);
      dicom.putInt(Tag.PixelRepresentation, VR.US, 0);
      // Blank 16-bit pixels, two bytes per voxel of the nx by ny plane.
      dicom.putBytes(Tag.PixelData, VR.OW, new byte[Math.multiplyExact(2, info.nx() * info.ny())]);
      dicom.initFileMetaInformation(UID.ExplicitVRLittleEndian);
      // Locale.ROOT keeps the three-digit, one-based slice number free of locale-specific digits.
      Path target = directory.resolve(String.format(Locale.ROOT, "dummy_MRSI_slice_%03d.dcm", z + 1));
      try (DicomOutputStream dicomOutput = new DicomOutputStream(target.toFile())) {
        dicomOutput.writeDicomFile(dicom);
      }
    }
  }

  /**
   * Reads the .dSag, .dCor and .dTra components of a header vector into x1, x2 and x3.
   */
  private static Point3D vector(Map<String, String> h, String prefix) throws IOException {
    return new Point3D(SiemensTwixFile.number(h, prefix + ".dSag"),
        SiemensTwixFile.number(h, prefix + ".dCor"),
        SiemensTwixFile.number(h, prefix + ".dTra"));
  }

  private static double positive(Map<String, String> h, String key) throws IOException {
    double value = SiemensTwixFile.number(h, key);
    // The negated comparison also rejects NaN, not only zero and negatives.
    if (!(value > 0))
      throw new IOException("Missing reference-image geometry: " + key);
    return value;
  }
}
