/*
 * Drives the QC window end to end from the test thread. It creates a 30-tree classifier definition
 * through the modal new-classifier dialog, then loads six made-up RDA cases and saves alternating
 * good and bad labels. It trains, then classifies one new good and one new bad case. Each step
 * clicks a button found by text or tooltip and then polls the status text area until it shows the
 * expected result.
 */
package mbsq.spectrim.svsmrsqc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The QC window's classifier jobs as a user does them: a new classifier definition, labels saved for made-up good
 * and bad cases, training, then classifying new cases.
 */
class RFClassifierPanelTest
{
	/**
	 * Holds the generated RDA files, the label database and the classifier definition.
	 */
	@TempDir
	Path m_folder;

	/** A made-up 1H SVS case as an RDA file: NAA, creatine and choline lines (good) or noise alone (bad). */
	private File rda(final String patient, final boolean good, final long seed) throws IOException
	{
		// The header is followed by little-endian doubles, 16 bytes per complex point, so the
		// buffer is the header length plus 16 * 1024 bytes.
		final int samples = 1024;
		final String header = ">>> Begin of header <<<\r\nPatientName: " + patient + "\r\nStudyDate: 20240102\r\nSeriesNumber: 7\r\n"
			+ "Nucleus: 1H\r\nVectorSize: " + samples + "\r\nDwellTime: 500\r\nMRFrequency: 123.2\r\n"
			+ ">>> End of header <<<\r\n";
		final byte[] text = header.getBytes(StandardCharsets.ISO_8859_1);
		final ByteBuffer data = ByteBuffer.allocate(text.length + 16 * samples).order(ByteOrder.LITTLE_ENDIAN).put(text);
		final Random noise = new Random(seed);
		for(int i = 0; i < samples; i++)
		{
			// Noise has standard deviation 0.01 for good cases and 0.5 for bad ones; the seed
			// makes each case repeatable.
			double re = noise.nextGaussian() * (good ? 0.01 : 0.5), im = noise.nextGaussian() * (good ? 0.01 : 0.5);
			for(final double ppm : good ? new double[] {2.01, 3.03, 3.21} : new double[0])
			{
				// Each line rotates at (ppm - 4.7) * 123.2 Hz, for example -331.4 Hz at 2.01 ppm,
				// and decays with a time constant of 0.12 s.
				final double t = i / 2000.0, phase = 2 * Math.PI * (ppm - 4.7) * 123.2 * t, decay = Math.exp(-t / 0.12);
				re += decay * Math.cos(phase);
				im += decay * Math.sin(phase);
			}
			data.putDouble(re).putDouble(im);
		}
		return Files.write(m_folder.resolve(patient + ".rda"), data.array()).toFile();
	}

	/**
	 * Depth-first search for the first component of the type that passes the test; returns null
	 * when none does.
	 */
	private static <T extends Component> T find(final Container root, final Class<T> type, final Predicate<T> test)
	{
		for(final Component child : root.getComponents())
		{
			if(type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			if(child instanceof Container container)
			{
				final T found = find(container, type, test);
				if(found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Runs the supplier on the event thread, waits for it and hands back its result.
	 */
	private static <T> T onEdt(final Supplier<T> action) throws Exception
	{
		final AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> result.set(action.get()));
		return result.get();
	}

	/** Waits up to a minute for the event thread to see the condition. */
	private static void waitFor(final Supplier<Boolean> condition, final Supplier<String> state) throws Exception
	{
		// Polls every 50 ms and fails with the current state once the minute has passed.
		for(long end = System.currentTimeMillis() + 60_000; !onEdt(condition); Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < end, () -> "Timed out; state: " + state.get());
	}

	private static void click(final Container root, final String text) throws Exception
	{
		onEdt(() ->
		{
			// Matches on text or tooltip; a missing button makes find return null, and doClick
			// then throws.
			find(root, AbstractButton.class, b -> text.equals(b.getText()) || text.equals(b.getToolTipText())).doClick();
			return null;
		});
	}

	@Test
	void aNewClassifierLearnsTheSavedLabelsAndClassifiesCases() throws Exception
	{
		// The window's listener panel keeps its folders, settings and log in the home, which pom.xml puts under target/.
		Files.createDirectories(Path.of(System.getProperty("user.home")));
		final SVSMRSQCFrame frame = onEdt(() -> new SVSMRSQCFrame(null));
		try
		{
			onEdt(() -> { frame.setVisible(true); return null; });
			final RFClassifierPanel panel = onEdt(() -> find(frame, RFClassifierPanel.class, p -> true));
			final JTextArea status = onEdt(() -> find(panel, JTextArea.class, a -> true));
			final Supplier<String> state = () -> status.getText();
			final AbstractButton train = onEdt(() -> find(panel, AbstractButton.class, b -> "Train".equals(b.getText())));
			// The Train button's bottom edge must lie within its parent's height.
			assertTrue(onEdt(() -> train.getY() + train.getHeight() <= train.getParent().getHeight()), "The Train button is cut off");
			final File database = m_folder.resolve("cases.lbls").toFile();
			final File definition = m_folder.resolve("qc.rfqc.json").toFile();

			// New classifier: the dialog is modal, so it is filled in while its button's click waits.
			SwingUtilities.invokeLater(() -> find(panel, AbstractButton.class, b -> "New classifier".equals(b.getText())).doClick());
			final AtomicReference<NewRFClassifierDialog> dialog = new AtomicReference<>();
			waitFor(() ->
			{
				for(final Window window : Window.getWindows())
					if(window instanceof NewRFClassifierDialog shown && shown.isShowing())
						dialog.set(shown);
				return dialog.get() != null;
			}, state);
			onEdt(() ->
			{
				// The dialog's fields are told apart by the suffix of their default text, and the
				// tree spinner by its default value of 100.
				find(dialog.get(), JTextField.class, f -> f.getText().endsWith(".lbls")).setText(database.getPath());
				find(dialog.get(), JTextField.class, f -> f.getText().endsWith(".rfqc.json")).setText(definition.getPath());
				find(dialog.get(), JSpinner.class, s -> Integer.valueOf(100).equals(s.getValue())).setValue(30);
				return null;
			});
			click(dialog.get(), "Create");
			waitFor(() -> !dialog.get().isShowing(), state);
			// The saved definition records the chosen 30 trees.
			assertTrue(Files.readString(definition.toPath()).contains("\"trees\": 30"));

			// Labels saved for three good and three bad cases.
			for(int i = 0; i < 6; i++)
			{
				// Even indices make good cases and odd ones bad, so three of each are saved.
				final File file = rda("Case^" + i, i % 2 == 0, i);
				onEdt(() -> { frame.loadManualFile(file); return null; });
				// The status starting with "47 features" marks the case as loaded with its
				// features ready.
				waitFor(() -> status.getText().startsWith("47 features"), state);
				click(panel, i % 2 == 0 ? "good" : "bad");
				click(panel, "Save the label");
				final String saved = (i + 1) + " labels saved";
				// The saved count in the status rises by one per case, from 1 to 6.
				waitFor(() -> status.getText().contains(saved), state);
			}
			final List<String> rows = Files.readAllLines(database.toPath());
			assertEquals(6, rows.size());
			// The second row is Case^1, an odd index and so a bad case, stored with label 0 after
			// its case path.
			assertTrue(rows.get(1).contains("\\Case^1\\20240102\\7-SVS [Case^1.rda; RDA SVS]\\0_0_0\t0\t"), rows.get(1));

			click(panel, "Train");
			waitFor(() -> status.getText().contains("30 trees on 47 features"), state);
			// Training leaves a qc.data file beside the definition.
			assertTrue(definition.toPath().resolveSibling("qc.data").toFile().isFile());

			// New cases are classified with their label and its probability.
			for(final boolean good : new boolean[] {true, false})
			{
				final File file = rda(good ? "New^Good" : "New^Bad", good, good ? 99 : 98);
				onEdt(() -> { frame.loadManualFile(file); return null; });
				waitFor(() -> status.getText().startsWith("47 features"), state);
				click(panel, "Classify");
				waitFor(() -> status.getText().startsWith("Label "), state);
				// Good cases must come out as label 1 and bad ones as label 0, each with a whole
				// percentage.
				assertTrue(status.getText().matches("Label " + (good ? 1 : 0) + " with probability \\d+%"), status.getText());
				final String banner = good ? "OK" : "Too poor";
				// The frame also shows a verdict label: OK for good and Too poor for bad.
				assertTrue(onEdt(() -> find(frame, JLabel.class, l -> banner.equals(l.getText())) != null), banner);
			}
		}
		finally
		{
			// The frame is disposed even when an assertion fails, so no window outlives the test.
			onEdt(() -> { frame.dispose(); return null; });
		}
	}
}
