/*
 * Holds DICOM tags as ints with the group in the upper and the element in the lower 16 bits, so
 * Rows, 0x00280010, is group 0x0028, element 0x0010. Unlike dcm4che2's Tag, which has a constant
 * for every dictionary tag, this stub holds only the ones listed.
 */
package org.dcm4che2.data;

/**
 * Replacement for the dcm4che2 class of the same name (dcm4che2 is not served by any registry):
 * the numbers of the DICOM tags this program uses, from PixelMed's DICOM dictionary.
 */
public final class Tag
{
    private Tag()
    {
    }

    public static final int AccessionNumber = 0x00080050;
    public static final int AcquisitionDate = 0x00080022;
    public static final int AcquisitionDateTime = 0x0008002A;
    public static final int AcquisitionTime = 0x00080032;
    public static final int BitsAllocated = 0x00280100;
    public static final int BitsStored = 0x00280101;
    public static final int Columns = 0x00280011;
    public static final int DataPointColumns = 0x00289002;
    public static final int EchoTime = 0x00180081;
    public static final int EffectiveEchoTime = 0x00189082;
    public static final int FrameOfReferenceUID = 0x00200052;
    public static final int HighBit = 0x00280102;
    public static final int ImageOrientationPatient = 0x00200037;
    public static final int ImagePositionPatient = 0x00200032;
    public static final int ImageType = 0x00080008;
    public static final int InstanceNumber = 0x00200013;
    public static final int MREchoSequence = 0x00189114;
    public static final int MRTimingAndRelatedParametersSequence = 0x00189112;
    public static final int Manufacturer = 0x00080070;
    public static final int Modality = 0x00080060;
    public static final int NumberOfFrames = 0x00280008;
    public static final int PatientBirthDate = 0x00100030;
    public static final int PatientID = 0x00100020;
    public static final int PatientName = 0x00100010;
    public static final int PerFrameFunctionalGroupsSequence = 0x52009230;
    public static final int PhotometricInterpretation = 0x00280004;
    public static final int PixelData = 0x7FE00010;
    public static final int PixelRepresentation = 0x00280103;
    public static final int PixelSpacing = 0x00280030;
    public static final int ProtocolName = 0x00181030;
    public static final int PulseSequenceName = 0x00189005;
    public static final int RepetitionTime = 0x00180080;
    public static final int RescaleIntercept = 0x00281052;
    public static final int RescaleSlope = 0x00281053;
    public static final int ResonantNucleus = 0x00189100;
    public static final int Rows = 0x00280010;
    public static final int SOPClassUID = 0x00080016;
    public static final int SOPInstanceUID = 0x00080018;
    public static final int SamplesPerPixel = 0x00280002;
    public static final int SequenceName = 0x00180024;
    public static final int SeriesDescription = 0x0008103E;
    public static final int SeriesInstanceUID = 0x0020000E;
    public static final int SeriesNumber = 0x00200011;
    public static final int SharedFunctionalGroupsSequence = 0x52009229;
    public static final int SliceLocation = 0x00201041;
    public static final int SliceThickness = 0x00180050;
    public static final int SpacingBetweenSlices = 0x00180088;
    public static final int SpectralWidth = 0x00189052;
    public static final int SpectroscopyAcquisitionDataColumns = 0x00189127;
    public static final int SpectroscopyData = 0x56000020;
    public static final int StudyDate = 0x00080020;
    public static final int StudyID = 0x00200010;
    public static final int StudyInstanceUID = 0x0020000D;
    public static final int StudyTime = 0x00080030;
    public static final int TransmitterFrequency = 0x00189098;
}
