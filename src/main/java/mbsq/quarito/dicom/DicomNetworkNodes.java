package mbsq.quarito.dicom;

/**
 * The DICOM network nodes known to the program. The local node is built from the
 * LOCAL_HOST_DICOM_RECEIVE_* settings each time, so it is always what the panel shows. No remote
 * node is configured in this program: none is selected (-1) and none is returned.
 */
public class DicomNetworkNodes {

    public static synchronized DicomNetworkNodes getInstance() {
        if (s_instance == null) {
            s_instance = new DicomNetworkNodes();
        }
        return s_instance;
    }

    public int getSelectedRemoteDicomNodeNumber() {
        return -1;
    }

    public DicomNetworkNode getRemoteDicomNetworkNode(int nodeNumber) {
        return null;
    }

    public DicomNetworkNode getLocalHostDicomNetworkNode() {
        DicomNetworkNodeDefaults defaults = DicomNetworkNodeDefaults.getInstance();
        return new DicomNetworkNode(defaults.getProperty("LOCAL_HOST_DICOM_RECEIVE_AETITLE"),
                Integer.parseInt(defaults.getProperty("LOCAL_HOST_DICOM_RECEIVE_PORT").trim()));
    }

    private static DicomNetworkNodes s_instance;
}
