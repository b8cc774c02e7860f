package mbsq.quarito.lib;

/**
 * Global parameters shared by the perfusion tools; one instance per JVM. Dialogs edit the public
 * fields directly.
 */
public class Globals {

	/** kernel size of the morphologic filter on MR images [points] */
	public int m_morphologicKernalSizeMR;
	/** minimal threshold of the morphologic filter on MR images [percent of the maximum] */
	public int m_minimumTressholdPercentageMR;

	private static Globals instance;

	private Globals() {
		setDefaultValues();
	}

	public static synchronized Globals getInstance() {
		if (instance == null)
			instance = new Globals();
		return instance;
	}

	/**
	 * set all parameters to their default values
	 */
	public void setDefaultValues() {
		m_morphologicKernalSizeMR = 3;
		m_minimumTressholdPercentageMR = 10;
	}
}
