package mbsq.gdbasedmrperfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mbsq.quarito.lib.Globals;

/**
 * Tests the morphologic filter parameter dialog by running it on the Swing event thread against
 * the shared Globals singleton. Before each test, Globals is reset to its defaults and the dialog
 * is opened over a new frame. The text fields and buttons are found by walking the component tree,
 * with the fields identified by order: the first is the kernel size and the second the threshold
 * percentage. The tests check what OK and Defaults write into Globals and whether the dialog stays
 * visible. The expected defaults are 3 and 10.
 */
class MorphologicFilterParametersDlgTest
{
    private JFrame m_frame;
    private MorphologicFilterParametersDlg m_dlg;
    private final Globals m_globals = Globals.getInstance();

    @BeforeEach
    void open() throws Exception
    {
        // Globals is shared by the whole process, so resetting it stops values set by an earlier
        // test from changing these results.
        m_globals.setDefaultValues();
        SwingUtilities.invokeAndWait( () ->
        {
            m_frame = new JFrame( "perfusion" );
            m_dlg = new MorphologicFilterParametersDlg( m_frame );
            m_dlg.setVisible( true );
        } );
    }

    @AfterEach
    void close() throws Exception
    {
        // Disposing the frame also disposes the windows it owns, including the dialog.
        SwingUtilities.invokeAndWait( () -> m_frame.dispose() );
    }

    @Test
    void okStoresTypedValuesAndHides() throws Exception
    {
        SwingUtilities.invokeAndWait( () ->
        {
            fields().get( 0 ).setText( "7" );
            fields().get( 1 ).setText( "25" );
            // doClick runs the action listeners at once on this event-thread call, so Globals
            // already holds the result when invokeAndWait returns.
            button( "OK" ).doClick();
        } );
        // The typed text "7" and "25" must come back as whole numbers in the two Globals fields.
        assertEquals( 7, m_globals.m_morphologicKernalSizeMR );
        assertEquals( 25, m_globals.m_minimumTressholdPercentageMR );
        assertFalse( m_dlg.isVisible() );
    }

    @Test
    void nonNumberShowsErrorAndKeepsDialogOpen() throws Exception
    {
        SwingUtilities.invokeAndWait( () ->
        {
            fields().get( 0 ).setText( "abc" );
            fields().get( 1 ).setText( "25" );
        } );
        // The error box is modal, so OK is pressed later and the box closed from this thread.
        SwingUtilities.invokeLater( () -> button( "OK" ).doClick() );
        JDialog error = null;
        // Polls for at most 100 x 50 ms = 5 seconds. If no Error dialog appears by then, error
        // stays null and the next line fails with a NullPointerException.
        for ( int i = 0; i < 100 && error == null; i++ )
        {
            Thread.sleep( 50 );
            for ( Window w : Window.getWindows() )
            {
                // The parse error is recognised only by its title "Error" and by being on screen.
                if ( w instanceof JDialog && w.isShowing() && "Error".equals( ( (JDialog)w ).getTitle() ) )
                {
                    error = (JDialog)w;
                }
            }
        }
        // A JOptionPane dialog holds the option pane as the first component of its content pane,
        // and that pane carries the message text.
        JOptionPane pane = (JOptionPane)error.getContentPane().getComponent( 0 );
        // The text is the message of Java's NumberFormatException for "abc", shown unchanged.
        assertEquals( "For input string: \"abc\"", pane.getMessage() );
        JDialog shown = error;
        SwingUtilities.invokeAndWait( () -> shown.dispose() );
        // An empty task waits until the events queued up to now, including the rest of the OK
        // handler, have run before the checks.
        SwingUtilities.invokeAndWait( () -> { } );
        // Neither value is stored, even though the second field held a valid 25, and the dialog
        // stays open.
        assertEquals( 3, m_globals.m_morphologicKernalSizeMR );
        assertEquals( 10, m_globals.m_minimumTressholdPercentageMR );
        assertTrue( m_dlg.isVisible() );
    }

    @Test
    void defaultsRestoresDefaultValues() throws Exception
    {
        // Values are set directly in Globals, so Defaults must overwrite both the stored values
        // and the fields shown.
        m_globals.m_morphologicKernalSizeMR = 9;
        m_globals.m_minimumTressholdPercentageMR = 50;
        SwingUtilities.invokeAndWait( () -> button( "Defaults" ).doClick() );
        assertEquals( 3, m_globals.m_morphologicKernalSizeMR );
        assertEquals( 10, m_globals.m_minimumTressholdPercentageMR );
        assertEquals( "3", fields().get( 0 ).getText() );
        assertEquals( "10", fields().get( 1 ).getText() );
    }

    /**
     * Fields are listed in depth-first order of the content pane, and the tests rely on that
     * order.
     */
    private List<JTextField> fields()
    {
        List<JTextField> result = new ArrayList<JTextField>();
        collect( m_dlg.getContentPane(), JTextField.class, result );
        return result;
    }

    private AbstractButton button( String text )
    {
        List<AbstractButton> buttons = new ArrayList<AbstractButton>();
        collect( m_dlg.getContentPane(), AbstractButton.class, buttons );
        // The first button whose text matches exactly wins. A missing one throws
        // NoSuchElementException.
        return buttons.stream().filter( b -> text.equals( b.getText() ) ).findFirst().orElseThrow();
    }

    /**
     * Walks the tree depth-first, pre-order, and searches a matching component's children too, so
     * matches nested inside matches are found.
     */
    private static <T> void collect( Container container, Class<T> type, List<T> result )
    {
        for ( Component c : container.getComponents() )
        {
            if ( type.isInstance( c ) )
            {
                result.add( type.cast( c ) );
            }
            if ( c instanceof Container )
            {
                collect( (Container)c, type, result );
            }
        }
    }
}
