/*
 * Keeps a DICOM data set in a PixelMed AttributeList, which does the reading, conversion and
 * storage of values behind the dcm4che2 method names.
 */
package org.dcm4che2.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.FloatDoubleAttribute;
import com.pixelmed.dicom.FloatSingleAttribute;
import com.pixelmed.dicom.OtherFloatAttribute;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TransferSyntax;

/**
 * Replacement for the dcm4che2 class of the same name (dcm4che2 is not served by any registry):
 * a DICOM data set held in a PixelMed {@link AttributeList}, which does the value conversions.
 * Private elements are kept like any other.
 */
public class BasicDicomObject implements DicomObject
{
    private final AttributeList m_list;

    public BasicDicomObject()
    {
        this(new AttributeList());
    }

    /** Wraps a PixelMed list without copying it. */
    public BasicDicomObject(AttributeList list)
    {
        m_list = list;
    }

    public AttributeList getAttributeList()
    {
        return m_list;
    }

    private static AttributeTag attributeTag(int tag)
    {
        return new AttributeTag(tag >>> 16, tag & 0xFFFF);
    }

    private Attribute attribute(int tag)
    {
        return m_list.get(attributeTag(tag));
    }

    @Override
    public String getString(int tag)
    {
        String[] values = getStrings(tag);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String getString(int tag, String defaultValue)
    {
        String value = getString(tag);
        return value == null ? defaultValue : value;
    }

    @Override
    public String[] getStrings(int tag)
    {
        Attribute attribute = attribute(tag);
        try
        {
            if (attribute instanceof FloatDoubleAttribute || attribute instanceof FloatSingleAttribute)
            {
                // PixelMed's own text of binary floats is rounded to a few digits.
                double[] values = attribute.getDoubleValues();
                float[] floats = attribute instanceof FloatSingleAttribute ? attribute.getFloatValues() : null;
                String[] strings = new String[values.length];
                for (int i = 0; i < values.length; i++)
                {
                    strings[i] = floats != null ? String.valueOf(floats[i]) : String.valueOf(values[i]);
                }
                return strings;
            }
            return attribute == null || attribute instanceof SequenceAttribute ? null : attribute.getStringValues();
        }
        catch (DicomException e)
        {
            return null;
        }
    }

    @Override
    public int getInt(int tag)
    {
        return getInt(tag, 0);
    }

    @Override
    public int getInt(int tag, int defaultValue)
    {
        Attribute attribute = attribute(tag);
        try
        {
            int[] values = attribute == null ? null : attribute.getIntegerValues();
            return values == null || values.length == 0 ? defaultValue : values[0];
        }
        catch (DicomException | NumberFormatException e)
        {
            return defaultValue;
        }
    }

    @Override
    public double getDouble(int tag, double defaultValue)
    {
        double[] values = getDoubles(tag);
        return values == null ? defaultValue : values[0];
    }

    @Override
    public double[] getDoubles(int tag)
    {
        Attribute attribute = attribute(tag);
        try
        {
            double[] values = attribute == null ? null : attribute.getDoubleValues();
            return values == null || values.length == 0 ? null : values;
        }
        catch (DicomException | NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    public short[] getShorts(int tag)
    {
        Attribute attribute = attribute(tag);
        try
        {
            return attribute == null ? null : attribute.getShortValues();
        }
        catch (DicomException e)
        {
            return null;
        }
    }

    @Override
    public byte[] getBytes(int tag)
    {
        Attribute attribute = attribute(tag);
        try
        {
            // PixelMed gives words and floats only as such; they are handed on as little endian bytes.
            if (attribute instanceof OtherWordAttribute)
            {
                short[] values = attribute.getShortValues();
                ByteBuffer bytes = ByteBuffer.allocate(2 * values.length).order(ByteOrder.LITTLE_ENDIAN);
                bytes.asShortBuffer().put(values);
                return bytes.array();
            }
            if (attribute instanceof OtherFloatAttribute)
            {
                float[] values = attribute.getFloatValues();
                ByteBuffer bytes = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
                bytes.asFloatBuffer().put(values);
                return bytes.array();
            }
            return attribute == null ? null : attribute.getByteValues();
        }
        catch (DicomException e)
        {
            return null;
        }
    }

    @Override
    public DicomElement get(int tag)
    {
        Attribute attribute = attribute(tag);
        return attribute == null ? null : new DicomElement(attribute, tag == Tag.PixelData
            && TransferSyntax.isEncapsulated(Attribute.getSingleStringValueOrEmptyString(
                attribute(0x00020010))));
    }

    @Override
    public Iterator<DicomElement> iterator()
    {
        List<DicomElement> elements = new ArrayList<>();
        for (Attribute attribute : m_list.values())
        {
            elements.add(get(attribute.getGroup() << 16 | attribute.getElement()));
        }
        return elements.iterator();
    }

    @Override
    public boolean containsValue(int tag)
    {
        Attribute attribute = attribute(tag);
        if (attribute instanceof SequenceAttribute)
        {
            return ((SequenceAttribute) attribute).getNumberOfItems() > 0;
        }
        return attribute != null && attribute.getVL() > 0;
    }

    @Override
    public DicomObject getNestedDicomObject(int[] itemPath)
    {
        AttributeList list = m_list;
        for (int i = 0; i + 1 < itemPath.length; i += 2)
        {
            Attribute attribute = list.get(attributeTag(itemPath[i]));
            if (!(attribute instanceof SequenceAttribute) || itemPath[i + 1] < 0
                || itemPath[i + 1] >= ((SequenceAttribute) attribute).getNumberOfItems())
            {
                return null;
            }
            list = ((SequenceAttribute) attribute).getItem(itemPath[i + 1]).getAttributeList();
        }
        return new BasicDicomObject(list);
    }

    /**
     * Unlike dcm4che2, whose copyTo accepts any DicomObject, this stub casts the destination to
     * BasicDicomObject and throws ClassCastException for any other implementation.
     */
    @Override
    public void copyTo(DicomObject destination)
    {
        AttributeList target = ((BasicDicomObject) destination).m_list;
        for (Attribute attribute : m_list.values())
        {
            target.put(attribute);
        }
    }

    /** Replaces the element by a new, empty one of the value representation. */
    private Attribute newAttribute(int tag, VR vr)
    {
        try
        {
            Attribute attribute = AttributeFactory.newAttribute(attributeTag(tag), vr.code());
            m_list.put(attribute);
            return attribute;
        }
        catch (DicomException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public void putString(int tag, VR vr, String value)
    {
        Attribute attribute = newAttribute(tag, vr);
        try
        {
            if (value != null)
            {
                for (String each : value.split("\\\\", -1))
                {
                    attribute.addValue(each);
                }
            }
        }
        catch (DicomException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public void putInt(int tag, VR vr, int value)
    {
        try
        {
            newAttribute(tag, vr).addValue(value);
        }
        catch (DicomException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public void putDouble(int tag, VR vr, double value)
    {
        putDoubles(tag, vr, new double[] {value});
    }

    @Override
    public void putDoubles(int tag, VR vr, double[] values)
    {
        Attribute attribute = newAttribute(tag, vr);
        try
        {
            for (double value : values)
            {
                attribute.addValue(value);
            }
        }
        catch (DicomException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public void putBytes(int tag, VR vr, byte[] value)
    {
        Attribute attribute = newAttribute(tag, vr);
        try
        {
            if (vr == VR.OW)
            {
                // PixelMed keeps OW as 16-bit words; the bytes are little endian.
                short[] words = new short[value.length / 2];
                ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(words);
                attribute.setValues(words);
            }
            else if (vr == VR.OF)
            {
                attribute.setValues(value, false);
            }
            else
            {
                attribute.setValues(value);
            }
        }
        catch (DicomException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public void initFileMetaInformation(String transferSyntaxUID)
    {
        try
        {
            FileMetaInformation.addFileMetaInformation(m_list, transferSyntaxUID, null);
        }
        catch (DicomException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
