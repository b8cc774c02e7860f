package mbsq.spectrim.main;

/**
 * One-time boot of SpectrIm-QMRS, created by the startup worker off the event thread.
 */
final class SpectrImClinicalQMRSBoot {

    private static SpectrImClinicalQMRSBoot instance;

    private SpectrImClinicalQMRSBoot() {
    }

    static synchronized SpectrImClinicalQMRSBoot getInstance() {
        if (instance == null) {
            instance = new SpectrImClinicalQMRSBoot();
        }
        return instance;
    }
}
