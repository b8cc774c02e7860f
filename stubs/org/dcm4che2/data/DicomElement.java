package org.dcm4che2.data;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.SequenceAttribute;

/**
 * Replacement for the dcm4che2 class of the same name (dcm4che2 is not served by any registry):
 * one element of a {@link DicomObject}, backed by a PixelMed attribute.
 */
public class DicomElement
{
    private final Attribute m_attribute;
    private final boolean m_fragments;

    DicomElement(Attribute attribute, boolean fragments)
    {
        m_attribute = attribute;
        m_fragments = fragments;
    }

    public int tag()
    {
        return m_attribute.getGroup() << 16 | m_attribute.getElement();
    }

    public VR vr()
    {
        return VR.of(m_attribute.getVRAsString());
    }

    /** True for encapsulated (compressed) pixel data, which is stored as fragments. */
    public boolean hasFragments()
    {
        return m_fragments;
    }

    public boolean hasItems()
    {
        return m_attribute instanceof SequenceAttribute;
    }

    public int countItems()
    {
        return hasItems() ? ((SequenceAttribute) m_attribute).getNumberOfItems() : 0;
    }

    /** The item at the index of a sequence; changes to it change the sequence. */
    public DicomObject getDicomObject(int index)
    {
        return new BasicDicomObject(((SequenceAttribute) m_attribute).getItem(index).getAttributeList());
    }
}
