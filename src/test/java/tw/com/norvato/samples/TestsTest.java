/*
 * Runs the card sample's menu with a scripted list of choices and checks that each expected
 * fragment appears somewhere in the output.
 */
package tw.com.norvato.samples;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestsTest {
  @Test
  public void menuOnTheCard() {
    // Unlike the soft-token script, this one also enters 9 before 2, and the certificate is
    // expected to come back revoked rather than good.
    String out = Console.run(Tests::main, "1", "wrong", "1", "12345678", "3", "4", "5", "6", "7", "8", "9", "2", "q");
    String[] expected = { "Manufacturer name=SoftHSM", "Token label name=Card", "login=false", "login=true",
        "主體=CN=card-enc", "憑證種類=encryption", "身份證末碼=5678", "Verify=true",
        "Decrypted=21212121212121212121212121212121", "Token present", "廢止原因=keyCompromise",
        "線上憑證查詢結果=revoked", "Tokens=", "logout=true" };
    for (String line : expected) {
      // A missing fragment fails with that fragment as its message.
      assertTrue(line, out.contains(line));
    }
  }
}
