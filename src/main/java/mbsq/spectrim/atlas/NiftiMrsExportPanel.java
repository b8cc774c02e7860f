/*
 * Builds a Swing form for NIfTI-MRS settings, pre-filled from NiftiMrsMetadata.Values, and a
 * dialog loop that reopens until the form yields valid Settings or the user cancels. TE and TR are
 * entered in milliseconds and settings() converts them to seconds. Checking is left to the
 * NiftiMrsExport.Settings constructor and Double.parseDouble; their IllegalArgumentException
 * messages, including NumberFormatException ones, are shown and the same filled-in panel is
 * offered again.
 */
package mbsq.spectrim.atlas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import mbsq.spectrim.i18n.I18n;

final class NiftiMrsExportPanel extends JPanel {
  final JTextField frequency = new JTextField(14);
  final JTextField bandwidth = new JTextField(14);
  final JTextField nucleus = new JTextField("1H", 14);
  final JTextField te = new JTextField(14);
  final JTextField tr = new JTextField(14);
  final JTextField referencePpm = new JTextField(14);
  final JComboBox<NiftiMrsExport.Layout> layout = new JComboBox<>(NiftiMrsExport.Layout.values());
  final JComboBox<NiftiMrsExport.Encoding> encoding = new JComboBox<>(NiftiMrsExport.Encoding.values());
  /**
   * settings() refuses to build anything until this box is ticked.
   */
  final JCheckBox verified =
      new JCheckBox("I have checked these spectroscopy settings against the acquisition/reconstruction");
  /**
   * Passed unchanged as metadataSource, so the request records where the pre-filled values came
   * from.
   */
  private final String source;

  NiftiMrsExportPanel(NiftiMrsMetadata.Values suggested) {
    super(new BorderLayout(8, 8));
    // A null suggestion becomes empty values, leaving every field blank except nucleus, which
    // starts at 1H.
    if (suggested == null) suggested = NiftiMrsMetadata.Values.empty();
    source = suggested.source();
    // The second paragraph depends on source: text starting with GlobalModel means settings came
    // from GlobalModel alone, while text only containing it means reconstruction.json was
    // completed from GlobalModel.
    String explanationText =
        AtlasUiText.text("<html>Full complex spectra are saved separately as native NIfTI-MRS (x, y, z, time).<br>"
            + "All stored planes are retained; the measured-slice selection is supplied as a separate mask.<br>"
            + "RMS and fitted metabolite maps remain ordinary 3D NIfTI. No spectral fitting or spatial resampling.<br><br>")
            + AtlasUiText.text(
                !suggested.available()
                    ? "No acquisition settings are available. Enter the spectroscopy frequency and spectral width; check voxel order and encoding."
                    : source.startsWith("GlobalModel")
                        ? "Acquisition settings loaded from GlobalModel when this atlas window opened. Check them for the selected SID."
                        : source.contains("GlobalModel")
                            ? "Settings loaded from SLOW reconstruction.json; missing values supplied by GlobalModel. Check them before export."
                            : "Settings loaded from the matching SLOW reconstruction.json. Check them before export.");
    JLabel explanation =
        new JLabel(explanationText.replaceFirst("<html>", "<html><div style='width:650px'>") + "</div></html>");
    explanation.putClientProperty("spectrim.i18n.skipLocalization", true);
    add(explanation, BorderLayout.NORTH);
    JPanel fields = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(4, 4, 4, 4);
    c.fill = GridBagConstraints.HORIZONTAL;
    row(fields, c, 0, "Spectrometer frequency (MHz)", frequency);
    row(fields, c, 1, "Spectral width (Hz = 1 / dwell time in seconds)", bandwidth);
    row(fields, c, 2, "Resonant nucleus", nucleus);
    row(fields, c, 3, "Echo time (ms, optional)", te);
    row(fields, c, 4, "Repetition time (ms, optional)", tr);
    row(fields, c, 5, "Source centre chemical shift (ppm, optional)", referencePpm);
    row(fields, c, 6, "SID voxel order", layout);
    row(fields, c, 7, "SID spectral encoding", encoding);
    add(fields, BorderLayout.CENTER);
    JPanel actions = new JPanel(new BorderLayout(8, 0));
    actions.add(verified, BorderLayout.CENTER);
    actions.add(AtlasHelp.button(this, AtlasHelp.Topic.SPECTRA), BorderLayout.EAST);
    add(actions, BorderLayout.SOUTH);
    layout.setToolTipText(
        "Each voxel contains consecutive interleaved little-endian real/imaginary float32 samples. Select which spatial index changes fastest in the file.");
    encoding.setToolTipText(
        "Legacy spectrIm and Java SLOW use different FFT indexing. Select the convention of the SID producer; the exporter converts FD to the NIfTI-MRS time domain.");
    nucleus.setToolTipText("DICOM spelling: 1H, 13C, 31P, 129XE, etc. Must match the spectroscopy acquisition.");
    for (JTextField f : new JTextField[] {frequency, bandwidth, nucleus, te, tr, referencePpm})
      f.putClientProperty("spectrim.i18n.skipLocalization", true);
    // Fields are filled only when values are available; a null nucleus, layout or encoding keeps
    // the default already shown.
    if (suggested.available()) {
      frequency.setText(number(suggested.frequencyMHz()));
      bandwidth.setText(number(suggested.bandwidthHz()));
      if (suggested.nucleus() != null) nucleus.setText(suggested.nucleus());
      // Stored seconds are shown as milliseconds, so 0.5 becomes "500.0"; null gives an empty
      // field.
      te.setText(milliseconds(suggested.echoTimeSeconds()));
      tr.setText(milliseconds(suggested.repetitionTimeSeconds()));
      referencePpm.setText(suggested.referencePpm() == null ? "" : suggested.referencePpm().toString());
      if (suggested.layout() != null) layout.setSelectedItem(suggested.layout());
      if (suggested.encoding() != null) encoding.setSelectedItem(suggested.encoding());
    }
    AtlasUiText.options(layout, false);
    AtlasUiText.options(encoding, false);
    AtlasUiText.initialize(this);
  }

  private static String number(Double value) {
    return value == null ? "" : Double.toString(value);
  }

  private static String milliseconds(Double value) {
    return value == null ? "" : Double.toString(value * 1000.0);
  }

  /**
   * Reuses one constraints object, so gridx, gridy and weightx are reset on each call; the label
   * column gets weight 0 and the field column takes all extra width.
   */
  private static void row(JPanel p, GridBagConstraints c, int y, String name, JComponent field) {
    c.gridy = y;
    c.gridx = 0;
    c.weightx = 0;
    JLabel label = new JLabel(name);
    label.setLabelFor(field);
    p.add(label, c);
    c.gridx = 1;
    c.weightx = 1;
    p.add(field, c);
  }

  /**
   * A blank field yields null, meaning not given; otherwise the parsed number is multiplied by
   * scale, so "30" with 0.001 gives 0.03.
   */
  private static Double optional(JTextField field, double scale) {
    return field.getText().isBlank() ? null : Double.parseDouble(field.getText().trim()) * scale;
  }

  /**
   * Uppercasing lets "13c" pass the nucleus pattern; bad numbers surface as NumberFormatException
   * before Settings is built.
   */
  NiftiMrsExport.Settings settings() {
    if (!verified.isSelected())
      throw new IllegalArgumentException(
          "Check the spectroscopy settings and tick the review box before export.");
    return new NiftiMrsExport.Settings(
        Double.parseDouble(frequency.getText().trim()),
        Double.parseDouble(bandwidth.getText().trim()),
        nucleus.getText().trim().toUpperCase(Locale.ROOT),
        optional(te, 0.001),
        optional(tr, 0.001),
        optional(referencePpm, 1),
        (NiftiMrsExport.Layout) layout.getSelectedItem(),
        (NiftiMrsExport.Encoding) encoding.getSelectedItem(),
        source);
  }

  /**
   * The same panel is reused on every pass, so the user's entries survive an error message.
   */
  static NiftiMrsExport.Settings showSettings(Component owner, NiftiMrsMetadata.Values defaults) {
    NiftiMrsExportPanel panel = new NiftiMrsExportPanel(defaults);
    while (JOptionPane.showOptionDialog(
            owner,
            panel,
            AtlasUiText.text("Export full spectra - NIfTI-MRS"),
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null,
            new Object[] {"OK", I18n.text("ui.cancel")},
            "OK")
        == JOptionPane.OK_OPTION) {
      try {
        return panel.settings();
      } catch (IllegalArgumentException ex) {
        JOptionPane.showMessageDialog(
            owner,
            AtlasUiText.text(ex.getMessage()),
            AtlasUiText.text("Check spectroscopy settings"),
            JOptionPane.ERROR_MESSAGE);
      }
    }
    return null;
  }
}
