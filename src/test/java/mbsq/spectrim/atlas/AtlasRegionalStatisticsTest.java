/*
 * Checks exports of regional statistics from one registered T1 examination. Setup runs once for
 * the class and shares a static temp folder: it writes the examination, scans it and prepares it
 * with T1 contrast, and each test then calls register() to make its own run under AtlasResults.
 * One test exports through AtlasMapReviewPanel's button and checks the CSV's means. The other
 * exports two runs with AtlasRegionalStatistics.export and checks how AtlasGroupAnalysis.combine
 * stacks their rows.
 */
package mbsq.spectrim.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtlasRegionalStatisticsTest {
    @TempDir static Path temp;
    static Path exam;
    static NativeAtlasPreparation.Prepared prepared;

    @BeforeAll static void examination() throws Exception {
        AtlasExamination.useStandInRuntime();
        exam = AtlasExamination.write(temp, "t1_mprage");
        DicomGeometrySeries.Scan scan = DicomGeometrySeries.scan(exam);
        // The first non-dummy series is used as anatomy and the first dummy as reference.
        prepared = NativeAtlasPreparation.prepare(
            scan.series().stream().filter(s -> !s.dummy).findFirst().orElseThrow(),
            scan.series().stream().filter(s -> s.dummy).findFirst().orElseThrow(),
            DicomGeometrySeries.Convention.SPECTRIM_DUMMY, NativeAtlasPreparation.Contrast.T1,
            exam.resolve("csi.sid"));
    }

    /**
     * Each call makes a new run folder, and passing csi.tfr supplies the saved fit whose maps,
     * such as Area, are exported.
     */
    static Path register() throws Exception {
        return MniAtlasRegistration.register(prepared, exam.resolve("AtlasResults"), true, null,
            exam.resolve("csi.tfr"), line -> { });
    }

    static List<String[]> rows(Path csv) throws Exception {
        return Files.readAllLines(csv, StandardCharsets.UTF_8).stream()
            .map(line -> line.replace("\uFEFF", "").split(",", -1)).toList();
    }

    /** The map tab's export button writes per-region means of the made-up Area map (2 left, 5 right). */
    @Test void regionalExportMatchesTheMap() throws Exception {
        Path run = register();
        JFrame[] frame = new JFrame[1];
        AbstractButton[] export = new AbstractButton[1];
        // The panel is built and the button clicked on the event thread; checked exceptions are
        // wrapped because the Runnable can't throw them.
        SwingUtilities.invokeAndWait(() -> {
            try {
                frame[0] = new JFrame();
                frame[0].add(new AtlasMapReviewPanel(run));
                frame[0].pack();
                frame[0].setVisible(true);
                export[0] = AtlasPreparationDialogTest.find(frame[0], AbstractButton.class, "Export regional Area CSV");
                export[0].doClick();
            } catch (Exception ex) { throw new RuntimeException(ex); }
        });
        AbstractButton open = AtlasPreparationDialogTest.find(frame[0], AbstractButton.class, "Open CSV folder");
        // The export finishes in the background; the test polls up to 60 s for Open CSV folder to
        // become enabled.
        for (int i = 0; i < 600 && !open.isEnabled(); i++) Thread.sleep(100);
        SwingUtilities.invokeAndWait(frame[0]::dispose);
        // Disposal comes before the assertion so the frame closes even when the export failed.
        assertTrue(open.isEnabled(), "no CSV exported");
        Path csv;
        // The export folder is the first entry whose name starts with "regional-area-".
        try (var folders = Files.list(run)) {
            csv = folders.filter(p -> p.getFileName().toString().startsWith("regional-area-")).findFirst()
                .orElseThrow().resolve("atlas-regional-area.csv");
        }
        List<String[]> rows = rows(csv);
        List<String> header = List.of(rows.get(0));
        // Six regions are expected: regions whose names start with Left have mean 2, all others
        // mean 5.
        assertEquals(6, rows.size() - 1);
        for (String[] row : rows.subList(1, rows.size())) {
            String region = row[header.indexOf("region_name")];
            assertEquals(region.startsWith("Left") ? 2.0 : 5.0, Double.parseDouble(row[header.indexOf("mean_area")]), region);
            assertEquals("available", row[header.indexOf("result_status")]);
        }
    }

    /** Two examinations give one row set each; a blank subject ID is refused. */
    @Test void groupTableCombinesExaminations() throws Exception {
        // Registering the same examination twice gives two CSV files with the same rows.
        Path first = AtlasRegionalStatistics.export(register());
        Path second = AtlasRegionalStatistics.export(register());
        // A subject ID of only a space is refused when the Examination is constructed.
        assertThrows(IllegalArgumentException.class, () -> new AtlasGroupAnalysis.Examination(" ", "exam-001", first));
        Path group = AtlasGroupAnalysis.combine(List.of(
            new AtlasGroupAnalysis.Examination("s01", "exam-001", first),
            new AtlasGroupAnalysis.Examination("s01", "exam-002", second)), temp.resolve("study"));
        List<String[]> rows = rows(group);
        List<String[]> regional = rows(first);
        assertEquals(List.of("subject_id", "examination_id"), List.of(rows.get(0)).subList(0, 2));
        // The group table puts the first examination's rows first, then the second's, each behind
        // the two ID columns; with six regions there are 12 data rows, and group row i and row i+6
        // both repeat regional row i.
        assertEquals(2 * (regional.size() - 1), rows.size() - 1);
        for (int i = 1; i < regional.size(); i++) {
            assertEquals(List.of(regional.get(i)), List.of(rows.get(i)).subList(2, rows.get(i).length));
            assertEquals("exam-001", rows.get(i)[1]);
            assertEquals("exam-002", rows.get(i + regional.size() - 1)[1]);
        }
    }
}
