/*
 * Runs the sign, envelope, and decrypt-verify flow with three SoftTokens. Every token signs, and
 * every token's encryption certificate becomes a recipient. main fills the tokens and recipients
 * Vectors side by side, so index i in both refers to the same key store. Every output file is
 * Base64 text read back through a Base64 decoder. The last stage decrypts and verifies with only
 * the token from the third key store.
 */
package tw.com.norvato.samples;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.X509Certificate;
import java.util.Vector;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

import tw.com.norvato.GeneralToken;
import tw.com.norvato.SoftToken;
import tw.com.norvato.TLEnvelopedData;
import tw.com.norvato.TLSignedData;
import tw.com.norvato.TLSignedEnvelopedData;
import tw.com.norvato.Token;
import tw.com.norvato.TokenException;

/**
 *	Description:  test TLSignedData, TLEnvelopedData and TLSignedEnvelopedData (with multiple users)
 *                using software token
 */

public class TestSoftMultiAdvance {

	/**
	 * Each raw Vector element is cast to GeneralToken when added as a signer. With three tokens
	 * the encoding carries three signers, and testVerifyData later loops i = 0, 1, 2.
	 */
	public void testSignedData(Vector tokens) throws FileNotFoundException, IOException, TokenException {
		TLSignedData sd = new TLSignedData("This is plain text".getBytes());
		for (int i = 0; i < tokens.size(); i++) {
			sd.addSigner((GeneralToken) tokens.elementAt(i));
		}
		byte[] signed = sd.getEncoded();
		FileOutputStream fos = new FileOutputStream("SignedData.der");
		BASE64Encoder encoder = new BASE64Encoder();
		encoder.encode(signed, fos);
		fos.close();
	}

	public void testVerifyData() throws Exception {
		FileInputStream fis = new FileInputStream("SignedData.der");
		BASE64Decoder decoder = new BASE64Decoder();
		// Base64 decoding matches the encoding used by testSignedData in this class.
		TLSignedData sd = TLSignedData.decode(decoder.decodeBuffer(fis));
		fis.close();
		for (int i = 0; i < sd.getSignerCount(); i++) {
			// One certificate file per signer index, so three signers give Signer0.cer through
			// Signer2.cer.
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
	 * Each certificate becomes a recipient of the same content, so any one of the matching tokens
	 * can unwrap the key.
	 */
	public void testEnvelopedData(Vector recipients) throws Exception {
		TLEnvelopedData ed = new TLEnvelopedData("This is plain text".getBytes(), "DESede/CBC/PKCS5Padding", 128);
		for (int i = 0; i < recipients.size(); i++) {
			ed.addRecipient((X509Certificate) recipients.elementAt(i));
		}
		byte[] encoded = ed.getEncoded();
		FileOutputStream fos = new FileOutputStream("EnvelopedData.der");
		BASE64Encoder encoder = new BASE64Encoder();
		encoder.encode(encoded, fos);
		fos.close();
	}

	public void testDecryptData(Vector tokens) throws Exception {
		FileInputStream fis = new FileInputStream("EnvelopedData.der");
		BASE64Decoder decoder = new BASE64Decoder();
		// The file is decoded once, and the same bytes are parsed again for each token. Every
		// attempt therefore starts from a freshly parsed structure.
		byte[] encoded = decoder.decodeBuffer(fis);
		fis.close();
		for (int i = 0; i < tokens.size(); i++) {
			TLEnvelopedData ed = TLEnvelopedData.decode(encoded);
			// The first token that fails ends the method, so later tokens are never tried. When
			// all three succeed, the text is printed three times.
			if (ed.decryptKey((GeneralToken) tokens.elementAt(i)) == false) {
				System.out.println("Decrypt enveloped data fail");
				return;
			}
			byte[] content = ed.getData();
			System.out.println("Text:" + new String(content));
		}
	}

	public void testSignedEnvelopedData(Vector tokens, Vector recipients)
		throws Exception {
		TLSignedEnvelopedData sed = new TLSignedEnvelopedData(
			"This is plain text".getBytes(), "AES/CBC/PKCS5Padding", 128);
		// As in the single-token version, all recipients are added before any signer.
		for (int i = 0; i < recipients.size(); i++) {
			sed.addRecipient((X509Certificate) recipients.elementAt(i));
		}
		for (int i = 0; i < tokens.size(); i++) {
			sed.addSigner((GeneralToken) tokens.elementAt(i));
		}
		byte[] signedEnveloped = sed.getEncoded();
		FileOutputStream fos = new FileOutputStream(
			"SignedEnvelopedData.der");
		BASE64Encoder encoder = new BASE64Encoder();
		encoder.encode(signedEnveloped, fos);
		fos.close();
	}

	/**
	 * Takes a single token; main passes the one built last, from the third key store.
	 */
	public void testDecryptVerifyData(GeneralToken tok) throws Exception {
		FileInputStream fis = new FileInputStream("SignedEnvelopedData.der");
		BASE64Decoder decoder = new BASE64Decoder();
		TLSignedEnvelopedData sed = TLSignedEnvelopedData.decode(decoder.decodeBuffer(fis));
		fis.close();
		if (sed.decryptKey(tok) == false) {
			System.out.println("Decrypt enveloped data fail");
			return;
		}
		System.out.println("Text:" + new String(sed.getData()));
		for (int i = 0; i < sed.getSignerCount(); i++) {
			// Writes to the Signer<i>.cer names used by testVerifyData, replacing those files for
			// indices 0 to 2.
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
		return (new BufferedReader(new InputStreamReader(System.in))
			.readLine());
	}

	public static void main(String[] args) {
		TestSoftMultiAdvance testadvance = new TestSoftMultiAdvance();
		Vector tokens = new Vector();
		Vector recipients = new Vector();
		try {
			// Each block builds a token, logs in, then appends both the token and its encryption
			// certificate, keeping the two Vectors aligned by index.
			SoftToken tok = new SoftToken("keystore/Person1.pfx", "Person1");
			tok.login("12345678");
			tokens.add(tok);
			recipients.add(tok.getCert(Token.ID_ENCRYPT));

			// tok is reassigned here and again below, so after the third block it refers to the
			// third token only.
			tok = new SoftToken("keystore/Person2.pfx", "Person2");
			tok.login("12345678");
			tokens.add(tok);
			recipients.add(tok.getCert(Token.ID_ENCRYPT));

			tok = new SoftToken("keystore/Person3.pfx", "Person3");
			tok.login("12345678");
			tokens.add(tok);
			recipients.add(tok.getCert(Token.ID_ENCRYPT));
			
			System.out.println("Start generate signed data");
			testadvance.testSignedData(tokens);
			System.out.println("Start verify signed data");
			testadvance.testVerifyData();
			System.out.println("Start generate enveloped data");
			testadvance.testEnvelopedData(recipients);
			System.out.println("Start decrypt enveloped data");
			testadvance.testDecryptData(tokens);
			System.out.println("Start generate signed and enveloped data");
			testadvance.testSignedEnvelopedData(tokens, recipients);
			System.out.println("Start decrypt and verify signed and enveloped data");
			// tok still holds the third token, so only that recipient's decryption and the three
			// signer checks are exercised here.
			testadvance.testDecryptVerifyData(tok);
		} catch (Exception ex) {
			// An exception at any point, including key store loading or login, skips every later
			// stage. Only the stack trace is printed.
			ex.printStackTrace();
		}
	}

}
