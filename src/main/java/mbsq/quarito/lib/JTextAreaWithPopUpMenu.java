package mbsq.quarito.lib;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

/**
 * A text area whose right-click menu copies the selection or clears the text.
 */
public class JTextAreaWithPopUpMenu extends JTextArea {

    public JTextAreaWithPopUpMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem copyItem = new JMenuItem("Copy");
        copyItem.addActionListener(e -> copy());
        popupMenu.add(copyItem);
        JMenuItem clearItem = new JMenuItem("Clear");
        clearItem.addActionListener(e -> setText(""));
        popupMenu.add(clearItem);
        setComponentPopupMenu(popupMenu);
    }
}
