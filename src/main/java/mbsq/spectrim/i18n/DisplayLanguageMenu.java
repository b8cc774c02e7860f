/*
 * Builds a menu with one radio item per language that has a messages bundle, plus English.
 * Selecting an item stores its language tag in the user preferences and passes the locale to
 * I18n.setLocale. applySavedLanguage restores a stored tag, if its bundle still exists.
 */
package mbsq.spectrim.i18n;

import java.util.Locale;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Lists the languages that have a bundle. Choosing one sets the display language, which
 * relocalizes the open windows, and saves the choice in the user preferences.
 */
public class DisplayLanguageMenu extends JMenu {
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(DisplayLanguageMenu.class);
    private static final String LANGUAGE_KEY = "displayLanguage";

    public DisplayLanguageMenu(JFrame frame) {
        SwingFormI18n.bindText(this, "ui.language");
        SwingFormI18n.installAutomaticLocalization();
        ButtonGroup group = new ButtonGroup();
        for (String language : availableLanguages()) {
            Locale locale = Locale.forLanguageTag(language);
            // Each item is labelled in its own language and starts selected when it matches the
            // current locale's language.
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(locale.getDisplayLanguage(locale),
                    language.equals(I18n.getLocale().getLanguage()));
            item.addActionListener(event -> {
                PREFERENCES.put(LANGUAGE_KEY, language);
                I18n.setLocale(locale);
            });
            group.add(item);
            add(item);
        }
    }

    public static void applySavedLanguage() {
        String language = PREFERENCES.get(LANGUAGE_KEY, null);
        // A stored tag whose bundle is gone is ignored, so the current locale stays.
        if (language != null && availableLanguages().contains(language)) {
            I18n.setLocale(Locale.forLanguageTag(language));
        }
    }

    private static TreeSet<String> availableLanguages() {
        // The TreeSet sorts the tags and merges duplicates, since many locales share a language,
        // e.g. en_US and en_GB both give "en".
        TreeSet<String> languages = new TreeSet<>();
        // The base bundle is English.
        languages.add(Locale.ENGLISH.getLanguage());
        for (Locale locale : Locale.getAvailableLocales()) {
            String language = locale.getLanguage();
            // The root locale has an empty language and is skipped.
            if (!language.isEmpty()
                    && I18n.class.getResource("messages_" + language + ".properties") != null) {
                languages.add(language);
            }
        }
        return languages;
    }
}
