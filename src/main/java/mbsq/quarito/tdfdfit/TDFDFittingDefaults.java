package mbsq.quarito.tdfdfit;

/**
 * Singleton holding the TDFD fitting defaults; created once at startup.
 */
public final class TDFDFittingDefaults {

    private static TDFDFittingDefaults instance;

    private TDFDFittingDefaults() {
    }

    public static synchronized TDFDFittingDefaults getInstance() {
        if (instance == null) {
            instance = new TDFDFittingDefaults();
        }
        return instance;
    }
}
