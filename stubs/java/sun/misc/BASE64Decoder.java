/*
 * Stand-in for the JDK 8 internal class sun.misc.BASE64Decoder, which JDK 9 and later no longer
 * have. It patches module jdk.unsupported (see pom.xml) and hands the work to java.util.Base64.
 */
package sun.misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class BASE64Decoder {
  /**
   * Reads the stream to its end and gives the bytes that its Base64 text stands for.
   */
  public byte[] decodeBuffer(InputStream in) throws IOException {
    return Base64.getMimeDecoder().decode(in.readAllBytes());
  }
}
