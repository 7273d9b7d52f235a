/*
 * Runs a fixed round trip through signed, enveloped, and signed-and-enveloped data using a token
 * obtained from Module. Each generating method writes a DER file in the working directory, and the
 * matching reading method parses that same file, so the stages work only in the order main calls
 * them. main initializes the module, takes a token, logs in with a PIN read from stdin, runs the
 * six stages, and logs out. Decrypt and verify results are reported on standard output rather than
 * returned.
 */
package tw.com.norvato.samples;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.X509Certificate;

import tw.com.norvato.Module;
import tw.com.norvato.TLEnvelopedData;
import tw.com.norvato.TLSignedData;
import tw.com.norvato.TLSignedEnvelopedData;
import tw.com.norvato.Token;
import tw.com.norvato.TokenException;

/**
 *	Description:  test TLSignedData, TLEnvelopedData and TLSignedEnvelopedData
 */

public class TestAdvance {

	/**
	 * Signs a fixed text with the token and writes the raw encoding to SignedData.der, replacing
	 * any earlier file. main logs in before calling this.
	 */
	public void testSignedData(Token tok) throws FileNotFoundException,IOException,TokenException {
		TLSignedData sd = new TLSignedData("This is plain text".getBytes());
		sd.addSigner(tok);
		byte[] signed = sd.getEncoded();
		FileOutputStream fos = new FileOutputStream("SignedData.der");
		fos.write(signed);
		fos.close();
	}

	/**
	 * Reads SignedData.der, so it depends on testSignedData having run first. Each signer's
	 * certificate is saved as Signer<i>.cer before its check, and a failed check only prints.
	 */
	public void testVerifyData() throws Exception {
		FileInputStream fis = new FileInputStream("SignedData.der");
		// The buffer is sized by available() and filled by a single read, so the whole file is
		// treated as one encoded structure.
		byte[] encoded = new byte[fis.available()];
		fis.read(encoded);
		fis.close();
		TLSignedData sd= TLSignedData.decode(encoded);
		for(int i=0; i<sd.getSignerCount(); i++) {
			FileOutputStream fos = new FileOutputStream("Signer" + i + ".cer");
			fos.write(sd.getSignerCertificate(i).getEncoded());
			fos.close();
			if (sd.verify(i))
				System.out.println("Verify signer " + i + " success");
			else
				System.out.println("Verify signer " + i + " fail");
		}
	}

	/**
	 * Wraps the fixed text for a single recipient certificate using DESede in CBC mode with PKCS5
	 * padding, passing 128 through as given. The result is written as raw bytes to
	 * EnvelopedData.der.
	 */
	public void testEnvelopedData(X509Certificate recipient) throws Exception {
		TLEnvelopedData ed = new TLEnvelopedData("This is plain text".getBytes(),
			"DESede/CBC/PKCS5Padding",128);
		ed.addRecipient(recipient);
		byte[] encoded = ed.getEncoded();
		FileOutputStream fos = new FileOutputStream("EnvelopedData.der");
		fos.write(encoded);
		fos.close();
	}

	public void testDecryptData(Token tok) throws Exception {
		FileInputStream fis = new FileInputStream("EnvelopedData.der");
		byte[] encoded = new byte[fis.available()];
		fis.read(encoded);
		fis.close();
		TLEnvelopedData ed = TLEnvelopedData.decode(encoded);
		// decryptKey reports failure by returning false rather than throwing. In that case the
		// method prints a message and stops before calling getData.
		if (ed.decryptKey(tok) == false) {
			System.out.println("Decrypt enveloped data fail");
			return;
		}
		byte[] content = ed.getData();
		System.out.println("Text:" + new String(content));
	}

	/**
	 * Same as testEnvelopedData, but uses AES and also adds tok as a signer. The recipient is
	 * added before the signer.
	 */
	public void testSignedEnvelopedData(Token tok, X509Certificate recipient)
		throws Exception {
		TLSignedEnvelopedData sed = new TLSignedEnvelopedData("This is plain text".getBytes(),
			"AES/CBC/PKCS5Padding",128);
		sed.addRecipient(recipient);
		sed.addSigner(tok);
		byte[] signedEnveloped = sed.getEncoded();
		FileOutputStream fos = new FileOutputStream("SignedEnvelopedData.der");
		fos.write(signedEnveloped);		
		fos.close();
	}

	public void testDecryptVerifyData(Token tok) throws Exception {
		FileInputStream fis = new FileInputStream("SignedEnvelopedData.der");
		byte[] encoded = new byte[fis.available()];
		fis.read(encoded);
		fis.close();
		TLSignedEnvelopedData sed = TLSignedEnvelopedData.decode(encoded);
		// Decryption must succeed before anything is printed or verified. On failure, no signer
		// certificate files are written.
		if (sed.decryptKey(tok) == false) {
			System.out.println("Decrypt enveloped data fail");
			return;
		}
		System.out.println("Text:" + new String(sed.getData()));
		for(int i=0; i<sed.getSignerCount(); i++) {
			// Uses the same Signer<i>.cer names as testVerifyData, so these writes replace the
			// files from the earlier stage.
			FileOutputStream fos = new FileOutputStream("Signer" + i + ".cer");
			fos.write(sed.getSignerCertificate(i).getEncoded());
			fos.close();
			if (sed.verify(i))
				System.out.println("Verify signer " + i + " success");
			else
				System.out.println("Verify signer " + i + " fail");
		}
	}

	// Read a line from stdin
	public static String readLine(String prompt) throws IOException {
		System.out.print(prompt);
		// Each call wraps System.in in a new reader. The result is null if standard input has
		// already ended.
		return (new BufferedReader(new InputStreamReader(System.in)).readLine());
	}



	public static void main(String[] args) {
		TestAdvance testadvance = new TestAdvance();
		// initialize runs before getInstance is asked for the module.
		Module.initialize();
		Module module = Module.getInstance();

        // Only the first token reported by getTokens is used; no token or a null token ends the
        // program before any login.
        int[] tokIds = module.getTokens();
        Token tok = tokIds.length == 0 ? null : module.getToken(tokIds[0]);	// use the first available token
		if(tok == null)
			return;
		try {
			tok.login(readLine("Please enter PIN"));
			System.out.println("Start generate signed data");
			testadvance.testSignedData(tok);
			System.out.println("Start verify signed data");
			testadvance.testVerifyData();
			System.out.println("Start generate enveloped data");
			// The recipient is the same token's encryption certificate, which is what lets
			// testDecryptData unwrap the key with that token.
			testadvance.testEnvelopedData(tok.getCert(Token.ID_ENCRYPT));
			System.out.println("Start decrypt enveloped data");
			testadvance.testDecryptData(tok);
			System.out.println("Start generate signed and enveloped data");
			testadvance.testSignedEnvelopedData(tok,tok.getCert(Token.ID_ENCRYPT));
			System.out.println("Start decrypt and verify signed and enveloped data");
			testadvance.testDecryptVerifyData(tok);
		}
		catch(Exception ex) {
			// An exception in any stage skips all later stages. The stack trace is printed and
			// control falls through to logout.
			ex.printStackTrace();
		}

		// logout sits outside the try, so it runs after both a full run and a caught failure.
		tok.logout();
	}
}
