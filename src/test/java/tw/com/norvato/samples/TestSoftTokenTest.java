/*
 * Drives the soft-token sample's menu with a scripted list of choices and checks that each
 * expected fragment appears somewhere in the output, in any order.
 */
package tw.com.norvato.samples;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestSoftTokenTest {
  @Test
  public void menuOnPerson1() {
    // Choice 1 is entered twice, first with a wrong PIN, so both login=false and login=true are
    // expected.
    String out = Console.run(TestSoftToken::main, "1", "wrong", "1", "12345678", "3", "4", "5", "6", "7", "8", "2", "q");
    String[] expected = { "login=false", "login=true", "身份證末碼=1234", "主體OID=2.16.886.1.100.3.1.1",
        "主體形式=person", "OCSP發佈點=http://localhost:8888", "Verify=true",
        "Decrypted=21212121212121212121212121212121", "Present=true", "Delta CRL散佈點=http://", "查無廢止記錄",
        "線上憑證查詢結果=good", "logout=true" };
    for (String line : expected) {
      // The fragment doubles as the failure message, naming the one that is missing.
      assertTrue(line, out.contains(line));
    }
  }
}
