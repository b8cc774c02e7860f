package mbsq.quarito.lib;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Modal message box centred on its parent frame.
 */
public class MessageBox {

	/** a single OK button */
	public static final int MB_OK = 0;

	private JFrame parent;

	public MessageBox(JFrame parent) {
		this.parent = parent;
	}

	/**
	 * show the message and wait until it is closed
	 * @param buttons	MB_OK, the only button set
	 * @return the button pressed, always MB_OK
	 */
	public int showModal(String message, String title, int buttons) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
		return MB_OK;
	}
}
