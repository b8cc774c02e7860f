package org.dcm4che2.io;

/**
 * Replacement for the dcm4che2 class of the same name (dcm4che2 is not served by any registry):
 * makes {@link DicomInputStream#readDicomObject()} stop before the given tag.
 */
public class StopTagInputHandler
{
    final int m_stopTag;

    public StopTagInputHandler(int stopTag)
    {
        m_stopTag = stopTag;
    }
}
