/*
 * Builds and shows the Atlas help windows. Each Topic maps to a fixed HTML page, which is wrapped
 * in a shared style sheet, a topic navigation bar and a generated contents list, then shown
 * read-only in a modeless dialog. button wires a Help button to show. show finds the owning
 * window, then either raises an open dialog for the same topic or builds one whose pane comes from
 * content and html. Links are routed by the listener that content attaches: '#' anchors scroll
 * within the page, 'atlas-help:' targets call show again for another Topic, and anything else goes
 * to openLink, which hands only HTTPS addresses with a host to the desktop browser. Dialog reuse
 * and owner resolution both depend on window names that begin with 'atlas-help-'.
 */
package mbsq.spectrim.atlas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;

/** Built-in Atlas workflow guide with title-specific content and real web links. */
final class AtlasHelp {
    /**
     * One constant per help page. Declaration order is the order of the navigation bar. name()
     * forms both the dialog's window name and the 'atlas-help:' link target, so renaming a
     * constant breaks links written into the page bodies, such as 'atlas-help:GROUP' on the maps
     * page and 'atlas-help:MAPS' on the group page. Adding a constant needs matching cases in html
     * and navigation, whose switch expressions must cover every constant to compile.
     */
    enum Topic {
        /**
         * PREPARATION is ordinal 0, the only entry the navigation bar writes without a leading
         * separator. The string given to each constant is its page title.
         */
        PREPARATION("Atlas preparation and exports"), ANATOMY("Anatomical registration review"),
        MAPS("Mapped MRSI results"), SPECTRA("Full-spectrum NIfTI-MRS export"),
        GROUP("Group regional Area table"), CREDITS("Project credits and references");
        /**
         * English title, passed through AtlasUiText.text each time it is used for the dialog title
         * and the pane's accessible name. The h1 in each page body is separate literal text, and
         * the navigation label comes from navigation, so changing a title here changes neither of
         * them.
         */
        final String title;
        Topic(String title) { this.title = title; }
    }

    /**
     * No instances: every member is static, and the class only groups the help dialog code.
     */
    private AtlasHelp() {}

    /** Creates a Help button that opens the given topic for its owner window. */
    static JButton button(Component owner, Topic topic) {
        // The literal label and tooltip are both set before AtlasUiText.initialize receives the
        // button, so that call sees the final strings.
        JButton button = new JButton("Help");
        button.setToolTipText("Explain this window, its controls, outputs and scientific resources");
        AtlasUiText.initialize(button);
        // owner is captured once when the button is made. Every click calls show again, which
        // searches the owner window's owned windows by name, so repeated clicks raise the open
        // dialog for this topic instead of stacking duplicates.
        button.addActionListener(event -> show(owner, topic));
        return button;
    }

    /**
     * Opens the page for topic, owned by the window that contains source. A displayable dialog
     * with the same name under that window is reused; otherwise a new modeless dialog is built.
     * Like any Swing construction it belongs on the event thread, and in this class it is reached
     * from action and hyperlink listeners.
     */
    static void show(Component source, Topic topic) {
        // source may itself be a window, as when the Credits button passes its help dialog, or any
        // component inside one. getWindowAncestor returns null for a component not placed in a
        // window. In that case the reuse search is skipped and the dialog is created without an
        // owner.
        Window owner = source instanceof Window w ? w : SwingUtilities.getWindowAncestor(source);
        // Help dialogs opened from other help dialogs belong to the original owner window.
        while (owner instanceof JDialog && owner.getName() != null && owner.getName().startsWith("atlas-help-")) {
            // Example: Credits clicked in the maps dialog passes that dialog, named
            // 'atlas-help-MAPS'. This step replaces it with the window that owns it, so the
            // Credits dialog becomes a sibling that stays open after the maps dialog is closed.
            owner = owner.getOwner();
        }
        // The loop above tests this same prefix. A help dialog named without it would not be
        // climbed past, and any topic opened from it would nest under it.
        String name = "atlas-help-" + topic.name();
        if (owner != null) {
            // Only windows owned directly by owner are searched, so a second application window
            // gets its own copy of each topic.
            for (Window child : owner.getOwnedWindows()) {
                // isDisplayable is false once a dialog has been disposed by Close, Escape or the
                // window's close box. A closed help window is therefore never revived; a fresh one
                // is built below.
                if (name.equals(child.getName()) && child.isDisplayable()) {
                    // setVisible covers a dialog that is hidden but not disposed, and toFront
                    // raises one that is already visible behind other windows. Returning here also
                    // skips rebuilding the HTML.
                    child.setVisible(true);
                    child.toFront();
                    return;
                }
            }
        }
        // MODELESS keeps the owning window usable while help is open. The title nests two
        // AtlasUiText.text calls: the topic title is looked up first, then passed as the argument
        // of the 'Help - {0}' pattern. This constructor accepts a null owner.
        JDialog dialog = new JDialog(owner, AtlasUiText.text("Help - {0}", AtlasUiText.text(topic.title)),
                Dialog.ModalityType.MODELESS);
        // The reuse search and the owner-climbing loop both match on this name, so it has to be
        // set before any later call can find the dialog.
        dialog.setName(name);
        // Disposing on close makes the window non-displayable, which is what the reuse check
        // relies on to skip stale dialogs.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Icons are copied only when there is an owner; an ownerless dialog keeps the default
        // icon.
        if (owner != null) dialog.setIconImages(owner.getIconImages());
        // content receives the original source rather than the dialog, and uses it as the parent
        // of message boxes raised from links. The scroll pane lets a long page exceed the dialog's
        // 760-pixel height.
        dialog.add(new JScrollPane(content(source, topic)), BorderLayout.CENTER);
        // A right-aligned row: the optional Credits button first, then Close.
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // The Credits page gets no button that would only reopen itself.
        if (topic != Topic.CREDITS) {
            JButton credits = new JButton("Project credits and references");
            // The dialog itself is passed as source. Because its name starts with 'atlas-help-',
            // show climbs to the original owner, where an open Credits dialog is raised rather
            // than duplicated.
            credits.addActionListener(event -> show(dialog, Topic.CREDITS));
            actions.add(credits);
        }
        JButton close = new JButton("Close");
        // dispose rather than hide, so the next request builds a new dialog with freshly generated
        // HTML.
        close.addActionListener(event -> dialog.dispose());
        actions.add(close);
        // The footer stacks a one-line note in its NORTH region above the button row in SOUTH.
        JPanel footer = new JPanel(new BorderLayout());
        footer.add(new JLabel("  Help topics work offline. Web links open in your browser on click."),
                BorderLayout.NORTH);
        footer.add(actions, BorderLayout.SOUTH);
        dialog.add(footer, BorderLayout.SOUTH);
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever child holds focus, the
        // editor pane included, and it disposes the dialog the same way Close does.
        dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Initial size in pixels. The minimum set next stops the user from shrinking the dialog
        // below 600 by 400.
        dialog.setSize(880, 760);
        dialog.setMinimumSize(new Dimension(600, 400));
        // Centres on the owner; with a null owner the dialog is centred on the screen.
        dialog.setLocationRelativeTo(owner);
        // Called with the finished dialog, after every child and the footer note are in place and
        // before it is shown.
        AtlasUiText.initialize(dialog);
        // On a modeless dialog setVisible returns at once, so show does not wait for the user to
        // close the window.
        dialog.setVisible(true);
    }

    /**
     * Builds the read-only HTML view for topic and attaches link handling. owner is the parent for
     * the message dialogs raised from links. Anchor links move within this pane, while links to
     * other topics open or raise a separate dialog, never replacing this pane's text.
     */
    static JEditorPane content(Component owner, Topic topic) {
        // The "text/html" content type selects Swing's HTML editor kit, and the text returned by
        // html is parsed at once.
        JEditorPane pane = new JEditorPane("text/html", html(topic));
        // Swing's HTML kit only activates hyperlinks in a pane that is not editable, so this line
        // is what lets the listener below receive clicks.
        pane.setEditable(false);
        // Moves the caret to the start so the enclosing scroll pane opens at the top of the page.
        pane.setCaretPosition(0);
        AtlasUiText.raw(pane);
        // Fixed to left to right, so the page keeps this layout whatever orientation the
        // surrounding component tree uses.
        pane.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        // A per-topic name on the pane, a component rather than a window. It never equals the
        // exact 'atlas-help-' plus topic name that the reuse search compares.
        pane.setName("atlas-help-content-" + topic.name());
        // Assistive technology gets the same localized string as the dialog title.
        pane.getAccessibleContext().setAccessibleName(
                AtlasUiText.text("Help - {0}", AtlasUiText.text(topic.title)));
        // Asks the HTML view to use the component's font and foreground as defaults for styled
        // text that does not set its own.
        pane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        // The look and feel's label font supplies the family and is forced to plain 14 point. If
        // the look and feel defines no Label.font, a plain 14-point sans-serif font is used
        // instead. Either font passes through AtlasUiText.paintFont before it is applied.
        Font base = UIManager.getFont("Label.font");
        pane.setFont(AtlasUiText.paintFont(base == null
                ? new Font(Font.SANS_SERIF, Font.PLAIN, 14)
                : base.deriveFont(Font.PLAIN, 14f)));
        // Routes each activated link by the form of its href, tested in this order: '#anchor',
        // then 'atlas-help:TOPIC', then anything else as an external address.
        pane.addHyperlinkListener(event -> {
            // ENTERED and EXITED events from hovering are ignored; only clicks act.
            if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
            // getDescription returns the href exactly as written. getURL would be null for
            // '#section-2' or 'atlas-help:MAPS', which are not absolute URLs, so the raw text is
            // what makes the routing below possible.
            String target = event.getDescription();
            if (target != null && target.startsWith("#")) {
                // Example: '#section-3' loses its '#' and scrolls to the anchor 'section-3' that
                // indexed inserts before the third h2; '#contents' returns to the contents box.
                // The scroll is queued on the event thread, so it runs after the current click has
                // been handled.
                SwingUtilities.invokeLater(() -> pane.scrollToReference(target.substring(1)));
            } else if (target != null && target.startsWith("atlas-help:")) {
                try {
                    // pane sits inside a help dialog, so show climbs from it to the original
                    // owner. The requested topic opens as a sibling, or is raised if it is already
                    // open.
                    show(pane, Topic.valueOf(target.substring("atlas-help:".length())));
                } catch (IllegalArgumentException exception) {
                    JOptionPane.showMessageDialog(owner,
                            AtlasUiText.text("This help topic is unavailable."),
                            AtlasUiText.text("Help"), JOptionPane.INFORMATION_MESSAGE);
                }
            } else openLink(owner, target);
        });
        return pane;
    }

    /**
     * Opens target in the desktop browser only when it is an absolute HTTPS address with a host.
     * Every other case ends in the catch block, which shows the address for manual copying: a
     * malformed address, another scheme, a missing host, no desktop browse support, or a failure
     * inside browse.
     */
    private static void openLink(Component owner, String target) {
        try {
            // URI.create throws IllegalArgumentException for text that is not a valid URI, and
            // that also lands in the catch block below.
            URI uri = URI.create(target);
            // The scheme test ignores case. An address whose scheme is http fails on the scheme,
            // and an opaque form such as 'https:foo' has no host, so both end in the copy dialog.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                throw new IllegalArgumentException("Only HTTPS documentation links are supported");
            }
            // Both checks are needed. getDesktop throws on platforms where isDesktopSupported is
            // false, and BROWSE can be unavailable even when the desktop API exists.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new UnsupportedOperationException("No browser is available");
            }
            // browse can throw IOException when no default browser can be launched; the catch
            // below covers that too.
            Desktop.getDesktop().browse(uri);
        } catch (Exception exception) {
            // A read-only field, 45 columns wide, holding the original text unchanged so the user
            // copies exactly what the page linked to.
            JTextField address = new JTextField(target, 45);
            address.setEditable(false);
            // Preselects the whole address so a single copy command takes all of it.
            address.selectAll();
            AtlasUiText.raw(address);
            // Passing an Object array as the message makes JOptionPane stack the label text above
            // the field.
            JOptionPane.showMessageDialog(owner, new Object[] {
                    AtlasUiText.text("Could not open the browser. Copy this address into your browser:"), address},
                    AtlasUiText.text("Documentation link"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Returns the complete HTML document for topic: a fixed body per topic behind an inline style
     * sheet and the navigation bar, with indexed adding the contents list, section anchors and
     * back links. The bodies are literal English; only the navigation and contents labels go
     * through AtlasUiText.text.
     */
    static String html(Topic topic) {
        // A switch expression over the enum with no default, so a new Topic fails to compile until
        // it has a page here.
        String body = switch (topic) {
        // Preparation page: input selection, geometry verification, measured-slice entry such as
        // '2' or '1-13', output folders, the files each action writes, fitted-map units, progress
        // reporting, region display and a troubleshooting table. Its div with class 'summary'
        // takes the box style defined below. Each h2 becomes a numbered entry in the contents
        // list, and the closing external links go to openLink.
        case PREPARATION -> """
                <h1>Atlas preparation and exports</h1>
                <p>This window connects the examination's anatomical images, MRSI geometry and reconstructed spectra.
                It first checks their physical placement, then exports native data or registers the anatomy to a standard MNI brain.
                T2 is supported; a suitable T1, MP2RAGE UNI or FLAIR stack can also be used.</p>
                <div class='summary'><b>One suitable anatomical stack is sufficient.</b> T1 and T2 are not both required.
                This workflow registers the selected structural stack, then applies that transformation to the MRSI grid and scalar maps.
                The MNI template is the standard anatomical reference; the Harvard-Oxford atlas supplies the region names and colours.</div>
                <h2>Quick start: from a fitted examination to an atlas map</h2>
                <ol><li>Load the intended .sid in the main viewer and select its TDFDFit model. Fit the required voxels and save the results as the matching .tfr.</li>
                <li>Open Atlas preparation. Confirm the examination, anatomical contrast, dummy geometry, SID and optional TFR selections.</li>
                <li>Review the measured-slice selection, press <b>Verify geometry and preview</b>, and inspect the native MRSI grid on the anatomy.</li>
                <li>Keep the default AtlasResults folder or choose a separate study output parent. Press <b>Register and map to MNI152</b>.</li>
                <li>In <b>Anatomical registration</b>, inspect the alignment throughout the acquired brain. The MRSI map alone cannot establish correct registration.</li>
                <li>In <b>Mapped MRSI result</b>, choose a component and Parameter. RMS opens by default; fitted maps are available without first making a map in the main viewer.</li></ol>
                <p>For an RMS-only geometry test, no fitting model or .tfr is required. Export full spectra is a separate action, not a prerequisite for registration.</p>
                <h2>Select and verify the inputs</h2>
                <ul><li><b>Examination directory:</b> the input root containing the anatomical DICOMs, dummy MRSI DICOMs and .sid files.
                The examination mounted in spectrIm is normally scanned automatically. Browse selects another examination; Scan examination refreshes its series list.</li>
                <li><b>Anatomical series and contrast:</b> choose the intended structural stack and its actual contrast. For MP2RAGE, use the combined UNI image.</li>
                <li><b>MRSI geometry DICOM series:</b> the dummy DICOMs define the spatial grid. The geometry convention states whether their positions represent voxel centres or spectrIm's in-plane grid corners.</li>
                <li><b>SID spectra:</b> select the reconstructed complex data. The SID loaded in the main viewer is preferred when it is found in this examination;
                otherwise a unique water SID is suggested. RMS is a signal overview, not a fitted metabolite concentration.</li>
                <li><b>Fitted components from core .tfr:</b> select the existing core-generated fitting-results file for this SID.
                A matching filename beside the SID is preferred automatically. All stored components and five parameters are mapped, including named baseline terms.
                It is not required for the RMS overview.</li>
                <li><b>Measured MRSI slices:</b> one-based stored plane numbers, for example 2 or 1-13. Exclude padding planes that contain zero spectra; retain genuinely measured zero values.</li></ul>
                <p>Press <b>Verify geometry and preview</b>. Browse anatomical slices and inspect the grid position, orientation and extent.
                The report describes dimensions, spacing, geometry convention and field-of-view overlap. Scanner coordinates alone do not correct movement between acquisitions.
                Tick the native alignment review box after inspecting it.</p>
                <h2>Stored planes, measured slices and fitted voxels</h2>
                <table><tr><th>Term</th><th>How to use it</th></tr>
                <tr><td>Stored plane</td><td>A plane present in the SID and dummy-DICOM grid. Its number is one-based in the Measured MRSI slices field.</td></tr>
                <tr><td>Measured slice</td><td>An acquired MRSI slab to include in scalar mapping. Review the suggested selection; a zero-valued spectrum can be a real measurement.</td></tr>
                <tr><td>Padding plane</td><td>A stored plane containing reconstruction padding rather than an acquired slab. Exclude it from the measured selection.</td></tr>
                <tr><td>Fitted voxel</td><td>A voxel with fit results saved in the selected .tfr. Its presence is independent of the current blue/red viewer selection.</td></tr></table>
                <p>For example, if only the middle of three stored planes was measured, enter <code>2</code>.
                For thirteen measured planes, enter <code>1-13</code>; comma-separated entries and ranges can be combined.
                This is not limited to one measured slice or a fixed number of fitted voxels. Never copy a different examination's slice selection without checking it.</p>
                <h2>Choose the output location</h2>
                <p><b>AtlasResults</b> inside the examination is the default. Each export creates its own run subfolder.
                Browse can select a separate parent folder for group-study organization; Use AtlasResults restores the examination default.
                Selecting a study folder does not perform group statistics.</p>
                <ul><li><b>Export native NIfTI:</b> anatomical images, grid/support masks, RMS and optional scalar maps, plus geometry/provenance reports.</li>
                <li><b>Export full spectra:</b> a separate native NIfTI-MRS file containing all complex spectra. Its settings dialog has its own Help button.</li>
                <li><b>Register and map to MNI152:</b> compute the anatomical transformation and apply it to the scalar MRSI maps.
                Review both the anatomical alignment and the mapped results afterwards.</li>
                <li><b>Open atlas results:</b> browse an already completed run without repeating registration. Missing display caches are prepared from existing volumes.</li></ul>
                <h2>Input files and output folders</h2>
                <table><tr><th>File or folder</th><th>Role</th></tr>
                <tr><td>Anatomical and dummy DICOMs</td><td>The structural images and physical MRSI coordinates. Dummy images are spatial references, not metabolite measurements.</td></tr>
                <tr><td>.sid</td><td>Reconstructed complex spectroscopy input. It supplies the RMS overview and the separate full-spectrum NIfTI-MRS export.</td></tr>
                <tr><td>.tfr</td><td>The existing core fit-results store: fitted-model and preprocessed-input signal volumes, followed by per-voxel parameters. Atlas mapping reads its parameters without changing it.</td></tr>
                <tr><td>AtlasResults / native-atlas-...</td><td>A new run folder containing native images, masks and reports. Registration adds fitted scalar maps and a MNI152NLin2009cAsym subfolder.</td></tr>
                <tr><td>AtlasResults / nifti-mrs-...</td><td>A separate full-complex-spectrum export with acquisition metadata and masks.</td></tr></table>
                <p>The output parent is created automatically when needed. A separate group-study parent has the same run layout;
                it organizes individual outputs and does not pool subjects or calculate statistics. Input DICOMs, SID and TFR are left unchanged.</p>
                <h2>Explore the fitted maps</h2>
                <p>Select the full SID and its matching .tfr, verify the geometry, then press <b>Register and map to MNI152</b>.
                In Mapped MRSI result, choose a <b>Map / component</b> such as Line, Line_1, NAA-CH3 or Cho, then select its <b>Parameter</b>:
                Area, Frequency, Phase, Lorentzian width or Gaussian width. Names and model order are retained; duplicate names have distinct component labels.
                RMS remains the opening overview. There is no need to create separate maps in the main viewer.</p>
                <p>Keep the matching spectroscopy acquisition loaded in spectrIm's <b>GlobalModel</b> and the matching TDFDFit model selected.
                New fitted maps use <b>Frequency (ppm)</b> and <b>Lorentzian/Gaussian widths (Hz)</b> from that acquisition.
                Line frequencies are absolute chemical shifts; numeric/parametric pattern frequencies are shifts relative to the model.
                The SID path, sibling .tfr filename, grid and spectral sample count must match; the ordered component names must match the active model for ppm frequency.
                Missing or mismatched settings leave the affected maps in explicitly labelled spectral points, with the reason in the map description and preparation report.</p>
                <p>The core .tfr contains fitted-model and preprocessed-input complex signal volumes followed by voxel fit parameters.
                The atlas reader leaves it unchanged and reads its saved parameters without refitting.
                Save the current fit to .tfr before opening or refreshing this workflow if the stored file is older than the current fit.</p>
                <h2>Follow progress</h2>
                <p>The progress bar identifies the current registration stage out of eight and shows elapsed time.
                Reading fit records, exporting parameter maps, mapping values and preparing previews report actual completed/total item counts.
                An animated bar means the operation has no reliable percentage, especially rigid/affine and nonlinear optimization.
                A signed-correlation score such as 0.3481 is an alignment metric, not 34.81% progress.
                The stage remains visible while metric details appear in the status line and report. Complete and Cancelled are explicit states.
                The elapsed time is not an estimate of time remaining. Cancel task stops an active operation; incomplete results must not be used.</p>
                <h2>Explore anatomical atlas regions</h2>
                <p><b>Display convention</b> starts in Radiological mode (patient right on screen left).
                Neuroscience users can choose Neurological mode (patient right on screen right).
                The setting is linked between both review tabs; it changes the interactive display, not the NIfTI data or MNI coordinates.</p>
                <p>Both review tabs initially show all Harvard-Oxford regions with translucent colours and matching boundaries.
                Hover over a region or contour for its anatomical name. Click it to isolate that label in both tabs; the selection stays fixed while browsing slices or switching metabolites.
                <b>Region transparency</b> is linked between tabs: 0% is opaque, 100% is fully transparent, and the default is 78%.
                It changes the coloured fill only; contours remain independently controlled by Show region boundaries.
                <b>Show all regions</b> restores the default coloured overview, 78% transparency, boundaries and Automatic label layer without moving the crosshair or changing the selected map.
                Each tab's Help explains the label types, coverage and display controls in detail.</p>
                <h2>What to check before comparing subjects</h2>
                <p>Review native grid placement and MNI anatomical alignment separately. Acquired coverage, missing fits, spectral quality,
                tissue fractions and quantification are distinct issues. A region name at a crosshair is a point annotation, not an average over an MRSI voxel or an atlas region.</p>
                <h2>If the result is missing or looks unexpected</h2>
                <table><tr><th>What you see</th><th>What to check next</th></tr>
                <tr><td>Geometry/export buttons disabled</td><td>Select anatomy, dummy geometry and SID, then verify the preview. After changing an input, prepare the geometry again.</td></tr>
                <tr><td>Only RMS in the map selector</td><td>Choose the saved matching .tfr before a new registration run. Opening an older run does not add newly saved fits.</td></tr>
                <tr><td>Frequency or widths still in points</td><td>Load the exact SID and matching fitting model. Verify bandwidth, sample count, scanner frequency and centre ppm as applicable, then start a new run. See MRSI maps help for the conversion rules.</td></tr>
                <tr><td>Blank map on a slice</td><td>Use Centre on map and browse all three planes. Check measured support, fitted voxels, acquired anatomy coverage and the MNI brain mask.</td></tr>
                <tr><td>A task failed or was cancelled</td><td>Read the status/report and the run's registration.log or export.log. Incomplete outputs are not completed analysis results.</td></tr>
                <tr><td>New controls are absent after a source update</td><td>Build the application and restart it. Opening an old result only reloads its existing data and display caches.</td></tr></table>
                <h2>Scientific resources</h2>
                <p><a href="https://nist.mni.mcgill.ca/icbm-152-nonlinear-atlases-2009/">MNI ICBM152 2009 templates</a> &nbsp;
                <a href="https://github.com/templateflow/tpl-MNI152NLin2009cAsym">Exact MNI2009c resources in TemplateFlow</a> &nbsp;
                <a href="https://github.com/ANTsX/ANTsPy">ANTsPy registration software</a></p>
                """;
        // Anatomical review page: the review steps, the shared MNI position across both tabs,
        // radiological versus neurological display, the four comparison modes, coverage and
        // region-label controls, and a table of problems with review actions. It has no
        // 'atlas-help:' link, only external ones handed to openLink.
        case ANATOMY -> """
                <h1>Anatomical registration review</h1>
                <p>These views compare the subject's registered anatomical image with the MNI152NLin2009cAsym template.
                The existing anatomical result is sampled at 2 mm. Browsing changes the display; it does not rerun registration.</p>
                <div class='summary'><b>Purpose of this tab:</b> check where the acquired anatomy aligns with the template.
                A completed calculation, a plausible MRSI overlay or a visible atlas region name does not by itself establish good alignment.</div>
                <h2>A practical alignment review</h2>
                <ol><li>Press <b>Centre on acquired anatomy</b>. Temporarily turn off Colour regions and Show region boundaries if their colours obscure structural detail.</li>
                <li>Use Registered anatomy over MNI and move Anatomy overlay between the template and subject views. Compare ventricles, brain outline and cortical boundaries.</li>
                <li>Switch to checkerboard and template intensity contours. Look for consistent structural correspondence across square boundaries and contours.</li>
                <li>Browse sagittal, coronal and axial positions throughout the acquired stack, including its edges. Use coverage mode to identify where subject data actually exist.</li>
                <li>Only after inspection, tick the anatomical review checkbox at the bottom of the review window. Untick it if further review shows a problem.</li></ol>
                <p>The checkbox writes or removes <code>VISUALLY_REVIEWED</code> and updates registration.json. It records operator review;
                it does not run an automated quality assessment or change the transformation.</p>
                <h2>Navigate the same location in both tabs</h2>
                <p>Each sagittal, coronal and axial view has a slider. Drag in an image to move its two in-plane coordinates; click a visible region to isolate it at that position.
                use the mouse wheel or that view's slider to change its perpendicular slice. Arrow keys on a slider step one grid voxel.</p>
                <p>Both review tabs share one position in <b>MNI RAS millimetres</b>. RAS axes increase towards right, anterior and superior.
                The main coordinate line and crosshairs describe the shared target. The headings identify the actual displayed slice centres.
                Anatomy uses a 2 mm grid and MRSI a 5 mm grid, so their nearest slice centres need not be identical.</p>
                <p><b>Centre on acquired anatomy</b> moves both tabs to a covered anatomical location. Show crosshairs changes their visibility only.
                Switching tabs, comparison modes or metabolite maps retains the target.</p>
                <h2>Radiological or neurological display</h2>
                <p><b>Display convention</b> is linked between both review tabs. <b>Radiological</b> is the default:
                the patient's right appears on screen left in the axial and coronal views. Choose <b>Neurological</b> to show the patient's right on screen right.
                The L/R markers always identify the patient's sides. The sagittal view keeps posterior on the left and anterior on the right.</p>
                <p>The anatomy, MNI template, intensity contours, coverage, region colours, boundaries and crosshairs switch together.
                Hovering, clicking and dragging continue to use the correct physical position. The shared MNI RAS target, region selection,
                map, colour scales and transparency are retained; x remains positive towards the patient's right in either display.
                This is a display choice independent of the NIfTI file format; it does not flip saved volumes, change registration or rerun processing.
                Each new review window starts in Radiological mode. Show all regions retains the chosen display convention.</p>
                <h2>Compare alignment</h2>
                <ul><li><b>Registered anatomy over MNI:</b> warm-coloured subject anatomy over grayscale MNI. Overlay 0% shows the template;
                100% shows anatomy where acquired. Adjust it to compare anatomical boundaries.</li>
                <li><b>MNI contours:</b> cyan/orange template intensity contours on the subject image. These are intensity boundaries, not atlas-region borders.</li>
                <li><b>Checkerboard:</b> alternating 12 mm squares of subject and template. Inspect continuity of ventricles, cortex and brain boundaries across the squares.</li>
                <li><b>Acquired anatomy coverage:</b> green shows the fully covered sampled anatomical lattice. It does not measure registration accuracy.</li></ul>
                <p>Display windows and contour thresholds remain fixed while navigating, which supports comparisons between slices.
                Inspect multiple positions in all three planes, including the edges of the acquired stack.</p>
                <h2>Coverage and region names</h2>
                <p>Hatched areas show the template outside the acquired anatomical coverage. Alignment cannot be checked there.
                The template may extend well beyond a partial T2 scan. An out-of-grid target is identified explicitly; boundary slices are shown without crosshairs.</p>
                <p>The coverage mask describes the sampled anatomical lattice. It does not encode interslice gaps as separate holes,
                estimate tissue fractions, or show spectral quality. A partial anatomical stack cannot constrain registration in brain regions it did not acquire.</p>
                <p>The two region lines show Harvard-Oxford cortical and subcortical/tissue names at the shared physical point,
                using the MNI2009c 2 mm maximum-probability label images at the 25% threshold. Zero means unlabelled at that threshold.
                Labels may be shown where no subject data exist; consult the coverage indicators. A point label does not describe the entire MRSI voxel.</p>
                <p>The boxed <b>Atlas region at linked crosshair</b> section above the images contains the names.
                <b>Colour regions</b> shows all visible regions with distinct translucent colours initially;
                <b>Show region boundaries</b> draws matching outlines. Both settings are linked between tabs.
                <b>Region transparency</b> adjusts the coloured fill immediately in both tabs: 0% opaque, 100% transparent, default 78%.
                Contours keep their visibility independently. This control is separate from the registered-anatomy overlay slider above.
                Turning Colour regions off disables the transparency slider but retains its value for when colours are enabled again.
                <b>Hover over a region or its contour</b> for the anatomical name, atlas and label type without moving the crosshair.
                <b>Click a coloured region or contour</b> to isolate that complete label in both tabs. The selection stays fixed while browsing slices or switching maps.
                <b>Show all regions</b> resets both tabs to the default overview: all labels, 78% transparency, colours and boundaries on, and the Automatic layer.
                It keeps the crosshair and selected metabolite map. Dragging moves the crosshair without selecting a different region.
                Automatic uses cortical labels wherever present and otherwise subcortical/tissue labels; either type can also be selected explicitly.
                Changing the label type restores all regions in that layer. Each label keeps the same colour between tabs and display modes.
                The outline follows the native label grid in physical space, at the nearest atlas plane to each displayed slice centre.
                Some cortical labels cover both hemispheres; the whole label is highlighted. These boundaries differ from template intensity contours.
                These are reference-atlas annotations in MNI space; no new subject segmentation is performed by these display controls.</p>
                <p>Unlabelled/background cells are transparent and cannot be selected. A view reports when the isolated region misses its displayed slice.
                <b>Reload atlas labels</b> retries unavailable labels without rerunning registration. Rebuild and restart spectrIm after source updates to see new controls.</p>
                <p>The review checkbox records that an operator inspected the anatomy. It does not assess spectra, fit quality or concentration calibration.</p>
                <h2>If alignment or region placement looks wrong</h2>
                <table><tr><th>Observation</th><th>Review action</th></tr>
                <tr><td>Patient left/right seems reversed</td><td>Read the L/R markers and Display convention. Radiological and Neurological change the screen orientation together in both tabs; they do not repair an incorrect input geometry.</td></tr>
                <tr><td>Atlas labels look plausible but the subject does not align</td><td>Hide the atlas colours and inspect the registered anatomy itself. Labels belong to the reference atlas even where subject coverage is absent.</td></tr>
                <tr><td>Template extends beyond the subject stack</td><td>Check acquired coverage. Hatched/template-only regions cannot be reviewed as registered subject anatomy.</td></tr>
                <tr><td>MRSI is misplaced although the anatomy aligns</td><td>Revisit native grid verification: dummy coordinates, geometry convention, selected SID, slice selection and motion between scans.</td></tr>
                <tr><td>Subject anatomy is misaligned throughout</td><td>Check the selected structural series and its actual contrast, including MP2RAGE UNI rather than a different reconstruction. Revisit the inputs before making a new run.</td></tr></table>
                <h2>Sources and further reading</h2>
                <p><a href="https://github.com/ANTsX/ANTs">ANTs</a> &nbsp; <a href="https://github.com/ANTsX/ANTsPy">ANTsPy</a> &nbsp;
                <a href="https://github.com/templateflow/tpl-MNI152NLin2009cAsym">TemplateFlow MNI2009c</a> &nbsp;
                <a href="https://fsl.fmrib.ox.ac.uk/fsl/docs/other/datasets.html#harvard-oxford-cortical-and-subcortical-structural-atlases">Harvard-Oxford atlas and references</a></p>
                """;
        // Mapped-results page: choosing component and Parameter, converting saved widths and
        // frequencies to Hz and ppm, count readouts, palettes, region labels and the regional CSV
        // columns. By the width rule it states, SW 2000 Hz and N 1024 give 2000/1024 ≈ 1.953 Hz
        // per point, so a saved width of 4 points reads as 7.8125 Hz. It contains the
        // 'atlas-help:GROUP' link routed by content's listener. It also has one h3 subsection,
        // which indexed leaves out of the contents because only h2 headings are matched.
        case MAPS -> """
                <h1>Mapped MRSI results</h1>
                <p>The anatomical transformation maps the native MRSI scalar results into MNI152NLin2009cAsym space.
                These are cuts through a registered 3D volume, not the original EPSI slice numbers. A thick or tilted native slab may occupy several atlas planes.</p>
                <div class='summary'><b>Read the selected quantity and its units first.</b> RMS is a diagnostic signal magnitude;
                Area is a fitted amplitude; Frequency and widths describe fitted spectral parameters. The coloured anatomical regions have their own categorical colours and do not use the metabolic colour bar.</div>
                <h2>Show a fitted component and switch parameters</h2>
                <ol><li>Select the component in <b>Map / component</b>, then choose Area, Frequency, Phase, Lorentzian width or Gaussian width in <b>Parameter</b>.</li>
                <li>Read the quantity description, units, counts and colour scale. The parameter selection is retained when another component offers that parameter.</li>
                <li>Press <b>Centre on map</b> to find its available data. Browse the linked slices and compare the same MNI location in Anatomical registration.</li></ol>
                <p>The atlas uses all relevant voxels saved in the selected .tfr, rather than only the currently selected voxels in the main viewer.
                The fitted count can be any subset of the recorded grid. Generated baseline terms are listed too; a Line name is retained until the model gives it a more specific name.</p>
                <p>For a numeric/parametric pattern converted to ppm, the selector says <b>Frequency shift</b> to distinguish its relative shift from an absolute line chemical shift.</p>
                <h2>Choose the displayed quantity</h2>
                <ul><li><b>SID RMS (default):</b> root-mean-square magnitude of the stored complex samples:
                sqrt(mean(real squared + imaginary squared)). It is a full-slice diagnostic signal overview in arbitrary units.
                It is not a spectral integral or a fitted Lactate concentration.</li>
                <li><b>Fitted component:</b> use Map / component to choose any stored model component, then choose its Parameter.
                Original names such as Line, Line_1, NAA-CH3 and Cho remain distinct. Repeated names have a model-order suffix to prevent collisions.
                Baseline terms are included under their stored names; these are model terms, not metabolite concentrations.</li></ul>
                <table><tr><th>Parameter</th><th>Meaning and units</th></tr>
                <tr><td>Area</td><td>abs(saved amplitude), matching the main viewer; arbitrary fit amplitude units.</td></tr>
                <tr><td>Frequency</td><td>ppm from the matching GlobalModel acquisition and TDFDFit model: absolute chemical shift for a line, relative model shift for a pattern.</td></tr>
                <tr><td>Phase</td><td>Saved zero-order phase in degrees. Signs and values outside one turn are retained.</td></tr>
                <tr><td>Lorentzian width</td><td>Saved core Lorentzian width parameter converted to Hz using the matching bandwidth and sample count.</td></tr>
                <tr><td>Gaussian width</td><td>Saved core Gaussian width parameter converted to Hz using the same acquisition scale; no extra line-shape normalization.</td></tr></table>
                <h2>How GlobalModel supplies ppm and Hz</h2>
                <table><tr><th>Displayed parameter</th><th>Matching information required</th></tr>
                <tr><td>Both widths in Hz</td><td>Positive spectroscopy bandwidth and the fitted spectral sample count. Scanner resonance frequency and centre ppm are not needed.</td></tr>
                <tr><td>Line frequency in ppm</td><td>Bandwidth, sample count, spectrometer frequency, centre chemical shift, and a matching model identifying a simple line.</td></tr>
                <tr><td>Numeric/parametric pattern shift in ppm</td><td>Bandwidth, sample count, spectrometer frequency, and a matching model identifying a pattern. This is a relative shift; centre ppm is not added.</td></tr>
                <tr><td>Area and phase</td><td>No ppm/Hz acquisition conversion. Area is absolute saved amplitude; phase keeps its saved degree value.</td></tr></table>
                <p>Let N be the fitted spectral sample count, SW the GlobalModel bandwidth in Hz, F the spectrometer frequency in MHz and C the centre chemical shift in ppm.
                The scale is <b>Hz per point = SW / N</b>, not SW / (N - 1).</p>
                <ul><li><b>Width (Hz) = saved width (points) &times; SW / N.</b></li>
                <li><b>Line frequency (ppm) = C - (saved frequency - floor(N / 2)) &times; SW / N / F.</b>
                The half-spectrum term reverses the core writer's line-position offset (integer division for odd N).</li>
                <li><b>Pattern shift (ppm) = -saved offset &times; SW / N / F.</b>
                This numeric/parametric pattern shift is relative to its model; it is not a single resonance position.</li></ul>
                <p>Legacy MRMetaboliteModel frequency maps retain spectral points because their separate frequency-origin convention is not persisted in the .tfr.</p>
                <p>The atlas window snapshots the matching GlobalModel settings at construction and refreshes them from the same loaded SID before registration.
                A different water/metabolite SID, grid, sample count or TFR filename cannot borrow these settings. Line/pattern identity comes from the active model's ordered names, not guessed metabolite names.
                Without required metadata the affected map remains <b>spectral points</b>, with an explanation; other conversions can still succeed independently.
                </p>
                <p>The run's saved-fit-maps.json records the acquisition values, model identity, formulas and each map's units/scale.
                Scalar NIfTI files, colour bars, crosshair values and MNI view caches all use the converted values. <b>The .tfr remains unchanged.</b></p>
                <p>Fixed or linked parameter values are displayed as stored. Availability is not proof that a parameter was independently fitted or that a fit passed quality control.
                Phase is circular; nearest-neighbour mapping preserves the saved angles, and group phase analysis needs circular methods.</p>
                <p>Unfitted voxels remain unavailable. Genuine fitted zeros remain valid and undergo the same conversion; zero core line frequency need not mean zero ppm.
                Signed widths and non-wrapped phase are preserved. Non-finite values are missing independently for each parameter.
                Only voxels fitted and saved in the selected .tfr contribute; this is independent of the current viewer selection.
                </p>
                <p><b>Older completed runs retain all maps and units they already contain.</b> Reopening a completed run does not add newly saved fitting results;
                include the matching .tfr and loaded acquisition/model in a new registration run to obtain all parameters in physical units.
                Existing results in spectral points retain those units; reopening does not relabel or convert their saved values.</p>
                <p>Widths can therefore be available in Hz while frequency remains in points. Read the map description or its tooltip for the specific reason.
                Keep the same acquisition and fitting model loaded when starting the new run. Changing a label or display palette cannot supply missing acquisition metadata.</p>
                <h2>Read the caption, support and voxel counts</h2>
                <table><tr><th>Readout</th><th>Meaning</th></tr>
                <tr><td>Native finite voxels</td><td>Voxels with finite values for this quantity within the selected measured planes, before atlas resampling. Different parameters may have different availability.</td></tr>
                <tr><td>Valid 5 mm atlas samples</td><td>Finite samples after mapping to the common MNI grid and applying measured support, acquired anatomy coverage and the template brain mask.</td></tr>
                <tr><td>Transparent sample</td><td>No value is available after these checks. It is not a measured zero and is not filled by a new spectral fit.</td></tr>
                <tr><td>Crosshair value</td><td>The nearest displayed MRSI-grid value, with its recorded units. It is not an average over the selected atlas region.</td></tr></table>
                <p>Atlas sample count can exceed native voxel count: a thick native voxel occupies several cells of the output grid.
                These counts do not represent additional independent spectra or improved spatial resolution.
                A measured slab may span several axial, coronal or sagittal atlas cuts, especially after rotation and deformation.</p>
                <p>Numeric mapping uses nearest-neighbour values and explicit support handling. This workflow adds no spatial smoothing,
                Jacobian intensity modulation, concentration calibration or tissue-fraction correction. Native point-spread effects remain.</p>
                <h2>Choose a metabolic colour map</h2>
                <p><b>Inferno</b> is the default perceptually uniform palette. <b>Rainbow</b> goes from blue through cyan, green and yellow to red;
                <b>Inverse rainbow</b> reverses that order. NIfTI does not prescribe a display palette. Rainbow can emphasize apparent bands, so use a consistent palette and scale when comparing maps.
                The palette changes only the interactive metabolic image and its colour bar. Numeric values, scale limits, NaNs, region colours and registration stay unchanged.
                The chosen palette remains while switching components and parameters; RMS remains the default when opening a new review.</p>
                <p>The colour bar belongs to the selected map and keeps its scale while you browse. Switching maps retains the linked MNI position.
                <b>Centre on map</b> moves both tabs to that map's available data, which is useful for sparse fitting results.</p>
                <p>The colour limits belong to this parameter map; they are not a shared calibration across components or subjects.
                The high end of a Frequency scale means higher ppm, rather than higher metabolite amplitude; the high end of a width scale means a larger fitted width.
                For a mostly uniform parameter, inspect the numeric values: fixed or linked parameters can legitimately give a constant map.</p>
                <h2>Navigate and interpret the image</h2>
                <p><b>Display convention</b> is linked to the Anatomical registration tab. The default is <b>Radiological</b>:
                patient right on screen left in the axial and coronal views. <b>Neurological</b> shows patient right on screen right.
                Read the L/R markers as patient directions; sagittal remains posterior-left / anterior-right.
                Template, metabolic map, atlas colours/boundaries and crosshairs switch together, including correct hover and click positions.</p>
                <p>Switching convention preserves the shared target, selected map, region, transparency and colour scale.
                MNI RAS coordinates retain their meaning (positive x = patient right). No numeric data, registration transforms or exported coordinates change.
                The setting is per review window, initially Radiological, and is retained when Show all regions resets the region display.
                Saved overview PNGs keep the convention used when they were generated; this selector controls the interactive views.</p>
                <p>Dragging moves the in-plane crosshair coordinates; clicking a visible region isolates it and places the crosshair at that atlas location.
                Sliders, arrow keys and the mouse wheel change slices.
                Anatomical registration and Mapped MRSI result share one MNI RAS target. Crosshairs and the main coordinate line show that target;
                each view heading reports its nearest displayed slice centre.</p>
                <p>The map grid is 5 mm; the anatomical review grid is 2 mm. Values are read at the nearest displayed map voxel.
                Existing mapped scalar values were sampled with nearest-neighbour support handling. The viewer does not create extra spectral information or improve the native resolution.</p>
                <p>Missing, uncovered or excluded samples are transparent over the template. A finite measured numeric zero remains valid map data.
                A cut with no available values says No map data on this slice. An out-of-grid shared target is reported explicitly and has no point value.</p>
                <h2>Which brain region?</h2>
                <p>Harvard-Oxford cortical and subcortical/tissue labels are queried at the <b>same physical target in both tabs</b>,
                using the label atlas's own 2 mm grid. The readout identifies the atlas and its 25% maximum-probability threshold.
                That threshold is not confidence in this subject's registration. Unlabelled/background and outside-atlas locations are distinguished.</p>
                <p>An MRSI voxel can contain parts of several regions. The readout is a point annotation; it is not a voxel overlap calculation,
                a tissue correction or an atlas-region mean. A name can appear even without acquired data at that point.</p>
                <p>Find the names in the boxed <b>Atlas region at linked crosshair</b> section above the views.
                <b>Colour regions</b> and <b>Show region boundaries</b> control translucent label colours and matching outlines independently, in both tabs together.
                <b>Region transparency</b> ranges from 0% opaque to 100% transparent, with 78% as the default, and updates both tabs while dragging.
                It changes only the atlas fill, preserving the map values, colour scale, region selection and crosshair.
                At 100% transparency, visible contours can still be hovered or selected. If contours are also off, fully invisible regions cannot be picked.
                The value is retained while changing slices, maps, label layers or colour visibility; Colour regions off disables its slider.
                All regions are shown initially. Hover over a region or contour to see its anatomical name; hovering does not change the position, map or selection.
                Click to show only that label in both tabs; it keeps its colour and stays selected while navigating or changing metabolites.
                <b>Show all regions</b> restores the default coloured overview in both tabs, with 78% transparency, boundaries on and the Automatic layer, while retaining the location and chosen metabolite.
                The label selector chooses cortex, subcortical/tissue labels or both automatically (cortical first at each cell);
                changing it restores the overview for that layer.
                Edges retain the atlas's 2 mm sampling over the 5 mm map, without changing numeric values or their colour scale.
                Each view intersects the selected label at the nearest atlas plane to its displayed slice centre; some cuts may miss a small region.
                Cortical labels may include both hemispheres. These colours annotate reference-atlas regions and do not belong to the metabolic colour scale.</p>
                <p>If labels are unavailable, press <b>Reload atlas labels</b>. Rebuild and restart after source-code updates; reopening results alone cannot update a running application.</p>
                <h2>For group analysis</h2>
                <p>After making regional exports for several examinations, press <b>Group regional table</b> to combine them.
                Assign subject/examination IDs in its table and select the group output directory. The <a href="atlas-help:GROUP">group-table guide</a>
                explains repeated visits, compatibility checks and the preserved missing-data and coverage fields.</p>
                <p>Press <b>Export regional Area CSV</b> to summarize <b>all fitted components</b> from this completed run.
                The current component, Parameter, crosshair, selected region and display colours do not restrict the export.
                It reads the registered numeric NIfTI Area maps and their validity masks, without repeating registration or fitting.
                A fresh <code>regional-area-...</code> folder inside this MNI result contains <code>atlas-regional-area.csv</code>,
                its method/provenance JSON and an export log. <b>Open CSV folder</b> opens the completed export.</p>
                <table><tr><th>CSV quantity</th><th>Definition</th></tr>
                <tr><td>mean_area</td><td>Arithmetic mean of finite Area values with a valid mask, with equal weight per atlas-grid voxel. Valid zero values are included. Area is the existing absolute fitted amplitude, in the recorded arbitrary fit units; it is not a calibrated concentration.</td></tr>
                <tr><td>valid_atlas_voxel_count</td><td>Number of included voxels on the registered map grid. These are atlas samples, not independent native MRSI spectra.</td></tr>
                <tr><td>region_atlas_voxel_count / coverage_fraction</td><td>Number of map-grid centres assigned to the region before fit masking, and the fraction with valid finite Area data. This is not a spectral quality score.</td></tr>
                <tr><td>anatomical_coverage_percent</td><td>Percentage of the whole template-defined structure represented by valid finite map cells contributing to this region's mean. Uses finer atlas-label cells, including the entire region outside the measured slab in the denominator. Zero for no contributing support; empty only if the named label has no atlas cells.</td></tr>
                <tr><td>anatomical_region_volume_mm3 / included_region_volume_mm3</td><td>Full region volume and included support volume at atlas-label resolution, from label-cell counts and the determinant of the label affine. These describe template anatomy, not the subject's native structure volume.</td></tr>
                <tr><td>result_status</td><td>available (a valid finite value, including zero); no_valid_fitted_values (sampled region, no valid fit); not_sampled_on_map_grid (existing label, no map centre); empty_atlas_region (named label with no cells). Missing means remain empty and are never imputed zero.</td></tr>
                <tr><td>quality_status</td><td>Always good for now, including missing rows. This is an unassessed placeholder for future spectral QC. It does not establish spectral quality or availability. The JSON explicitly records placeholder origin and no quality filtering.</td></tr>
                <tr><td>native_finite_voxels_total</td><td>The whole-component native finite count recorded during registration. It is not a regional native-voxel count.</td></tr></table>
                <p>Labels use nearest categorical sampling at each map-voxel centre. Cortical and subcortical/tissue layers are exported separately;
                they can overlap and must not be pooled as disjoint regions. Every named region has a row for every component.
                No fitted coverage gives count 0 and an empty mean; a tiny region containing no map-grid centre also has an empty coverage fraction.
                Unlabelled/outside-atlas samples are counted separately in the JSON. Baseline model terms are included and explicitly flagged.</p>
                <h3>How anatomical coverage is estimated</h3>
                <p>Each finer atlas-label cell centre is projected into the registered map with the full RAS affines and nearest-cell bounds.
                Its volume is included only when that map cell has a valid finite fit and its centre is assigned to the same region used for the mean.
                Cells assigned to a neighbouring region do not earn coverage here. This conservative boundary rule keeps the volume tied to the actual regional summary.</p>
                <p>For example, 2,000 mm3 included out of a 10,000 mm3 atlas structure gives 20% coverage. Coverage is component-specific.
                The estimate uses the label-grid resolution (normally 2 mm), with no exact subvoxel overlap calculation; small regions can be missed by a coarse map grid.
                The existing <code>coverage_fraction</code> uses map-grid counts and can differ from the anatomical percentage.
                <code>covered_volume_mm3</code> is the older coarse map-cell footprint and can cross structure boundaries.
                Neither volume measure reweights the mean or counts independent spectra. No spectral QC exclusions are applied.</p>
                <div class='summary'><b>Atlas-space averaging is not independent-spectrum averaging.</b>
                The existing mapping assigns the nearest valid native MRSI value to an atlas voxel; it does not mix neighbouring spectra.
                One native voxel can supply several atlas samples and therefore contribute repeatedly to a regional mean.
                This export does not add interpolation, partial-volume weighting, tissue correction, spectral QC or statistical inference.
                Older completed runs retain their original mapped values; their recorded interpolation method is copied to the JSON.</div>
                <p>The JSON records grid geometry, source-map and atlas checksums, threshold, definitions and visual-review state.
                An unreviewed run can be exported but remains explicitly marked unreviewed. Keep the JSON with its CSV.
                CSV headings and decimal points are stable across interface languages; UTF-8 preserves component and atlas names.
                Combine subjects using run identity, compatible model/component identity, atlas layer and region ID, rather than names alone.</p>
                <p>Use numeric NIfTI outputs and their support/finite-value masks, together with reviewed anatomical alignment and appropriate spectral quality control.
                This window does not calculate group statistics. Full complex spectra are exported separately as native NIfTI-MRS.</p>
                <table><tr><th>Output</th><th>Use</th></tr>
                <tr><td>fit_*_space-MNI152NLin2009cAsym.nii.gz</td><td>The numeric map for one component and parameter on the common atlas grid.</td></tr>
                <tr><td>fit_*_valid.nii.gz and coverage masks</td><td>Distinguish available data from missing fits, padding and uncovered brain. Do not replace missing values with zero.</td></tr>
                <tr><td>saved-fit-maps.json / registration.json</td><td>Component names, parameter units, conversion settings and formulas, mapping provenance, and review state.</td></tr>
                <tr><td>PNG previews / .f32.gz view caches</td><td>Visual review and interactive browsing. Use the NIfTI files for numeric analysis.</td></tr></table>
                <p>For comparison across subjects, keep component identity, quantification scale, units, frequency reference and quality criteria consistent.
                Absolute line ppm and a pattern's relative ppm shift are different quantities. Phase requires circular treatment.
                Atlas region colours and point labels are display annotations. The CSV supplies regional summaries; group statistical modelling remains a separate step.</p>
                <h2>Common questions</h2>
                <table><tr><th>Question</th><th>Explanation or next step</th></tr>
                <tr><td>Why is only RMS available?</td><td>The run may have no saved fitting maps. Select the matching .tfr before a new registration run; reopening a completed run retains its existing maps.</td></tr>
                <tr><td>Why are new fits or new units absent?</td><td>Save the current core fit, load the matching SID/model and start a new run. Existing files are not silently recalibrated on opening.</td></tr>
                <tr><td>Why is the current cut empty?</td><td>It may miss the measured slab or fitted voxels. Use Centre on map, inspect all three sliders and check coverage. The template remains visible where no MRSI value exists.</td></tr>
                <tr><td>Why do hover and crosshair region names differ?</td><td>Hover describes the pointer location without moving the linked crosshair. Drag to move the shared position; clicking a visible label also isolates that region.</td></tr>
                <tr><td>Why is the metabolite colour hard to see?</td><td>Increase Region transparency or turn off Colour regions. The atlas-region fill is independent of the metabolic palette; its contours have their own toggle.</td></tr>
                <tr><td>Does Show all regions reset the analysis?</td><td>It resets region display settings only. It retains the selected component, parameter, linked position, palette and display convention.</td></tr></table>
                <p><a href="https://github.com/templateflow/tpl-MNI152NLin2009cAsym">Atlas-space resources</a> &nbsp;
                <a href="https://fsl.fmrib.ox.ac.uk/fsl/docs/other/datasets.html#harvard-oxford-cortical-and-subcortical-structural-atlases">Harvard-Oxford regions</a> &nbsp;
                <a href="https://github.com/wtclarke/mrs_nifti_standard">NIfTI-MRS specification</a></p>
                <p><a href="https://matplotlib.org/stable/users/explain/colors/colormaps.html">Matplotlib colormap guidance and palette authors</a></p>
                <p><a href="https://nipy.org/nibabel/neuro_radio_conventions.html">NiBabel: radiological and neurological display conventions</a></p>
                """;
        // NIfTI-MRS export page: the export steps, the acquisition settings form and its units,
        // what the export keeps (all stored planes, native geometry, no resampling), the files
        // written and which output suits which goal. It states spectral width as one over the
        // dwell time in seconds, so a 0.5 ms dwell gives 2000 Hz, and that TE and TR are entered
        // in milliseconds but exported in seconds.
        case SPECTRA -> """
                <h1>Full-spectrum NIfTI-MRS export</h1>
                <p>The input remains .sid. This export writes all real and imaginary spectral samples into a separate native NIfTI-MRS file
                with spatial dimensions x, y, z and a complex time dimension. RMS and fitted metabolite maps remain separate ordinary 3D NIfTI images.</p>
                <div class='summary'><b>Spectra and parameter maps are separate outputs.</b> NIfTI-MRS contains the complete complex signal at each native voxel.
                It does not store fitted Area, frequency, phase or widths as its spectral dimension. The core .tfr remains the saved fitting-results source.</div>
                <h2>Export the full complex spectra</h2>
                <ol><li>Verify the native MRSI geometry in Atlas preparation and select the intended SID.</li>
                <li>Choose <b>Export full spectra (NIfTI-MRS)</b>. Check the prefilled spectroscopy values, spatial order and spectral encoding against that SID's acquisition/reconstruction.</li>
                <li>Tick the settings review box and press OK. The exporter writes a new nifti-mrs run under the selected output parent.</li></ol>
                <p>This action reads the selected SID, not the fitted-model or preprocessed-input signal volumes embedded in the .tfr.
                It does not require a TFR or a completed MNI registration.</p>
                <h2>Check the spectroscopy settings</h2>
                <ul><li><b>Spectrometer frequency:</b> the spectroscopy frequency in MHz, not the anatomical scan's frequency.</li>
                <li><b>Spectral width:</b> Hz, equal to 1 divided by dwell time in seconds.</li>
                <li><b>Resonant nucleus:</b> for example 1H, 13C or 31P; it must match the acquisition.</li>
                <li><b>TE / TR:</b> optional spectroscopy echo and repetition times entered in milliseconds. Unknown values may remain blank.</li>
                <li><b>Source centre chemical shift:</b> optional ppm reference from the spectral acquisition or reconstruction.</li>
                <li><b>SID voxel order:</b> choose the spatial storage order used by the SID producer. Legacy spectrIm and Java SLOW use different orders.</li>
                <li><b>SID spectral encoding:</b> select the matching producer's FFT/phase convention. Frequency-domain data are converted to time-domain samples for export.</li></ul>
                <p>Values may be supplied by GlobalModel at atlas-window construction and/or a matching reconstruction.json sidecar.
                The explanation at the top identifies the source. Check that the selected SID actually matches these values; .sid itself has no acquisition header.
                Tick the spectroscopy settings review box before pressing OK.</p>
                <p>GlobalModel stores resonance frequency in Hz; the form displays MHz. TE/TR are displayed in milliseconds and exported in seconds.
                A matching Java SLOW reconstruction sidecar takes precedence over the constructor snapshot where it supplies values.
                Related water and metabolite SIDs can have different centre ppm values, so an unavailable centre reference may correctly remain blank.</p>
                <p><b>Edits here apply only to this full-spectrum export.</b> They do not update GlobalModel, change .sid/.tfr,
                or recalibrate scalar maps. Fitted-map ppm/Hz conversion uses its own matching acquisition/model snapshot when a new registration run starts.</p>
                <h2>What the export preserves</h2>
                <p>All stored planes are retained, including stored padding. The measured-slice selection is recorded as a separate mask.
                The export performs no new spectral fitting and no spatial resampling. Geometry is the verified native MRSI geometry,
                not the MNI grid. Inconsistent slice spacing/thickness or a sheared grid cannot be represented by this exporter.</p>
                <p>The output has a separate nifti-mrs run folder under the chosen output parent, with acquisition metadata and export provenance.
                Use scalar-map exports for fitted amplitudes or other derived per-voxel parameters.</p>
                <h2>Files written by this action</h2>
                <table><tr><th>File</th><th>Contents</th></tr>
                <tr><td>mrsi_spectra.nii.gz</td><td>Native NIfTI-MRS complex64 time-domain signals, with spatial geometry, dwell time and embedded acquisition metadata.</td></tr>
                <tr><td>mrsi_measured_support.nii.gz</td><td>The selected measured planes on the full stored lattice. Padding remains in the spectrum file and is identified by this separate mask.</td></tr>
                <tr><td>mrsi_finite_measured_spectra.nii.gz</td><td>Measured voxels whose exported spectra are finite. A genuinely zero spectrum can still be finite and measured.</td></tr>
                <tr><td>nifti-mrs.json / export-request.json</td><td>Readable acquisition metadata, input convention, measured-plane selection and provenance.</td></tr>
                <tr><td>export.log / COMPLETE</td><td>Execution details and successful processing marker. Cancelled or failed exports are incomplete.</td></tr></table>
                <p>If the SID contains frequency-domain data, the selected encoding determines the conversion to time-domain samples.
                Spatial voxel order and spectral encoding are separate choices: a wrong order can permute spectra even when the image affine is correct.
                The exporter does not infer an unknown producer convention from the filename.</p>
                <h2>Which output should I use?</h2>
                <table><tr><th>Goal</th><th>Output</th></tr>
                <tr><td>Inspect or process complete complex spectra in another MRS tool</td><td>The native NIfTI-MRS spectrum file plus its acquisition metadata and masks.</td></tr>
                <tr><td>Compare fitted amplitudes or other parameters in atlas space</td><td>Per-component scalar NIfTI maps from Register and map to MNI152, with their units and valid-support masks.</td></tr>
                <tr><td>Reload the core saved fit, including its stored signal volumes and parameters</td><td>The original .tfr through spectrIm's existing fitting-results workflow.</td></tr></table>
                <p>The complex spectra are not warped into MNI by this export. Scalar mapping and full-spectrum interchange serve different steps of the workflow.</p>
                <h2>Format authors and resources</h2>
                <p>Thanks to the NIfTI-MRS standard authors and MRSHub community for the format and examples.
                spectrIm's conversion code uses NiBabel and NumPy; the standard is a format reference rather than an additional installed converter.</p>
                <p><a href="https://github.com/wtclarke/mrs_nifti_standard">NIfTI-MRS specification and authors</a> &nbsp;
                <a href="https://github.com/nipy/nibabel">NiBabel</a> &nbsp; <a href="https://github.com/numpy/numpy">NumPy</a></p>
                """;
        // Group-table page: adding regional CSVs, assigning subject and examination identifiers,
        // the compatibility checks run before combining, how values and missing data pass through
        // unchanged, and the output files. Its 'atlas-help:MAPS' link leads back to the maps page,
        // so the two topics reference each other through the listener in content.
        case GROUP -> """
                <h1>Group regional Area table</h1>
                <p>This window combines existing regional CSV/JSON pairs without loading examinations or repeating registration or fitting.
                It creates a long table with one row per subject, examination, component, atlas layer and region.</p>
                <h2>Choose exports and assign identifiers</h2>
                <ol><li>Use <b>Add CSVs</b> to select at least two regional Area exports. Keep each CSV beside its matching JSON file.</li>
                <li>Enter a <b>Subject ID</b> for every row. These IDs are supplied by you; none are inferred from patient records or folder names.</li>
                <li>Review the editable <b>Examination ID</b>. The same subject can appear on several visits, provided each subject/examination pair is unique.
                Identifiers are case-sensitive text; leading zeros are preserved in the CSV. When importing into a spreadsheet, treat these columns as text.</li>
                <li>Select an <b>Output directory</b> for the study and press <b>Combine CSVs</b>. Processing runs in the background and can be cancelled.</li>
                <li>Use <b>Open output folder</b> to inspect the completed table, JSON provenance, input-ID mapping and log.</li></ol>
                <p>The default output parent follows the launching atlas window. Each combination creates a new <code>group-regional-area-...</code> folder;
                existing exports are preserved. Remove selected rows to change the input list. Input subject IDs start empty and must be filled in.</p>
                <h2>What is checked</h2>
                <p>The matching JSON must verify the CSV checksum and schema. All examinations must agree on MNI space, atlas name/threshold and pinned resource manifest,
                map shape and affine, region IDs/names/grid sizes, component identifiers/index/number/names/baseline state and units, regional calculation definitions,
                and recorded registration interpolation. Duplicate CSVs, duplicate registration runs, duplicate subject/examination pairs and incomplete regional row sets are rejected.</p>
                <p>Version-2 exports also check the finer label grid, full region label counts, anatomical volume/percentage consistency,
                result status and the quality policy. All quality statuses are currently <code>good</code> placeholders; no quality assessment or filtering is applied.</p>
                <p>Legacy version-1 exports can still be combined with other version-1 exports, retaining their original columns.
                Mixing versions is rejected: re-export the older completed runs to obtain the new fields, without repeating registration or fitting.
                Anatomical volumes are never guessed from legacy coarse-grid counts.</p>
                <p>Review the diagnostic text after a failure. Correct IDs or select compatible exports, then retry. No completed group CSV is published when validation fails.
                These checks cannot establish that acquisition scaling, fitting-model basis/constraints or biological subject identity are equivalent.
                Those study decisions remain yours. Different source review states are retained, including explicit unreviewed examinations.</p>
                <h2>Values and missing data remain unchanged</h2>
                <p>The output prefixes the original regional columns with <code>subject_id</code> and <code>examination_id</code>.
                Regional means, valid zeros, empty means, coverage counts/fractions/percentages and volumes, explicit missing-result status,
                quality placeholders, native whole-map counts, baseline flags and review states are copied unchanged.
                Cortical and subcortical/tissue rows remain separate and may overlap. Counts are still atlas-grid samples, not independent spectra.</p>
                <p>No subject mean, group mean, imputation, reweighting, exclusion, hypothesis test or statistical model is applied.
                Repeated examinations remain separate; use an appropriate downstream study model. All original CSV cell values are retained, including their numeric precision.</p>
                <p>For new exports, use <code>anatomical_coverage_percent</code> to inspect how much of the full template structure contributed to each component's mean.
                It estimates included support at the finer atlas-label resolution, with conservative assignment at region boundaries.
                A missing result has an empty mean and an explicit reason; an existing structure with no contribution has 0% coverage.
                An empty atlas label has an empty percentage. <code>quality_status=good</code> remains separate from result availability and must not be read as completed spectral QC.
                Future quality labels and filtering will require an explicitly recorded policy; this version excludes no values on quality grounds.</p>
                <h2>Files and provenance</h2>
                <ul><li><code>atlas-group-regional-area.csv</code>: UTF-8 with BOM, comma delimiters and decimal points; a long analysis table.</li>
                <li><code>atlas-group-regional-area.json</code>: subject/examination mapping, source CSV/JSON checksums and embedded regional provenance,
                row counts, unreviewed examinations and the combined CSV checksum.</li>
                <li><code>combine-request.json</code> and <code>combine.log</code>: selected inputs, assigned identifiers and processing diagnostics.</li></ul>
                <p>Keep the combined JSON with its CSV. The worker uses Python's standard library only and does not access the network.
                See the <a href="atlas-help:MAPS">mapped MRSI guide</a> for the original Area averaging and voxel-count definitions.</p>
                """;
        // Credits page, reached from the Credits button in every other topic's dialog:
        // attributions for templates, atlases, standards, the registration engine and runtime
        // libraries, plus a table of pinned Python packages. Its table adds HTML border and
        // cellspacing attributes on top of the shared table style.
        case CREDITS -> """
                <h1>Project credits and references</h1>
                <p>This atlas and spectroscopy workflow relies on work by many researchers, maintainers and contributors. Thank you to the original creators and the communities who maintain these resources. Please acknowledge and cite the original atlas and software work in publications; follow each project's citation guidance.</p>
                <h2>Templates, region atlases and standards</h2>
                <ul>
                <li><a href="https://nist.mni.mcgill.ca/icbm-152-nonlinear-atlases-2009/">MNI ICBM152 2009 templates</a> - Fonov, Evans, Botteron, Almli, McKinstry, Collins and colleagues. <a href="https://doi.org/10.1016/j.neuroimage.2010.07.033">Template paper</a>.</li>
                <li><a href="https://github.com/templateflow/templateflow">TemplateFlow</a> - the NiPreps/TemplateFlow community. <a href="https://doi.org/10.1038/s41592-022-01681-2">Ciric and colleagues, TemplateFlow paper</a>. <a href="https://github.com/templateflow/tpl-MNI152NLin2009cAsym">MNI2009c resources</a>; <a href="https://github.com/templateflow/tpl-MNI152NLin6Asym">Harvard-Oxford name-table source</a>. Only label names are taken from the MNI6 tables; image coordinates use MNI2009c.</li>
                <li><a href="https://fsl.fmrib.ox.ac.uk/fsl/docs/other/datasets.html#harvard-oxford-cortical-and-subcortical-structural-atlases">Harvard-Oxford structural atlases</a> - Harvard Center for Morphometric Analysis and collaborators; the FSL description links the Makris, Frazier, Desikan and Goldstein papers. <a href="https://fsl.fmrib.ox.ac.uk/fsl/docs/license.html">Atlas licence information</a>; <a href="https://creativecommons.org/licenses/by-sa/4.0/">CC BY-SA 4.0</a>.</li>
                <li><a href="https://github.com/wtclarke/mrs_nifti_standard">NIfTI-MRS standard</a> - William Clarke, the standard's coauthors and the MRSHub community. The specification informs this exporter; it is not an additional installed conversion package.</li>
                </ul>
                <h2>Registration engine and Java/runtime foundations</h2>
                <ul>
                <li><a href="https://github.com/ANTsX/ANTs">ANTs</a> and <a href="https://github.com/ANTsX/ANTsPy">ANTsPy</a> - Brian Avants, the ANTsX team and contributors; anatomical registration and transform application. ANTsPy is installed as antspyx. <a href="https://github.com/InsightSoftwareConsortium/ITK">ITK</a> underlies the imaging engine.</li>
                <li><a href="https://github.com/google/gson">Gson</a> - Google and contributors; JSON metadata in Java (existing 2.2.4 library).</li>
                <li><a href="https://github.com/dcm4che/dcm4che">dcm4che</a> - the dcm4che developers and contributors; existing legacy 2.0.29 DICOM reader.</li>
                <li><a href="https://github.com/openjdk/jdk">OpenJDK</a> - OpenJDK contributors; Java and Swing UI. <a href="https://github.com/python/cpython">CPython</a> - Python Software Foundation and contributors; Python runtime.</li>
                </ul>
                <h2>All pinned Python packages, including transitive dependencies</h2>
                <p>The versions below match atlas/requirements-lock.txt. Credits use the installed packages' public metadata and upstream repositories. A transitive dependency is shipped as part of the environment even when spectrIm does not call it directly. Each source link provides the project's authors, licence and citation guidance.</p>
                <table border="1" cellspacing="0"><tr><th>Project / source</th><th>Pinned version</th><th>Creators and maintainers</th></tr>
                <tr><td><a href="https://github.com/antsx/antspy">antspyx</a></td><td>0.6.3</td><td>Brian B. Avants and contributors</td></tr>
                <tr><td><a href="https://github.com/certifi/python-certifi">certifi</a></td><td>2026.7.22</td><td>Kenneth Reitz and contributors</td></tr>
                <tr><td><a href="https://github.com/jawah/charset_normalizer">charset-normalizer</a></td><td>3.5.2</td><td>Ahmed R. TAHRI and contributors</td></tr>
                <tr><td><a href="https://github.com/cloudpipe/cloudpickle">cloudpickle</a></td><td>3.1.2</td><td>The cloudpickle developer team and contributors</td></tr>
                <tr><td><a href="https://github.com/contourpy/contourpy">contourpy</a></td><td>1.3.3</td><td>Ian Thomas and contributors</td></tr>
                <tr><td><a href="https://github.com/matplotlib/cycler">cycler</a></td><td>0.12.1</td><td>Thomas A Caswell and contributors</td></tr>
                <tr><td><a href="https://github.com/fonttools/fonttools">fonttools</a></td><td>4.67.0</td><td>Just van Rossum and contributors</td></tr>
                <tr><td><a href="https://github.com/matthewwardrop/formulaic">formulaic</a></td><td>1.2.2</td><td>Matthew Wardrop and contributors</td></tr>
                <tr><td><a href="https://github.com/kjd/idna">idna</a></td><td>3.20</td><td>Kim Davies and contributors</td></tr>
                <tr><td><a href="https://github.com/matthewwardrop/interface_meta">interface_meta</a></td><td>2.0.1</td><td>Matthew Wardrop and contributors</td></tr>
                <tr><td><a href="https://github.com/joblib/joblib">joblib</a></td><td>1.6.0</td><td>Gael Varoquaux and contributors</td></tr>
                <tr><td><a href="https://github.com/nucleic/kiwi">kiwisolver</a></td><td>1.5.1</td><td>The Nucleic Development Team and contributors</td></tr>
                <tr><td><a href="https://github.com/matplotlib/matplotlib">matplotlib</a></td><td>3.11.2</td><td>John D. Hunter, Michael Droettboom and contributors</td></tr>
                <tr><td><a href="https://github.com/narwhals-dev/narwhals">narwhals</a></td><td>2.27.1</td><td>Marco Gorelli and contributors</td></tr>
                <tr><td><a href="https://github.com/nipy/nibabel">nibabel</a></td><td>5.3.2</td><td>NiBabel developers and contributors</td></tr>
                <tr><td><a href="https://github.com/numpy/numpy">numpy</a></td><td>1.26.4</td><td>Travis E. Oliphant et al. and contributors</td></tr>
                <tr><td><a href="https://github.com/pypa/packaging">packaging</a></td><td>26.3</td><td>Donald Stufft and contributors</td></tr>
                <tr><td><a href="https://github.com/pandas-dev/pandas">pandas</a></td><td>3.0.6</td><td>The Pandas Development Team and contributors</td></tr>
                <tr><td><a href="https://github.com/pydata/patsy">patsy</a></td><td>1.0.3</td><td>Nathaniel J. Smith and contributors</td></tr>
                <tr><td><a href="https://github.com/python-pillow/Pillow">pillow</a></td><td>13.0.0</td><td>Jeffrey &#x27;Alex&#x27; Clark and contributors</td></tr>
                <tr><td><a href="https://github.com/pyparsing/pyparsing">pyparsing</a></td><td>3.3.3</td><td>Paul McGuire and contributors</td></tr>
                <tr><td><a href="https://github.com/dateutil/dateutil">python-dateutil</a></td><td>2.9.0.post0</td><td>Gustavo Niemeyer and contributors</td></tr>
                <tr><td><a href="https://github.com/yaml/pyyaml">PyYAML</a></td><td>6.0.3</td><td>Kirill Simonov and contributors</td></tr>
                <tr><td><a href="https://github.com/psf/requests">requests</a></td><td>2.34.2</td><td>Kenneth Reitz and contributors</td></tr>
                <tr><td><a href="https://github.com/scikit-learn/scikit-learn">scikit-learn</a></td><td>1.9.1</td><td>scikit-learn contributors</td></tr>
                <tr><td><a href="https://github.com/scipy/scipy">scipy</a></td><td>1.15.3</td><td>scipy contributors</td></tr>
                <tr><td><a href="https://github.com/benjaminp/six">six</a></td><td>1.17.0</td><td>Benjamin Peterson and contributors</td></tr>
                <tr><td><a href="https://github.com/statsmodels/statsmodels">statsmodels</a></td><td>0.15.0</td><td>statsmodels contributors</td></tr>
                <tr><td><a href="https://github.com/joblib/threadpoolctl">threadpoolctl</a></td><td>3.7.0</td><td>Thomas Moreau and contributors</td></tr>
                <tr><td><a href="https://github.com/python/typing">typing_extensions</a></td><td>4.16.0</td><td>Guido van Rossum, Jukka Lehtosalo, Łukasz Langa, Michael Lee and contributors</td></tr>
                <tr><td><a href="https://github.com/python/tzdata">tzdata</a></td><td>2026.5</td><td>Python Software Foundation and contributors</td></tr>
                <tr><td><a href="https://github.com/urllib3/urllib3">urllib3</a></td><td>2.8.0</td><td>Andrey Petrov and contributors</td></tr>
                <tr><td><a href="https://github.com/ubernostrum/webcolors">webcolors</a></td><td>25.10.0</td><td>James Bennett and contributors</td></tr>
                <tr><td><a href="https://github.com/GrahamDumpleton/wrapt">wrapt</a></td><td>2.5.1</td><td>Graham Dumpleton and contributors</td></tr>
                </table>
                <p>The registration worker directly uses ANTsPy, NiBabel, NumPy, SciPy and Matplotlib. The spectral exporter directly uses NiBabel and NumPy. Preserve the full upstream licence files supplied in the installed distributions and Java libraries; this acknowledgement page complements those notices.</p>
                <p>The region resource manifest records source URLs and checksums. Its README records atlas attribution and cache changes. Package versions and these credits should be updated together when changing the locked environment.</p>
                """;
        };
        // The style sheet is written inline in the head, and the HTML kit applies only a subset of
        // CSS. Class rules serve the bar from navigation, the contents box and 'back' links from
        // indexed, and the 'summary' boxes in the bodies. The navigation bar comes before the
        // indexed body, so it stays above the contents list on every page.
        return "<html><head><style>"
                + "body{font-family:sans-serif;font-weight:normal;font-size:12pt;margin:18px;color:#17202a;background-color:white}"
                + "h1{font-size:20pt;color:#143a54}h2{font-size:15pt;color:#143a54;margin-top:20px}h3{font-size:13pt;color:#143a54}"
                + "p{margin-top:10px;margin-bottom:10px}li{margin-top:6px;margin-bottom:6px}a{color:#075aa6}"
                + "table{width:100%;border-spacing:2px}td,th{padding:7px;text-align:left;vertical-align:top}"
                + "th{background-color:#e8eef4}td{background-color:#f5f8fa}code{font-family:monospace;font-size:10pt}"
                + ".navigation,.contents,.summary{padding:10px;background-color:#edf4f9;margin-bottom:14px}"
                + ".contents li{margin-top:2px;margin-bottom:2px}.back{font-size:10pt;margin-top:18px}"
                + "</style></head><body>" + navigation(topic) + indexed(body) + "</body></html>";
    }

    /**
     * Builds the top bar linking every topic in declaration order. The current topic appears as
     * bold plain text, and every other topic is an 'atlas-help:NAME' link that the listener in
     * content turns back into a Topic through valueOf.
     */
    private static String navigation(Topic current) {
        // The bar's heading is localized and escaped in the same way as each label below.
        StringBuilder links = new StringBuilder("<div class='navigation'><b>")
                .append(escape(AtlasUiText.text("Help topics:"))).append("</b> ");
        for (Topic topic : Topic.values()) {
            // A separator goes before every entry except ordinal 0, so six topics give five
            // separators.
            if (topic.ordinal() > 0) links.append(" &nbsp; | &nbsp; ");
            // Another exhaustive enum switch: a new Topic needs a short label here as well as a
            // page in html. These labels are shorter than the titles.
            String label = switch (topic) {
            case PREPARATION -> "Preparation"; case ANATOMY -> "Anatomy review"; case MAPS -> "MRSI maps";
            case SPECTRA -> "NIfTI-MRS"; case GROUP -> "Group table"; case CREDITS -> "Credits"; };
            // Labels are escaped after lookup, so a localized label containing '<' or '&' is shown
            // as text rather than read as markup.
            label = escape(AtlasUiText.text(label));
            // Example: on the MAPS page, ANATOMY becomes a link to 'atlas-help:ANATOMY' labelled
            // 'Anatomy review', while MAPS itself is bold and not clickable.
            links.append(topic == current ? "<b>" + label + "</b>"
                    : "<a href='atlas-help:" + topic.name() + "'>" + label + "</a>");
        }
        return links.append("</div>").toString();
    }

    /** Adds a table of contents with anchors and back links for each second-level heading. */
    private static String indexed(String body) {
        // Non-greedy with DOTALL, so each match stops at the nearest closing tag even when a
        // heading spans lines. h1 and h3 headings are never matched.
        Matcher headings = Pattern.compile("<h2>(.*?)</h2>", Pattern.DOTALL).matcher(body);
        // The 'contents' anchor inside the box is the target of every back link that this method
        // adds.
        StringBuilder contents = new StringBuilder("<div class='contents'><a name='contents'></a><b>")
                .append(escape(AtlasUiText.text("On this page"))).append("</b><ul>");
        // Receives the rewritten body piece by piece through appendReplacement and appendTail.
        StringBuilder sections = new StringBuilder();
        // Counts the h2 headings found; after the loop it also tells whether there were any.
        int number = 0;
        // Each appendReplacement copies the text since the previous match into sections, followed
        // by the replacement. After the loop, sections holds the body with every h2 rewritten in
        // place.
        while (headings.find()) {
            number++;
            // Sections are numbered from 1 in page order. These ids match the '#section-N' entries
            // in the list, which the listener in content scrolls to.
            String id = "section-" + number;
            // group(1) is the inner HTML between the h2 tags.
            String heading = headings.group(1);
            // The heading is copied raw, not escaped, because it is already HTML from the page
            // body.
            contents.append("<li><a href='#").append(id).append("'>").append(heading).append("</a></li>");
            // quoteReplacement keeps a '$' or backslash in heading text from being read as a group
            // reference or escape. Every section after the first gets a back link just before its
            // anchor, which closes off the previous section.
            headings.appendReplacement(sections, Matcher.quoteReplacement(
                    (number > 1 ? "<p class='back'><a href='#contents'>"
                    + escape(AtlasUiText.text("Back to contents")) + "</a></p>" : "")
                    + "<a name='" + id + "'></a><h2>" + heading + "</h2>"));
        }
        // Copies the text after the last h2, which the loop alone would drop.
        headings.appendTail(sections);
        // A page without h2 headings gets no contents box and no back links, and its body is
        // returned as given.
        if (number == 0) return body;
        // The first section has no back-link prefix, so its anchor starts exactly at this string.
        // It is always present once number is at least 1, so start is never -1.
        int start = sections.indexOf("<a name='section-1'>");
        // The list goes just before the first h2, after the page's h1, introduction and summary
        // box, so the introduction stays at the top.
        sections.insert(start, contents.append("</ul></div>"));
        // A final back link closes the last section. Example: three h2 headings give a three-entry
        // list, back links before sections 2 and 3, and this one at the end, three back links in
        // total.
        return sections.append("<p class='back'><a href='#contents'>")
                .append(escape(AtlasUiText.text("Back to contents"))).append("</a></p>").toString();
    }

    /**
     * Escapes text for use as HTML element content. '&' must be replaced first; replacing it later
     * would turn the '&' of the new entities into "&amp;lt;" and similar. Example: "A & <B>"
     * becomes "A &amp; &lt;B&gt;". Quotes are left alone, so the result is only for element text,
     * not attribute values.
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
