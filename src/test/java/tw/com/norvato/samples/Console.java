/*
 * Swaps System.in and System.out for in-memory streams, runs a sample's main with no arguments,
 * then restores both and returns everything printed as a string.
 */
package tw.com.norvato.samples;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * Runs a sample's main as a user at the terminal would: each read hands on one line of input.
 */
class Console {
  static String run(Consumer<String[]> main, String... lines) {
    Vector<InputStream> input = new Vector<>();
    for (String line : lines) {
      // Each line gets its own stream ending in a newline, and SequenceInputStream reads from only
      // one of them at a time, so a single read never returns more than one line.
      input.add(new ByteArrayInputStream((line + "\n").getBytes()));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = System.in;
    PrintStream stdout = System.out;
    System.setIn(new SequenceInputStream(input.elements()));
    // UTF-8 keeps the non-ASCII text the samples print intact when the bytes are turned back into
    // a string.
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try {
      main.accept(new String[0]);
    } finally {
      System.setIn(in);
      System.setOut(stdout);
    }
    return out.toString(StandardCharsets.UTF_8);
  }
}
