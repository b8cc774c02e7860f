package mbsq.quarito.lib;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own and then finished() on the event dispatch thread.
 */
public abstract class SwingWorker {

    /**
     * The work done off the event dispatch thread.
     */
    public abstract Object construct();

    /**
     * Called on the event dispatch thread after construct() has returned.
     */
    public void finished() {
    }

    public void start() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                construct();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        finished();
                    }
                });
            }
        }, getClass().getName());
        thread.start();
    }
}
