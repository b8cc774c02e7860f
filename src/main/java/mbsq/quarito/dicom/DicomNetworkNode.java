package mbsq.quarito.dicom;

/**
 * A DICOM network node: the AE title and port it receives on.
 */
public class DicomNetworkNode {

    public DicomNetworkNode(String receiveAEtitle, int dicomReceivePortNumber) {
        m_receiveAEtitle = receiveAEtitle;
        m_dicomReceivePortNumber = dicomReceivePortNumber;
    }

    public String getReceiveAEtitle() {
        return m_receiveAEtitle;
    }

    public int getDicomReceivePortNumber() {
        return m_dicomReceivePortNumber;
    }

    private final String m_receiveAEtitle;
    private final int m_dicomReceivePortNumber;
}
