/*
 * Swing panel with a progress bar for an eight-stage atlas task and an elapsed-time label that a
 * Swing timer refreshes once a second. Worker output lines starting with PREFIX carry the JSON
 * that event builds; accept parses them into stage text and a counted or animated bar and returns
 * localized log text, while other lines pass through as plain messages. start arms the panel and
 * records the start time; stop, complete and cancelled end it, and the bar moves only while the
 * panel is active.
 */
package mbsq.spectrim.atlas;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/** Stage progress and elapsed time for atlas tasks. */
final class AtlasTaskProgress extends JPanel {
  static final String PREFIX = "ATLAS_PROGRESS ";
  /**
   * Denominator of the stage text; accept rejects stages outside 1..STAGES.
   */
  static final int STAGES = 8;

  final JProgressBar bar = new JProgressBar();
  final JLabel elapsed = new JLabel(" ");
  private final Timer timer = new Timer(1_000, event -> tick());
  private long started;
  private boolean active;

  AtlasTaskProgress() {
    super(new BorderLayout(8, 0));
    bar.setStringPainted(true);
    bar.setString(AtlasUiText.text("Ready"));
    add(bar, BorderLayout.CENTER);
    add(elapsed, BorderLayout.EAST);
    bar.setToolTipText(
        "Stage progress and actual item counts. An animated bar means this operation "
            + "has no reliable percentage; elapsed time is not an estimate of time remaining.");
    bar.getAccessibleContext().setAccessibleName(
        AtlasUiText.text("Atlas task progress"));
    AtlasUiText.initialize(this);
  }

  static String event(
      int stage, String task, String message, int completed, int total) {
    JsonObject value = new JsonObject();
    value.addProperty("stage", stage);
    value.addProperty("task", task);
    value.addProperty("message", message);
    // Counts are written only for a positive total, so a missing pair tells accept the stage has
    // no percentage.
    if (total > 0) {
      value.addProperty("completed", completed);
      value.addProperty("total", total);
    }
    return PREFIX + value;
  }

  void start(String message) {
    active = true;
    // nanoTime is monotonic, so elapsed time ignores wall-clock changes.
    started = System.nanoTime();
    bar.setIndeterminate(true);
    bar.setString(AtlasUiText.progress(message));
    tick();
    timer.start();
  }

  /** Applies one structured event and returns the message text for the log. */
  String accept(String line) {
    if (!line.startsWith(PREFIX)) return AtlasUiText.progress(line);
    try {
      JsonObject value = new JsonParser()
          .parse(line.substring(PREFIX.length())).getAsJsonObject();
      int stage = value.get("stage").getAsInt();
      if (stage < 1 || stage > STAGES) throw new IllegalArgumentException();
      String task = value.get("task").getAsString();
      String message = value.get("message").getAsString();
      // Events arriving before start or after stop still yield log text but leave the bar
      // untouched.
      if (!active) return AtlasUiText.progress(message);
      boolean counted = value.has("total") && value.has("completed");
      int total = counted ? value.get("total").getAsInt() : 0;
      int done = counted ? value.get("completed").getAsInt() : 0;
      // Bad counts, an out-of-range stage, missing fields or malformed JSON all end in the catch
      // below, which logs the raw line.
      if (counted && (total < 1 || done < 0 || done > total))
        throw new IllegalArgumentException();
      bar.setIndeterminate(!counted);
      if (counted) {
        bar.setMaximum(total);
        bar.setValue(done);
      }
      // E.g. stage 3, task "Mapping", 40 of 120 done renders in English as "Stage 3/8: Mapping —
      // 40 / 120".
      bar.setString(AtlasUiText.text("Stage {0}/{1}: {2}",
          Integer.toString(stage), Integer.toString(STAGES),
          AtlasUiText.progress(task)) + (counted
              ? " — " + done + " / " + total
              : ""));
      return AtlasUiText.progress(message);
    } catch (RuntimeException ex) {
      return AtlasUiText.text("Unrecognized progress message: {0}", line);
    }
  }

  void stop() {
    // Records a final elapsed value before the timer halts.
    if (active) tick();
    active = false;
    timer.stop();
    bar.setIndeterminate(false);
    bar.setString(AtlasUiText.text("Stopped"));
  }

  void complete() {
    stop();
    bar.setMaximum(100);
    bar.setValue(100);
    bar.setString(AtlasUiText.text("Complete"));
  }

  void cancelled() {
    stop();
    bar.setString(AtlasUiText.text("Cancelled"));
  }

  private void tick() {
    // Whole seconds, floored; 125 s shows as 02:05, and minutes are not folded into hours, so 3700
    // s shows 61:40.
    long seconds = Math.max(0, (System.nanoTime() - started) / 1_000_000_000L);
    AtlasUiText.set(elapsed, "{0}",
        AtlasUiText.format("Elapsed %02d:%02d", seconds / 60, seconds % 60));
  }

  @Override public void removeNotify() {
    // The timer must not outlive the panel.
    timer.stop();
    super.removeNotify();
  }
}
