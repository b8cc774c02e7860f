package mbsq.spectrim.i18n;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The display language: texts are looked up by key in the properties bundles
 * mbsq/spectrim/i18n/messages*.properties and formatted with MessageFormat. A key missing in the
 * current language falls back to the English bundle, and a key missing there to the key itself.
 */
public final class I18n {
    private static final String BUNDLE = "mbsq.spectrim.i18n.messages";
    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
    private static final List<Runnable> LOCALE_CHANGE_LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile Locale locale = Locale.ENGLISH;

    /**
     * A text that is rendered in the current locale each time text() is called; Message arguments
     * are rendered then too.
     */
    public static final class Message {
        private final String key;
        private final Object[] arguments;

        private Message(String key, Object[] arguments) {
            this.key = key;
            this.arguments = arguments;
        }

        public String text() {
            Object[] rendered = arguments.clone();
            for (int i = 0; i < rendered.length; i++) {
                if (rendered[i] instanceof Message message) {
                    rendered[i] = message.text();
                }
            }
            String pattern = pattern(key);
            return pattern == null ? key : new MessageFormat(pattern, locale).format(rendered);
        }

        @Override
        public String toString() {
            return text();
        }
    }

    private I18n() {
    }

    public static String text(String key, Object... arguments) {
        return message(key, arguments).text();
    }

    public static Message message(String key, Object... arguments) {
        return new Message(key, arguments == null ? new Object[0] : arguments);
    }

    public static boolean hasText(String key) {
        return pattern(key) != null;
    }

    /**
     * The translation of an English text under the key "literal." + the text normalized as
     * SwingFormI18n's literal pass does, or the English text itself.
     */
    public static String literal(String english) {
        String key = "literal." + english.replaceAll("(?i)<[^>]+>", " ").trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", ".")
                .replaceAll("^\\.+|\\.+$", "");
        return hasText(key) ? text(key) : english;
    }

    public static Locale getLocale() {
        return locale;
    }

    public static void setLocale(Locale newLocale) {
        locale = newLocale;
        for (Runnable listener : LOCALE_CHANGE_LISTENERS) {
            listener.run();
        }
    }

    public static void addLocaleChangeListener(Runnable listener) {
        LOCALE_CHANGE_LISTENERS.add(listener);
    }

    public static void removeLocaleChangeListener(Runnable listener) {
        LOCALE_CHANGE_LISTENERS.remove(listener);
    }

    private static String pattern(String key) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale, CONTROL);
            return bundle.containsKey(key) ? bundle.getString(key) : null;
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
