/*
 * The start command (./start, README): runs the app the way a phone would, under Robolectric. It
 * starts the stand-ins, brings MainActivity to RESUMED, lets the looper and the network replies
 * settle, then prints the window's visible text and writes a PNG of it; then it takes the steps
 * listed one word a line in the file the start.steps property names (tap "<text>", type "<hint or
 * text>" "<value>", back, wait <ms>, code "<hint or text>" "<email>" to type the code the stand-in
 * last mailed to that address), printing the screen after each. What it prints also goes to
 * start/screen.txt in the build folder, beside the PNGs. Without start.steps (a plain test run) it
 * is skipped.
 */
package vip.wuven.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class Start {
  @Test
  public void start() throws IOException {
    // Runs only for ./start, which always names a steps file (possibly empty).
    Assume.assumeTrue(System.getProperty("start.steps") != null);
    File folder = new File(new File(System.getProperty("standin.keys", "target/x")).getParentFile(),
        "start");
    folder.mkdirs();
    List<String> words = steps();
    try (PrintStream screen = new PrintStream(
        new FileOutputStream(new File(folder, "screen.txt")), true, "UTF-8")) {
      Screen phone = Screen.start();
      int shot = 0;
      show(phone, screen, folder, shot++, "start");
      for (int i = 0; i < words.size(); ) {
        String word = words.get(i++);
        String step;
        switch (word) {
          case "tap":
            step = "tap \"" + words.get(i) + "\"";
            phone.tap(words.get(i++));
            break;
          case "type":
            step = "type \"" + words.get(i) + "\" \"" + words.get(i + 1) + "\"";
            phone.type(words.get(i), words.get(i + 1));
            i += 2;
            break;
          case "back":
            step = "back";
            phone.back();
            break;
          case "wait":
            step = "wait " + words.get(i);
            phone.waitFor(Long.parseLong(words.get(i++)));
            break;
          case "code":
            // The code the stand-in mailed to that address last, as a person reads it from mail.
            step = "code \"" + words.get(i) + "\" \"" + words.get(i + 1) + "\"";
            phone.type(words.get(i), vip.wuven.standin.AccountRoutes.lastCode(words.get(i + 1)));
            i += 2;
            break;
          default:
            throw new IllegalArgumentException("unknown step \"" + word
                + "\" (steps: tap \"<text>\", type \"<hint or text>\" \"<value>\", back, wait <ms>,"
                + " code \"<hint or text>\" \"<email>\")");
        }
        phone.answerStarted();
        show(phone, screen, folder, shot++, step);
      }
    }
  }

  /** The steps, one word a line, from the file start.steps names (none when unset). */
  private static List<String> steps() throws IOException {
    String path = System.getProperty("start.steps", "");
    List<String> words = new ArrayList<>();
    if (path.isEmpty() || !new File(path).isFile()) return words;
    for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
      if (!line.isEmpty()) words.add(line);
    }
    return words;
  }

  private static void show(Screen phone, PrintStream screen, File folder, int shot, String step)
      throws IOException {
    File png = phone.png(new File(folder, "screen-" + shot + ".png"));
    String text = "═══ " + step + " ═══  (" + png.getPath() + ")\n" + phone.text();
    screen.print(text);
    System.out.print(text);
  }
}
