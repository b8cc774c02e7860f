/*
 * Maps English UI strings to derived translation keys and, when no translation exists, falls back
 * to the English text, formatting any arguments itself. key and text are the core that every other
 * helper uses. set and initialize bind Swing components to keys through the form localizer.
 * options, regionState, meaning, caption and progress translate known fixed phrases while passing
 * embedded paths, numbers and user data through unchanged. raw and paintFont adjust direction and
 * font handling for technical text and custom painting.
 */
package mbsq.spectrim.atlas;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

import mbsq.spectrim.i18n.I18n;
import mbsq.spectrim.i18n.SwingFormI18n;

/** Shared localization helpers for the atlas GUI and its child dialogs. */
final class AtlasUiText {
  private AtlasUiText() { }

  static String key(String english) {
    // Every non-alphanumeric run becomes one dot and edge dots are stripped; e.g. "Stage {0}/{1}:
    // {2}" gives "atlas.stage.0.1.2", so strings that differ only in case or punctuation share a
    // key.
    return "atlas." + english.trim().toLowerCase(Locale.ROOT)
        .replaceAll("[^a-z0-9]+", ".").replaceAll("^\\.+|\\.+$", "");
  }

  static String text(String english, Object... arguments) {
    String key = key(english);
    if (I18n.hasText(key)) return I18n.text(key, arguments);
    // Without arguments the English is returned verbatim, so braces survive; with arguments,
    // doubling single quotes keeps apostrophes literal, since MessageFormat otherwise treats them
    // as quoting.
    return arguments.length == 0 ? english : new MessageFormat(
        english.replace("'", "''"), I18n.getLocale()).format(arguments);
  }

  /** Formats a pattern whose arguments are not Java message-format placeholders. */
  static String format(String english, Object... arguments) {
    // text gets no arguments, so the pattern is not run through MessageFormat; Locale.ROOT keeps
    // the printf output locale-neutral.
    return String.format(Locale.ROOT, text(english), arguments);
  }

  static void set(JLabel label, String english, Object... arguments) {
    // With a translation, the key and arguments are bound; otherwise the already formatted English
    // is bound through the generic ui.value key.
    if (I18n.hasText(key(english))) {
      SwingFormI18n.bindText(label, key(english), arguments);
    } else {
      SwingFormI18n.bindText(label, "ui.value", text(english, arguments));
    }
  }

  /** Marks a component as technical text: not localized and always left-to-right. */
  static void raw(JComponent component) {
    component.putClientProperty("spectrim.i18n.skipLocalization", true);
    component.putClientProperty("spectrim.i18n.forceLeftToRight", true);
  }

  /** Localizes the shared components not generated from form keys. */
  static void initialize(Component root) {
    // bind runs first so keys derived from the current English texts are attached before the form
    // localizer walks the tree.
    bind(root);
    SwingFormI18n.localize(root, "form." + root.getClass().getName());
  }

  private static void bind(Component component) {
    if (component instanceof JComponent swing) {
      String tip = swing.getToolTipText();
      // Tooltips are handled before the skip check, so even components marked raw get a translated
      // tooltip.
      if (tip != null && I18n.hasText(key(tip))) SwingFormI18n.bindTooltip(swing, key(tip));
    }
    if (component instanceof JComponent swing
        && Boolean.TRUE.equals(swing.getClientProperty("spectrim.i18n.skipLocalization"))) return;
    if (component instanceof JLabel label && label.getText() != null
        && I18n.hasText(key(label.getText())))
      SwingFormI18n.bindText(label, key(label.getText()));
    if (component instanceof AbstractButton button && button.getText() != null
        && I18n.hasText(key(button.getText()))) {
      SwingFormI18n.bindText(button, key(button.getText()));
    }
    if (component instanceof JComponent swing
        && swing.getBorder() instanceof TitledBorder titled
        && titled.getTitle() != null && I18n.hasText(key(titled.getTitle())))
      SwingFormI18n.bindBorder(swing, key(titled.getTitle()));
    if (component instanceof Window window) {
      String title = window instanceof Frame frame ? frame.getTitle()
          : window instanceof Dialog dialog ? dialog.getTitle() : null;
      if (title != null && I18n.hasText(key(title)))
        SwingFormI18n.bindTitle(window, key(title));
    }
    if (component instanceof JTabbedPane tabs) {
      for (int i = 0; i < tabs.getTabCount(); ++i)
        tabs.setTitleAt(i, text(tabs.getTitleAt(i)));
    }
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) bind(child);
    }
  }

  /** Localizes enumerated display strings without changing their underlying representation. */
  static void options(JComboBox<?> combo) {
    options(combo, true);
  }

  static void options(JComboBox<?> combo, boolean translate) {
    // Untranslated values are still forced left-to-right.
    if (!translate) combo.putClientProperty("spectrim.i18n.forceLeftToRight", true);
    combo.setRenderer(new DefaultListCellRenderer() {
      @Override public Component getListCellRendererComponent(JList<?> list, Object value,
          int index, boolean selected, boolean focus) {
        super.getListCellRendererComponent(list, value, index, selected, focus);
        // The renderer is marked raw on every call; the text is set after super, replacing the
        // default toString text with the translated one.
        raw(this);
        if (value != null) setText(translate ? text(value.toString()) : value.toString());
        return this;
      }
    });
  }

  /** Localizes fixed region states while preserving supplied details. */
  static String regionState(String name) {
    return switch (name) {
      // Only these exact phrases are translated; "Unavailable: " translates both the prefix and
      // the reason, and any other value, such as a region name, is returned unchanged.
      case "Outside atlas grid", "Unlabelled at this threshold", "Invalid MNI position",
           "No atlas label lookup" -> text(name);
      default -> name.startsWith("Unavailable: ")
          ? text("Unavailable: {0}", text(name.substring("Unavailable: ".length())))
          : name;
    };
  }

  /** For Hindi, returns the font the form localizer would apply; otherwise the original. */
  static Font paintFont(Font original) {
    // A throwaway label is localized so the painted text gets the same font change forms would
    // apply.
    if (!I18n.getLocale().getLanguage().equals("hi")) return original;
    JLabel sample = new JLabel();
    sample.setFont(original);
    SwingFormI18n.localize(sample, "form.atlas.paint");
    return sample.getFont();
  }

  // These helpers localize stable labels while leaving user data, paths and numbers untouched.
  static String caption(String english) {
    // Only captions matching this count pattern are rewritten, with both counts reinserted; e.g.
    // "1200 native finite voxels; 340 valid 5 mm atlas samples; ..." keeps 1200 and 340, and the
    // trailing text is replaced by the fixed phrase.
    Matcher counts = Pattern.compile(
        "(\\d+) native finite voxels; (\\d+) valid 5 mm atlas samples;.*").matcher(english);
    return counts.matches() ? text(
        "{0} native finite voxels; {1} valid 5 mm atlas samples; unavailable or uncovered samples transparent",
        counts.group(1), counts.group(2)) : english;
  }

  static String meaning(AtlasMapReviewPanel.Preview map) {
    // English always gets the map's own meaning; other locales get fixed wording for SID RMS maps
    // and known saved-fit parameters, and the untranslated meaning otherwise.
    if (I18n.getLocale().getLanguage().equals("en")) return map.meaning();
    if (map.kind().equals("sid_rms"))
      return text("RMS magnitude of complex SID samples; arbitrary units");
    if (!map.kind().equals("saved_fit")) return map.meaning();
    // The spectral-points case is checked before the parameter switch, so it applies to every
    // parameter.
    if (map.units().equals("spectral points"))
      return text("Saved {0} in spectral points. Physical-unit conversion is unavailable; see the technical description.",
          map.parameterLabel());
    return switch (map.parameter()) {
      case "area" -> text("Absolute saved spectral-fit amplitude (Area); arbitrary fit amplitude");
      case "frequency" -> map.parameterLabel().contains("shift")
          ? text("Fitted pattern Frequency shift in ppm, relative to its model")
          : text("Fitted line Frequency in ppm, using the matching centre reference");
      case "phase" -> text("Saved Phase in degrees; no wrapping or unwrapping");
      case "lorentzian_width", "gaussian_width" -> text(
          "{0} in Hz, using the matching bandwidth and spectral sample count",
          map.parameterLabel());
      default -> map.meaning();
    };
  }

  /** Translates a progress message while leaving tool-controlled paths and details untouched. */
  static String progress(String line) {
    // An exact translated phrase wins; otherwise the first matching prefix is translated and the
    // rest of the line, such as a path, is inserted unchanged as {0}.
    if (I18n.hasText(key(line))) return text(line);
    for (String[] prefix : new String[][] {
        {"Export complete: ", "Export complete: {0}"},
        {"NIfTI-MRS export complete: ", "NIfTI-MRS export complete: {0}"},
        {"MNI export complete. Review registration: ",
            "MNI export complete. Review registration: {0}"},
        {"Opened atlas results: ", "Opened atlas results: {0}"},
        {"Mapping ", "Mapping {0}"}, {"Mapped ", "Mapped {0}"},
        {"Preparing ", "Preparing {0}"}, {"Prepared ", "Prepared {0}"}}) {
      if (line.startsWith(prefix[0]))
        return text(prefix[1], line.substring(prefix[0].length()));
    }
    return line;
  }
}
