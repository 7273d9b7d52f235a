/*
 * Runs the sample without input and checks that its output holds the decrypted text.
 */
package tw.com.norvato.samples;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestSunTest {
  @Test
  public void aesRoundTrip() {
    assertTrue(Console.run(TestSun::main).contains("Decrypted:This is plain"));
  }
}
