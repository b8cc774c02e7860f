/*
 * Translates Swing windows and components in place from message keys, and brings back their
 * first-seen text when the locale is English. Explicit bindings stored as client properties take
 * precedence. Otherwise localize reads a form's fields by reflection and looks up keys built from
 * the form prefix and the field name. It then walks the component tree translating literal text
 * through normalized literal.* keys, mirrors text components for right-to-left locales and swaps
 * fonts for Hindi. First-seen text, orientation, fonts, tab titles and headers are kept in weak
 * maps, so repeated passes start from the same source values. installAutomaticLocalization hooks
 * window-open, component-added and locale-change events so these passes run without explicit
 * calls.
 */
package mbsq.spectrim.i18n;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

/**
 * Applies localization properties to form components.
 */
public final class SwingFormI18n {
    /**
     * Client property: Boolean.TRUE makes the field pass skip this component, and makes the
     * literal pass skip the component together with its whole subtree.
     */
    public static final String SKIP_LOCALIZATION_PROPERTY = "spectrim.i18n.skipLocalization";
    /**
     * Client property: Boolean.TRUE pins this one component to left-to-right even under a
     * right-to-left locale. Its children are still decided on their own.
     */
    public static final String FORCE_LEFT_TO_RIGHT_PROPERTY = "spectrim.i18n.forceLeftToRight";

    /**
     * Text, tooltip and border title as first seen per component or window. Each record is written
     * once by original() and never changed, so switching back to English restores these values.
     * Weak keys let entries disappear with their components, and access is synchronized because
     * WeakHashMap is not thread-safe.
     */
    private static final Map<Object, OriginalText> ORIGINAL_TEXT = new WeakHashMap<>();
    /**
     * Orientations and fonts as found on the first visit. Each locale change derives from these
     * rather than from values an earlier pass set, so leaving Hindi or a right-to-left locale gets
     * them back.
     */
    private static final Map<Component, ComponentOrientation> ORIGINAL_ORIENTATIONS = new WeakHashMap<>();
    private static final Map<Component, Font> ORIGINAL_FONTS = new WeakHashMap<>();
    private static final Map<TitledBorder, Font> ORIGINAL_BORDER_FONTS = new WeakHashMap<>();
    /**
     * Loaded once during class initialization. It is null when the bundled resource is absent or
     * unreadable, and localeFont then falls back to installed families.
     */
    private static final Font DEVANAGARI_FONT = loadDevanagariFont();
    /**
     * Titles and header values indexed by position. The lists only grow, appending entries as new
     * tabs or columns are first seen.
     */
    private static final Map<JTabbedPane, List<String>> ORIGINAL_TAB_TITLES = new WeakHashMap<>();
    private static final Map<JTable, List<Object>> ORIGINAL_TABLE_HEADERS = new WeakHashMap<>();
    /**
     * Read and written only under the class lock of installAutomaticLocalization, so the listeners
     * are added at most once.
     */
    private static boolean automaticLocalizationInstalled;
    /**
     * Client-property keys holding an I18n.Message. Title bindings sit on a window's root pane,
     * because AWT windows have no client properties, or directly on a file chooser.
     */
    private static final String TEXT_BINDING = "spectrim.i18n.text";
    private static final String TOOLTIP_BINDING = "spectrim.i18n.tooltip";
    private static final String BORDER_BINDING = "spectrim.i18n.border";
    private static final String TITLE_BINDING = "spectrim.i18n.title";

    /**
     * Builds the message from the key and arguments and delegates. It returns the component so the
     * call can be used inline during construction.
     */
    public static <T extends JComponent> T bindText(T component, String key, Object... arguments) {
        return bindText(component, I18n.message(key, arguments));
    }

    public static <T extends JComponent> T bindText(T component, I18n.Message message) {
        // Stored before applying, so hasBinding, apply and applyLiteral find the binding later and
        // re-render it on each locale change.
        component.putClientProperty(TEXT_BINDING, message);
        applyBoundText(component);
        return component;
    }

    public static void bindTooltip(JComponent component, String key, Object... arguments) {
        component.putClientProperty(TOOLTIP_BINDING, I18n.message(key, arguments));
        applyBoundTooltip(component);
    }

    public static void bindBorder(JComponent component, String key) {
        component.putClientProperty(BORDER_BINDING, I18n.message(key));
        applyBoundBorder(component);
    }

    /**
     * The window must be a RootPaneContainer, or the cast throws ClassCastException.
     */
    public static void bindTitle(Window window, String key) {
        ((RootPaneContainer) window).getRootPane().putClientProperty(TITLE_BINDING, I18n.message(key));
        applyBoundTitle(window);
    }

    public static void bindChooser(JFileChooser chooser, String titleKey, String filterKey, String... extensions) {
        bindChooserTitle(chooser, titleKey);
        // The delegate does only the extension matching. Its description is fixed at bind time, so
        // the wrapper reads the description separately.
        FileNameExtensionFilter delegate = new FileNameExtensionFilter(I18n.text(filterKey), extensions);
        chooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return delegate.accept(file);
            }

            @Override
            public String getDescription() {
                // Resolved on every call, so the filter label follows locale changes without
                // rebinding.
                return I18n.text(filterKey);
            }
        });
    }

    public static void bindChooserTitle(JFileChooser chooser, String key) {
        chooser.putClientProperty(TITLE_BINDING, I18n.message(key));
        applyChooserTitle(chooser);
    }

    private static void applyChooserTitle(JFileChooser chooser) {
        if (chooser.getClientProperty(TITLE_BINDING) instanceof I18n.Message message) {
            chooser.setDialogTitle(message.text());
            // When the chooser already sits inside a dialog, that dialog's title is set directly
            // as well.
            if (SwingUtilities.getWindowAncestor(chooser) instanceof Dialog dialog) {
                dialog.setTitle(message.text());
            }
        }
    }

    public static void bindOptions(JComboBox<?> combo, String... keys) {
        // Keys pair with items by index, so the counts must match.
        if (combo.getItemCount() != keys.length) {
            throw new IllegalArgumentException("Option/key count mismatch");
        }
        // Items are matched by equals, so equal items end up sharing the last key given for them.
        Map<Object, String> options = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            options.put(combo.getItemAt(i), keys[i]);
        }
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                // The renderer marks itself skipped, so the literal and field passes never rewrite
                // this text. Text is looked up on every render, so a repaint after a locale change
                // shows the new language. Items without a key keep the default rendering.
                putClientProperty(SKIP_LOCALIZATION_PROPERTY, true);
                String key = options.get(value);
                if (key != null) {
                    setText(I18n.text(key));
                }
                return this;
            }
        });
    }

    /**
     * Returns true when a text binding exists, which tells applyLiteral not to translate the
     * component's literal text as well.
     */
    private static boolean applyBoundText(JComponent component) {
        if (component.getClientProperty(TEXT_BINDING) instanceof I18n.Message message) {
            String text = message.text();
            if (component instanceof AbstractButton button) {
                button.setText(text);
            } else if (component instanceof JLabel label) {
                label.setText(text);
                // The label's target gets the same accessible name, so it is announced by its
                // label text.
                if (label.getLabelFor() != null) {
                    label.getLabelFor().getAccessibleContext().setAccessibleName(text);
                }
            } else if (component instanceof JTextComponent field && !text.equals(field.getText())) {
                field.setText(text);
            }
            if (component instanceof AbstractButton || component instanceof JLabel) {
                component.getAccessibleContext().setAccessibleName(text);
            }
            return true;
        }
        return false;
    }

    private static boolean applyBoundTooltip(JComponent component) {
        if (component.getClientProperty(TOOLTIP_BINDING) instanceof I18n.Message message) {
            component.setToolTipText(message.text());
            // Icon-only buttons have no text, so the tooltip becomes their accessible name.
            if (component instanceof AbstractButton button
                    && (button.getText() == null || button.getText().isBlank())) {
                component.getAccessibleContext().setAccessibleName(message.text());
            }
            return true;
        }
        return false;
    }

    private static boolean applyBoundBorder(JComponent component) {
        if (component.getClientProperty(BORDER_BINDING) instanceof I18n.Message message) {
            TitledBorder border = findTitledBorder(component.getBorder());
            if (border != null) {
                border.setTitle(message.text());
            }
            // Returns true even when no titled border is found, which still stops the literal pass
            // from translating the border.
            return true;
        }
        return false;
    }

    private static boolean applyBoundTitle(Window window) {
        if (window instanceof RootPaneContainer root
                && root.getRootPane().getClientProperty(TITLE_BINDING) instanceof I18n.Message message) {
            if (window instanceof JFrame frame) {
                frame.setTitle(message.text());
            } else if (window instanceof Dialog dialog) {
                dialog.setTitle(message.text());
            }
            return true;
        }
        return false;
    }

    private SwingFormI18n() {
    }

    /**
     * Keys are the prefix plus the field name. For example, prefix form.app.MainFrame and field
     * saveButton give form.app.MainFrame.saveButton.text and .tooltip, and a JFrame's own title
     * uses form.app.MainFrame.title.
     */
    public static void localize(Object form, String keyPrefix) {
        if (form instanceof JFrame frame) {
            applyTitle(frame, keyPrefix + ".title");
        }
        // Walks up the superclass chain so inherited fields count too. Static fields are read as
        // well, and fields that cannot be made accessible are skipped.
        for (Class<?> type = form.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.trySetAccessible()) {
                    try {
                        apply(field.get(form), keyPrefix + "." + field.getName());
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
        }
        // The literal pass runs after the field pass, so a matching literal.* key replaces text
        // set from a field key. invalidate and validate then lay out the tree again, because new
        // text and fonts change preferred sizes.
        if (form instanceof Component component) {
            applyLocaleOrientation(component);
            localizeLiteralComponentTree(component);
            applyLocaleFonts(component);
            component.invalidate();
            if (component instanceof Container container) {
                container.validate();
            }
            component.repaint();
        }
    }

    /**
     * Records each component's orientation on first visit. In a right-to-left locale only labels,
     * buttons and combo boxes are flipped. Every other component gets its recorded orientation
     * back, so containers keep their original layout direction.
     */
    private static void applyLocaleOrientation(Component component) {
        ComponentOrientation originalOrientation;
        synchronized (ORIGINAL_ORIENTATIONS) {
            originalOrientation = ORIGINAL_ORIENTATIONS.computeIfAbsent(component,
                    ignored -> component.getComponentOrientation());
        }
        // getOrientation derives the direction from the locale's language, so a language such as
        // Arabic or Hebrew yields right-to-left.
        boolean rightToLeft = !ComponentOrientation.getOrientation(I18n.getLocale()).isLeftToRight();
        ComponentOrientation orientation = rightToLeft && isTextDirectionComponent(component)
                ? ComponentOrientation.RIGHT_TO_LEFT : originalOrientation;
        if (component instanceof JComponent swingComponent
                && Boolean.TRUE.equals(swingComponent.getClientProperty(FORCE_LEFT_TO_RIGHT_PROPERTY))) {
            orientation = ComponentOrientation.LEFT_TO_RIGHT;
        }
        component.setComponentOrientation(orientation);
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                applyLocaleOrientation(child);
            }
        }
    }

    private static boolean isTextDirectionComponent(Component component) {
        return component instanceof JLabel || component instanceof AbstractButton || component instanceof JComboBox;
    }

    /**
     * The font is recorded on first visit. A null font stores no entry, because computeIfAbsent
     * keeps no null, so it is sampled again on the next pass. Table headers and menu items are not
     * children in the component tree, so they are visited explicitly.
     */
    private static void applyLocaleFonts(Component component) {
        Font originalFont;
        synchronized (ORIGINAL_FONTS) {
            originalFont = ORIGINAL_FONTS.computeIfAbsent(component, ignored -> component.getFont());
        }
        if (originalFont != null) {
            component.setFont(localeFont(originalFont));
        }
        if (component instanceof JComponent swingComponent) {
            applyBorderFont(findTitledBorder(swingComponent.getBorder()));
        }
        if (component instanceof JTable table && table.getTableHeader() != null) {
            applyLocaleFonts(table.getTableHeader());
        }
        if (component instanceof JMenu menu) {
            for (Component menuComponent : menu.getMenuComponents()) {
                applyLocaleFonts(menuComponent);
            }
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                applyLocaleFonts(child);
            }
        }
    }

    private static void applyBorderFont(TitledBorder border) {
        // Borders without an explicit title font are left alone. Otherwise the first-seen title
        // font is the base for each locale.
        if (border == null || border.getTitleFont() == null) {
            return;
        }
        Font originalFont;
        synchronized (ORIGINAL_BORDER_FONTS) {
            originalFont = ORIGINAL_BORDER_FONTS.computeIfAbsent(border, ignored -> border.getTitleFont());
        }
        border.setTitleFont(localeFont(originalFont));
    }

    /**
     * Swaps fonts only for Hindi, and only when the original cannot show the Devanagari sample
     * (canDisplayUpTo returns -1 when every character displays). The bundled font at the original
     * style and size comes first, then the first listed installed family that shows the sample,
     * otherwise the original font is kept.
     */
    private static Font localeFont(Font originalFont) {
        if ("hi".equals(I18n.getLocale().getLanguage())
                && originalFont.canDisplayUpTo("हिन्दी") >= 0) {
            if (DEVANAGARI_FONT != null) {
                return DEVANAGARI_FONT.deriveFont(originalFont.getStyle(), originalFont.getSize2D());
            }
            for (String family : new String[] {"Nirmala UI", "Mangal", "Dialog", "SansSerif"}) {
                // new Font takes an integer size, so deriveFont restores the fractional size.
                Font candidate = new Font(family, originalFont.getStyle(), originalFont.getSize());
                if (candidate.canDisplayUpTo("हिन्दी") < 0) {
                    return candidate.deriveFont(originalFont.getSize2D());
                }
            }
        }
        return originalFont;
    }

    private static Font loadDevanagariFont() {
        // The resource path is relative to this class's package. Registering the font makes its
        // family known to the graphics environment, and any failure yields null rather than
        // breaking class initialization.
        try (InputStream stream = SwingFormI18n.class.getResourceAsStream("fonts/NotoSansDevanagari.ttf")) {
            if (stream == null) {
                return null;
            }
            Font font = Font.createFont(Font.TRUETYPE_FONT, stream);
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
            return font;
        } catch (FontFormatException | IOException | RuntimeException ignored) {
            return null;
        }
    }

    public static synchronized void installAutomaticLocalization() {
        if (automaticLocalizationInstalled) {
            return;
        }
        automaticLocalizationInstalled = true;
        // WINDOW_OPENED localizes a window when it first shows. COMPONENT_ADDED localizes each
        // newly added child, including children added to windows that are already open.
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event instanceof WindowEvent windowEvent && windowEvent.getID() == WindowEvent.WINDOW_OPENED) {
                localizeSpectrimWindow(windowEvent.getWindow());
            } else if (event instanceof ContainerEvent containerEvent
                    && containerEvent.getID() == ContainerEvent.COMPONENT_ADDED) {
                localizeSpectrimComponent(containerEvent.getChild());
            }
        }, AWTEvent.WINDOW_EVENT_MASK | AWTEvent.CONTAINER_EVENT_MASK);
        // Runs the whole pass again over every open window on each locale change.
        I18n.addLocaleChangeListener(SwingFormI18n::localizeOpenWindows);
    }

    public static void localizeOpenWindows() {
        for (Window window : Window.getWindows()) {
            localizeSpectrimWindow(window);
        }
    }

    private static void localizeSpectrimWindow(Window window) {
        // A window containing any binding is localized whatever its package, using the prefix
        // form. followed by the class name.
        if (hasBinding(window)) {
            localize(window, "form." + window.getClass().getName());
        } else {
            localizeSpectrimComponent(window);
        }
    }

    private static boolean hasBinding(Component component) {
        // Depth-first search that stops at the first component carrying any binding. For windows
        // the search reaches the root pane, where title bindings live.
        if (component instanceof JComponent swing
                && (swing.getClientProperty(TEXT_BINDING) != null
                || swing.getClientProperty(TITLE_BINDING) != null
                || swing.getClientProperty(BORDER_BINDING) != null
                || swing.getClientProperty(TOOLTIP_BINDING) != null)) {
            return true;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                if (hasBinding(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void localizeSpectrimComponent(Component component) {
        // Renderer components are added to a CellRendererPane while painting, so those additions
        // are ignored rather than translated on every paint.
        if (SwingUtilities.getAncestorOfClass(CellRendererPane.class, component) != null) {
            return;
        }
        Package componentPackage = component.getClass().getPackage();
        // Only classes under the listed package prefixes are localized automatically, and a class
        // with no package object is skipped.
        if (componentPackage != null && isLocalizedPackage(componentPackage.getName())) {
            localize(component, "form." + component.getClass().getName());
        }
    }

    private static boolean isLocalizedPackage(String packageName) {
        return packageName.startsWith("mbsq.spectrim")
                || packageName.startsWith("mbsq.quarito.tdfdfit")
                || packageName.startsWith("mbsq.quarito.ilv")
                || packageName.startsWith("mbsq.quarito.hlsvd")
                || packageName.startsWith("mbsq.quarito.dicom")
                || packageName.startsWith("mbsq.quarito.clinicalcasehandling")
                || packageName.startsWith("mbsq.quarito.imagegraphicobjects")
                || packageName.startsWith("mbsq.quarito.imageprocessing")
                || packageName.startsWith("mbsq.quarito.patientdatabase")
                || packageName.startsWith("mbsq.quarito.waterremoval")
                || packageName.startsWith("mbsq.quarito.xyplot")
                || packageName.startsWith("mbsq.quarito.lib")
                || packageName.startsWith("mbsq.ui");
    }

    private static void localizeLiteralComponentTree(Component component) {
        // CellRendererPanes and skip-flagged components end the walk, so their whole subtree is
        // left alone.
        if (component instanceof CellRendererPane) {
            return;
        }
        if (component instanceof JComponent swingComponent
                && Boolean.TRUE.equals(swingComponent.getClientProperty(SKIP_LOCALIZATION_PROPERTY))) {
            return;
        }
        applyLiteral(component);
        if (component instanceof JTabbedPane tabs) {
            List<String> originalTitles = originalTabTitles(tabs);
            for (int index = 0; index < tabs.getTabCount(); index++) {
                // Titles are recorded on first sight. A tab beyond the recorded list falls back to
                // its current title.
                String original = index < originalTitles.size() ? originalTitles.get(index) : tabs.getTitleAt(index);
                tabs.setTitleAt(index, literalOrOriginal(original, tabs.getTitleAt(index)));
            }
        }
        if (component instanceof JTable table) {
            List<Object> originalHeaders = originalTableHeaders(table);
            // Only columns with a recorded header are handled, and only String header values are
            // translated. Other header objects stay as they are.
            int columnCount = Math.min(table.getColumnModel().getColumnCount(), originalHeaders.size());
            for (int index = 0; index < columnCount; index++) {
                Object original = originalHeaders.get(index);
                Object current = table.getColumnModel().getColumn(index).getHeaderValue();
                if (original instanceof String originalText) {
                    table.getColumnModel().getColumn(index).setHeaderValue(
                            literalOrOriginal(originalText, current == null ? "" : current.toString()));
                }
            }
            // Repainted so the new header values show at once.
            if (table.getTableHeader() != null) {
                table.getTableHeader().repaint();
            }
        }
        if (component instanceof JMenu menu) {
            for (Component menuComponent : menu.getMenuComponents()) {
                localizeLiteralComponentTree(menuComponent);
            }
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                localizeLiteralComponentTree(child);
            }
        }
    }

    private static void applyLiteral(Component component) {
        if (component instanceof JFileChooser chooser) {
            applyChooserTitle(chooser);
        }
        // A bound component's text comes from its binding instead of a literal lookup. Its tooltip
        // and border still get literal handling unless they are bound themselves.
        boolean bound = component instanceof JComponent swing && applyBoundText(swing);
        if (!bound && component instanceof AbstractButton button) {
            OriginalText original = original(button, button.getText(), button.getToolTipText(), null);
            button.setText(literalOrOriginal(original.text, button.getText()));
        } else if (!bound && component instanceof JLabel label) {
            OriginalText original = original(label, label.getText(), label.getToolTipText(), null);
            label.setText(literalOrOriginal(original.text, label.getText()));
        }
        if (component instanceof JComponent swingComponent) {
            TitledBorder border = findTitledBorder(swingComponent.getBorder());
            String borderTitle = border == null ? null : border.getTitle();
            // Text is passed as null here. For a button or label recorded above, computeIfAbsent
            // returns that existing record unchanged.
            OriginalText original = original(swingComponent, null, swingComponent.getToolTipText(), borderTitle);
            if (!applyBoundTooltip(swingComponent) && swingComponent.getToolTipText() != null) {
                swingComponent.setToolTipText(literalOrOriginal(original.tooltip, swingComponent.getToolTipText()));
            }
            if (!applyBoundBorder(swingComponent) && border != null) {
                border.setTitle(literalOrOriginal(original.borderTitle, border.getTitle()));
                swingComponent.repaint();
            }
        }
        // A window without a bound title translates its current title by literal key. Only JFrame
        // and Dialog carry titles here.
        if (component instanceof Window window && !applyBoundTitle(window)) {
            String title = window instanceof JFrame frame ? frame.getTitle()
                    : window instanceof Dialog dialog ? dialog.getTitle() : null;
            OriginalText original = original(window, title, null, null);
            String localized = literalOrOriginal(original.text, title);
            if (window instanceof JFrame frame) {
                frame.setTitle(localized);
            } else if (window instanceof Dialog dialog) {
                dialog.setTitle(localized);
            }
        }
    }

    private static String literalOrOriginal(String source, String current) {
        // Normalizes the original into a key: HTML tags become spaces, the text is lower-cased,
        // each run of characters other than a-z and 0-9 becomes one dot, and edge dots are
        // dropped. For example, "Open File..." gives literal.open.file. Blank text, text over 120
        // characters, and text with no ASCII letter or digit keep the current value. Without a
        // translation, English returns the source and other languages keep the current text.
        if (source == null || source.isBlank() || source.length() > 120) {
            return current;
        }
        String normalized = source.replaceAll("(?i)<[^>]+>", " ").trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", ".")
                .replaceAll("^\\.+|\\.+$", "");
        if (normalized.isEmpty()) {
            return current;
        }
        String key = "literal." + normalized;
        if (I18n.hasText(key)) {
            return I18n.text(key);
        }
        return Locale.ENGLISH.getLanguage().equals(I18n.getLocale().getLanguage()) ? source : current;
    }

    /**
     * Shares the class lock with original(). Each new tab index gets its title recorded when first
     * seen.
     */
    private static synchronized List<String> originalTabTitles(JTabbedPane tabs) {
        List<String> titles = ORIGINAL_TAB_TITLES.computeIfAbsent(tabs, ignored -> new ArrayList<>(tabs.getTabCount()));
        while (titles.size() < tabs.getTabCount()) {
            titles.add(tabs.getTitleAt(titles.size()));
        }
        return titles;
    }

    /**
     * Same pattern as originalTabTitles, recording each column's header value the first time that
     * index appears.
     */
    private static synchronized List<Object> originalTableHeaders(JTable table) {
        List<Object> headers = ORIGINAL_TABLE_HEADERS.computeIfAbsent(table,
                ignored -> new ArrayList<>(table.getColumnModel().getColumnCount()));
        while (headers.size() < table.getColumnModel().getColumnCount()) {
            headers.add(table.getColumnModel().getColumn(headers.size()).getHeaderValue());
        }
        return headers;
    }

    /**
     * Components carrying a text, tooltip or border binding are left to their bindings, and
     * non-component values are ignored. Buttons and labels take .text and .tooltip keys. Other
     * components take .tooltip and, when they have a titled border, .border.
     */
    private static void apply(Object value, String key) {
        if (value instanceof JComponent bound
                && (bound.getClientProperty(TEXT_BINDING) != null
                || bound.getClientProperty(TOOLTIP_BINDING) != null
                || bound.getClientProperty(BORDER_BINDING) != null)) {
            return;
        }
        if (value instanceof JComponent component
                && Boolean.TRUE.equals(component.getClientProperty(SKIP_LOCALIZATION_PROPERTY))) {
            return;
        }
        if (value instanceof AbstractButton button) {
            OriginalText original = original(button, button.getText(), button.getToolTipText(), null);
            button.setText(localizedOrCurrent(key + ".text", button.getText(), original.text));
            button.setToolTipText(localizedOrCurrent(key + ".tooltip", button.getToolTipText(), original.tooltip));
        } else if (value instanceof JLabel label) {
            OriginalText original = original(label, label.getText(), label.getToolTipText(), null);
            label.setText(localizedOrCurrent(key + ".text", label.getText(), original.text));
            label.setToolTipText(localizedOrCurrent(key + ".tooltip", label.getToolTipText(), original.tooltip));
        } else if (value instanceof JComponent target) {
            TitledBorder border = findTitledBorder(target.getBorder());
            String borderTitle = border == null ? null : border.getTitle();
            OriginalText original = original(target, null, target.getToolTipText(), borderTitle);
            target.setToolTipText(localizedOrCurrent(key + ".tooltip", target.getToolTipText(), original.tooltip));
            if (border != null) {
                border.setTitle(localizedOrCurrent(key + ".border", border.getTitle(), original.borderTitle));
                target.repaint();
            }
        }
    }

    /**
     * Searches a CompoundBorder outside first, then inside, recursively, and returns the first
     * TitledBorder found.
     */
    private static TitledBorder findTitledBorder(Border border) {
        if (border instanceof TitledBorder titledBorder) {
            return titledBorder;
        }
        if (border instanceof CompoundBorder compoundBorder) {
            TitledBorder outside = findTitledBorder(compoundBorder.getOutsideBorder());
            return outside != null ? outside : findTitledBorder(compoundBorder.getInsideBorder());
        }
        return null;
    }

    private static void applyTitle(JFrame frame, String key) {
        // A bound title takes precedence over the keyPrefix.title key.
        if (applyBoundTitle(frame)) {
            return;
        }
        OriginalText original = original(frame, frame.getTitle(), null, null);
        frame.setTitle(localizedOrCurrent(key, frame.getTitle(), original.text));
    }

    /**
     * The first call for an object fixes its record, and the arguments of later calls are ignored.
     * The first pass to see a component therefore decides its originals.
     */
    private static synchronized OriginalText original(Object component, String text, String tooltip, String borderTitle) {
        return ORIGINAL_TEXT.computeIfAbsent(component, ignored -> new OriginalText(text, tooltip, borderTitle));
    }

    /**
     * If the key exists, the translation is returned. Otherwise English restores the recorded
     * original: a label first seen as Save shows Save again after switching back from German. Any
     * other language keeps the current text. A null original, such as a missing tooltip, is
     * returned as null.
     */
    private static String localizedOrCurrent(String key, String current, String original) {
        if (I18n.hasText(key)) {
            return I18n.text(key);
        }
        return Locale.ENGLISH.getLanguage().equals(I18n.getLocale().getLanguage()) ? original : current;
    }

    /**
     * A null field means that value was absent when recorded, or was not recorded for that kind of
     * object.
     */
    private record OriginalText(String text, String tooltip, String borderTitle) {
    }
}
