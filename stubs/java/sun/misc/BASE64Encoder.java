/*
 * Stand-in for the JDK 8 internal class sun.misc.BASE64Encoder, which JDK 9 and later no longer
 * have. It patches module jdk.unsupported (see pom.xml) and hands the work to java.util.Base64.
 */
package sun.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class BASE64Encoder {
  /**
   * Writes the bytes as Base64 text in lines, straight to the stream, which stays open.
   */
  public void encode(byte[] buf, OutputStream out) throws IOException {
    out.write(Base64.getMimeEncoder().encode(buf));
  }
}
