package mbsq.spectrim.svsmrsqc;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import mbsq.spectrim.i18n.I18n;
import mbsq.spectrim.i18n.SwingFormI18n;
import mbsq.spectrim.io.dicom.DicomHandler;
import mbsq.spectrim.io.dicom.DicomHeader;
import mbsq.spectrim.io.dicom.DicomHeaderLine;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.util.DateUtils;

/**
 * Collapsible panel that shows acquisition details of the selected spectroscopy signal.
 */
public class SignalInformationPanel extends JPanel
{
   private static final long serialVersionUID = 1L;

   /** Private Siemens CSA series header element (0029,1120). */
   private static final int SIEMENS_CSA_SERIES_HEADER = 0x00291120;

   private final JToggleButton m_disclosureButton;
   private final JPanel m_detailsPanel = new JPanel(new GridBagLayout());

   /** Displays the patient name of the acquired signal. */
   private final JTextField m_patientNameField;

   /** Displays the subject identifier stored with the acquired signal. */
   private final JTextField m_patientIDField;

   /** Displays the study accession number, or localised "not available" when absent. */
   private final JTextField m_accessionNumberField;

   /** Displays the study identifier, or localised "not available" when absent. */
   private final JTextField m_studyIDField;

   /** Displays the acquisition sequence, or localised "not available" when absent. */
   private final JTextField m_sequenceNameField;

   /** Displays the acquisition protocol, or localised "not available" when absent. */
   private final JTextField m_protocolNameField;

   /** Displays echo time in milliseconds, or localised "not available" when absent. */
   private final JTextField m_echoTimeField;

   /** Displays repetition time in milliseconds, or localised "not available" when absent. */
   private final JTextField m_repetitionTimeField;

   /** Displays the number of spectroscopy time samples. */
   private final JTextField m_timeSamplesField;

   /** Displays spectral width in Hertz, or localised "not available" when absent. */
   private final JTextField m_spectralWidthField;

   /** Displays acquisition date as YYYY-MM-DD, or localised "not available" when absent. */
   private final JTextField m_acquisitionDateField;

   /** Displays acquisition time as HH:mm:ss.SSS, or localised "not available" when absent. */
   private final JTextField m_acquisitionTimeField;

   /** Creates an expanded panel showing no dataset. */
   public SignalInformationPanel()
   {
      super(new BorderLayout(0, 4));
      // Selected means expanded, so the panel starts open with the expanded icon.
      m_disclosureButton = SwingFormI18n.bindText(new JToggleButton("", true), "qc.signal.info");
      m_disclosureButton.setHorizontalAlignment(SwingConstants.LEADING);
      m_disclosureButton.setBorderPainted(false);
      m_disclosureButton.setContentAreaFilled(false);
      m_disclosureButton.setIcon(UIManager.getIcon("Tree.collapsedIcon"));
      m_disclosureButton.setSelectedIcon(UIManager.getIcon("Tree.expandedIcon"));
      SwingFormI18n.bindTooltip(m_disclosureButton, "qc.signal.collapse");
      m_disclosureButton.addActionListener(event ->
      {
         boolean expanded = m_disclosureButton.isSelected();
         m_detailsPanel.setVisible(expanded);
         SwingFormI18n.bindTooltip(m_disclosureButton, expanded ? "qc.signal.collapse" : "qc.signal.expand");
         // Hiding the details changes the preferred size, so the parent must lay out again.
         revalidate();
         repaint();
      });
      add(m_disclosureButton, BorderLayout.NORTH);

      m_detailsPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 4, 8));
      m_patientNameField = addField("qc.signal.patientName", 0, 0);
      m_patientIDField = addField("qc.signal.patientID", 0, 1);
      m_accessionNumberField = addField("qc.signal.accession", 1, 0);
      m_studyIDField = addField("qc.signal.studyID", 1, 1);
      m_sequenceNameField = addField("qc.signal.sequence", 2, 0);
      m_protocolNameField = addField("qc.signal.protocol", 2, 1);
      m_echoTimeField = addField("qc.signal.te", 3, 0);
      m_repetitionTimeField = addField("qc.signal.tr", 3, 1);
      m_timeSamplesField = addField("qc.signal.samples", 4, 0);
      m_spectralWidthField = addField("qc.signal.width", 4, 1);
      m_acquisitionDateField = addField("qc.signal.date", 5, 0);
      m_acquisitionTimeField = addField("qc.signal.time", 5, 1);
      add(m_detailsPanel, BorderLayout.CENTER);
      // Fills every field with the localised "not available" text.
      setDataset(null);
   }

   /**
    * Adds a localised, read-only metadata row.
    *
    * @param labelKey translation key for the row caption.
    * @param row zero-based row in the two-column details layout.
    * @param column zero-based column; zero is the left column and one is the right column.
    * @return text field that will receive the selected signal's value.
    */
   private JTextField addField(String labelKey, int row, int column)
   {
      JLabel label = SwingFormI18n.bindText(new JLabel(), labelKey);
      GridBagConstraints constraints = new GridBagConstraints();
      // Each layout column spans two grid cells, label then field. Column 1 puts the label at
      // gridx 2 and the field at gridx 3.
      constraints.gridx = column * 2;
      constraints.gridy = row;
      constraints.anchor = GridBagConstraints.LINE_START;
      // The 18-pixel left inset separates the right column from the left column's field.
      constraints.insets = new Insets(3, column == 0 ? 0 : 18, 3, 8);
      m_detailsPanel.add(label, constraints);

      JTextField field = new JTextField(16);
      field.setEditable(false);
      label.setLabelFor(field);
      // Screen readers get the caption both through setLabelFor and as the field's accessible
      // name.
      field.getAccessibleContext().setAccessibleName(I18n.text(labelKey));
      constraints.gridx++;
      constraints.weightx = 1.0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.insets = new Insets(3, 0, 3, 0);
      m_detailsPanel.add(field, constraints);
      return field;
   }

   /**
    * Updates every signal-information control from the selected dataset.
    *
    * <p>DICOM values are preferred; the Siemens CSA header text fills absent values. Numbers are
    * shown with at most three decimal places and dates and times in ISO-like formats.</p>
    *
    * @param metadata selected DICOM header, or {@code null} for an empty panel.
    */
   public void setDataset(DicomObject metadata)
   {
      // Left as created unless a CSA series header is present and readable, so the CSA fallbacks
      // below then contribute nothing.
      DicomHeader siemens = new DicomHeader();
      if (metadata != null && metadata.containsValue(SIEMENS_CSA_SERIES_HEADER))
      {
         // A malformed CSA header is only logged, and the panel then shows DICOM values alone.
         try { DicomHandler.readSiemensData(metadata, siemens); }
         catch (RuntimeException e)
         {
            System.err.println("Could not read Siemens signal metadata: " + e.getMessage());
         }
      }

      setValue(m_patientNameField, metadata == null ? null : DicomHandler.getPatientName(metadata));
      setValue(m_patientIDField, metadata == null ? null : DicomHandler.getPatientID(metadata));
      setValue(m_accessionNumberField, value(metadata, Tag.AccessionNumber));
      // StudyID and ProtocolName are checked for a value first, so DicomHandler is asked only when
      // the tag holds one.
      setValue(m_studyIDField,
         metadata == null || !metadata.containsValue(Tag.StudyID) ? null : DicomHandler.getStudyID(metadata));
      setValue(m_sequenceNameField,
         firstValue(value(metadata, Tag.SequenceName), value(metadata, Tag.PulseSequenceName),
            headerValue(siemens, "tSequenceFileName")));
      setValue(m_protocolNameField,
         firstValue(metadata == null || !metadata.containsValue(Tag.ProtocolName)
            ? null : DicomHandler.getProtocolName(metadata), headerValue(siemens, "tProtocolName")));

      // Sources are listed in priority order. The first that parses as a positive whole number
      // wins, and non-numeric entries are skipped.
      String[] samples = {value(metadata, Tag.DataPointColumns),
         headerValue(siemens, "sSpecPara.lVectorSize"), value(metadata, Tag.SpectroscopyAcquisitionDataColumns)};
      String timeSamples = null;
      for (String candidate : samples)
      {
         try { if (candidate != null && Long.parseLong(candidate) > 0) { timeSamples = candidate; break; } }
         catch (NumberFormatException ignored) { }
      }
      setValue(m_timeSamplesField, timeSamples);

      double spectralWidth = positiveNumber(value(metadata, Tag.SpectralWidth));
      // DICOM SpectralWidth wins. The CSA dwell is used only when that tag is absent or not
      // positive.
      if (spectralWidth == 0.0)
      {
         double dwell = positiveNumber(headerValue(siemens, "sRXSPEC.alDwellTime[0]"));
         if (dwell > 0.0)
         {
            String removeOversampling = headerValue(siemens, "sSpecPara.ucRemoveOversampling");
            double oversampling = "0x1".equalsIgnoreCase(removeOversampling) ? 2.0 : 1.0;
            // Dwell is in nanoseconds, so 250000 ns gives 1e9 / 250000 = 4000 Hz. With
            // ucRemoveOversampling "0x1" the divisor doubles and the width is 2000 Hz.
            spectralWidth = 1_000_000_000.0 / (dwell * oversampling);
         }
      }
      // The US locale forces a '.' decimal point, and with grouping off 4000.5 shows as "4000.5"
      // rather than "4,000.5".
      java.text.NumberFormat decimal =
         java.text.NumberFormat.getNumberInstance(java.util.Locale.US);
      decimal.setGroupingUsed(false);
      decimal.setMaximumFractionDigits(3);
      setValue(m_spectralWidthField,
         spectralWidth > 0.0 && Double.isFinite(spectralWidth) ? decimal.format(spectralWidth) + " Hz" : null);

      // Echo time comes from the top-level value, then the MR echo sequence and functional groups,
      // then the CSA alTE[0]. CSA times are in microseconds, so 30000 becomes 30 ms.
      double echoTime = metadata == null ? 0.0 : positiveNumber(String.valueOf(DicomHandler.getTE(metadata)));
      if (echoTime == 0.0) echoTime = timingValue(metadata, Tag.MREchoSequence, Tag.EffectiveEchoTime);
      double repetitionTime = timingValue(metadata, Tag.MRTimingAndRelatedParametersSequence,
         Tag.RepetitionTime);
      // CSA fallbacks run only after every DICOM source gave nothing.
      if (echoTime == 0.0) echoTime = positiveNumber(headerValue(siemens, "alTE[0]")) / 1000.0;
      if (repetitionTime == 0.0) repetitionTime = positiveNumber(headerValue(siemens, "alTR[0]")) / 1000.0;
      setValue(m_echoTimeField, echoTime > 0.0 ? decimal.format(echoTime) + " ms" : null);
      setValue(m_repetitionTimeField, repetitionTime > 0.0 ? decimal.format(repetitionTime) + " ms" : null);

      String date = value(metadata, Tag.AcquisitionDate);
      String time = value(metadata, Tag.AcquisitionTime);
      String dateTime = value(metadata, Tag.AcquisitionDateTime);
      String timeZone = "";
      // An AcquisitionDateTime of at least 8 characters supplies YYYYMMDD, and its remaining time
      // part, only where the separate date or time tags are missing.
      if (dateTime != null && dateTime.length() >= 8)
      {
         if (date == null) date = dateTime.substring(0, 8);
         if (time == null && dateTime.length() > 8)
         {
            time = dateTime.substring(8);
            // A trailing +HHMM or -HHMM offset is cut from the time before parsing and appended to
            // the formatted result.
            if (time.matches(".*[+-][0-9]{4}$"))
            {
               timeZone = " " + time.substring(time.length() - 5);
               time = time.substring(0, time.length() - 5);
            }
         }
      }
      setValue(m_acquisitionDateField, formatDateOrTime(date, true));
      String acquisitionTime = formatDateOrTime(time, false);
      setValue(m_acquisitionTimeField, acquisitionTime == null ? null : acquisitionTime + timeZone);
   }

   /** Reads one trimmed string value, or {@code null} when absent. */
   private static String value(DicomObject metadata, int tag)
   {
      // Blank values are reported as absent.
      return metadata == null ? null : firstValue(metadata.getString(tag));
   }

   /** Reads a timing value from the top level, its sequence, or the shared or per-frame functional groups. */
   private static double timingValue(DicomObject metadata, int functionalGroups, int timingTag)
   {
      // The top-level tag wins, and a missing metadata object yields 0.0.
      double value = positiveNumber(value(metadata, timingTag));
      if (metadata == null || value != 0.0) return value;
      // Item 0 is read at each level, so only the first frame's per-frame group is consulted.
      for (int[] path : new int[][]{{functionalGroups, 0}, {Tag.SharedFunctionalGroupsSequence, 0, functionalGroups, 0},
            {Tag.PerFrameFunctionalGroupsSequence, 0, functionalGroups, 0}})
      {
         value = positiveNumber(value(metadata.getNestedDicomObject(path), timingTag));
         if (value > 0.0) return value;
      }
      return value;
   }

   /** Reads an unquoted value from the Siemens CSA header when available. */
   private static String headerValue(DicomHeader siemens, String key)
   {
      DicomHeaderLine line = siemens.get(key);
      // Quotes around CSA string values are stripped.
      return line == null || line.Value == null ? null : firstValue(line.Value.replace("\"", ""));
   }

   /** Returns the first non-blank value from an ordered set of equivalent metadata sources. */
   private static String firstValue(String... candidates)
   {
      for (String candidate : candidates)
         if (candidate != null && !candidate.trim().isEmpty()) return candidate.trim();
      return null;
   }

   /** Parses a number, returning zero for missing, invalid, non-finite or non-positive values. */
   private static double positiveNumber(String text)
   {
      try
      {
         // Zero doubles as "absent" for every caller here.
         double value = text == null ? 0.0 : Double.parseDouble(text);
         return Double.isFinite(value) && value > 0.0 ? value : 0.0;
      } catch (NumberFormatException e)
      {
         return 0.0;
      }
   }

   /** Formats DICOM DA and TM values; unparsable text is returned unchanged. */
   private static String formatDateOrTime(String value, boolean date)
   {
      if (value == null || value.isEmpty()) return null;
      try
      {
         SimpleDateFormat format = new SimpleDateFormat(date ? "yyyy-MM-dd" : "HH:mm:ss.SSS",
            java.util.Locale.US);
         return format.format(date ? DateUtils.parseDA(value, false) : DateUtils.parseTM(value, false));
      }
      catch (IllegalArgumentException ignored)
      {
         return value;
      }
   }

   /** Updates one field and its tooltip. */
   private static void setValue(JTextField field, String value)
   {
      // The tooltip repeats the text so values wider than the field can be read by hovering.
      Object argument = value == null ? I18n.message("qc.notAvailable") : value;
      SwingFormI18n.bindText(field, "ui.value", argument);
      SwingFormI18n.bindTooltip(field, "ui.value", argument);
      // Moving the caret to 0 shows the start of a long value rather than its end.
      field.setCaretPosition(0);
   }
}
