/*
 * Checks the exact console output of three advanced samples, each run through Console so that
 * whole output strings can be compared, and every line and its order must match.
 */
package tw.com.norvato.samples;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdvanceTest {
  /**
   * The prompt and the first status line run together because the typed input is not part of the
   * captured output; both one-signer samples must print this same text.
   */
  private static final String ONE_SIGNER = "Please enter PINStart generate signed data\nStart verify signed data\n"
      + "Verify signer 0 success\nStart generate enveloped data\nStart decrypt enveloped data\n"
      + "Text:This is plain text\nStart generate signed and enveloped data\n"
      + "Start decrypt and verify signed and enveloped data\nText:This is plain text\nVerify signer 0 success\n";

  @Test
  public void messagesOfPerson1() {
    // The single input line answers the PIN prompt.
    assertEquals(ONE_SIGNER, Console.run(TestSoftAdvance::main, "12345678"));
  }

  @Test
  public void messagesOfTheCard() {
    assertEquals(ONE_SIGNER, Console.run(TestAdvance::main, "12345678"));
  }

  @Test
  public void messagesOfThreePersons() {
    // The multi-signer sample reads no input and prints no prompt. It reports three signers and
    // prints the text once per recipient, three times.
    String signers = "Verify signer 0 success\nVerify signer 1 success\nVerify signer 2 success\n";
    String text = "Text:This is plain text\n";
    assertEquals("Start generate signed data\nStart verify signed data\n" + signers
        + "Start generate enveloped data\nStart decrypt enveloped data\n" + text + text + text
        + "Start generate signed and enveloped data\nStart decrypt and verify signed and enveloped data\n"
        + text + signers, Console.run(TestSoftMultiAdvance::main));
  }
}
