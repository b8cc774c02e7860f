/*
 * Tests I18n against its global locale: missing keys fall back to English and then to the key
 * itself, and messages keep their key and arguments so they render in the locale current when
 * text() is called.
 */
package mbsq.spectrim.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class I18nTest {
    /**
     * The locale is static state shared by every test, so each test ends back in English.
     */
    @AfterEach
    void english() {
        I18n.setLocale(Locale.ENGLISH);
    }

    @Test
    void absentKeysFallBackToEnglishThenToTheKey() {
        I18n.setLocale(Locale.forLanguageTag("hi"));
        assertFalse(I18n.hasText("no.such.key"));
        assertEquals("no.such.key", I18n.text("no.such.key"));
        // ui.value has no Hindi entry.
        assertEquals("x", I18n.text("ui.value", "x"));
        // literal returns its text unchanged when no entry exists, and the translation when one
        // does.
        assertEquals("Free text", I18n.literal("Free text"));
        assertEquals("फ़ाइल चुनें", I18n.literal("Set file"));
    }

    @Test
    void argumentsAndMessagesRenderInTheLocaleOfTheirRendering() {
        assertEquals("Label 1 with probability 93%", I18n.text("rf.prediction", "1", "93"));
        I18n.Message message = I18n.message("rf.error", I18n.message("rf.trainFailed"), "boom");
        assertEquals("Training failed: boom", message.text());
        I18n.setLocale(Locale.forLanguageTag("hi"));
        assertEquals("प्रशिक्षण विफल रहा: boom", message.text());
    }
}
