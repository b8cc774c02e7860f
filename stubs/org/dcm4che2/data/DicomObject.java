package org.dcm4che2.data;

/**
 * Replacement for the dcm4che2 interface of the same name (dcm4che2 is not served by any registry):
 * a DICOM data set. Tags are the group in the upper and the element in the lower 16 bits. Absent
 * values give null, 0 or the given default.
 */
public interface DicomObject extends Iterable<DicomElement>
{
    /** The first value as text. */
    String getString(int tag);

    String getString(int tag, String defaultValue);

    /** All values as text, or null. */
    String[] getStrings(int tag);

    int getInt(int tag);

    int getInt(int tag, int defaultValue);

    double getDouble(int tag, double defaultValue);

    double[] getDoubles(int tag);

    short[] getShorts(int tag);

    byte[] getBytes(int tag);

    DicomElement get(int tag);

    boolean containsValue(int tag);

    /** Follows pairs of sequence tag and item index; null where one is missing. */
    DicomObject getNestedDicomObject(int[] itemPath);

    /** Puts every element of this object into the other one. */
    void copyTo(DicomObject destination);

    /** Values are separated by backslashes. */
    void putString(int tag, VR vr, String value);

    void putInt(int tag, VR vr, int value);

    void putDouble(int tag, VR vr, double value);

    void putDoubles(int tag, VR vr, double[] values);

    void putBytes(int tag, VR vr, byte[] value);

    /** Adds the file meta information (group 0002) for the transfer syntax. */
    void initFileMetaInformation(String transferSyntaxUID);
}
