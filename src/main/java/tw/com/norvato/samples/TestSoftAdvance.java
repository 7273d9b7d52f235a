/*
 * Runs the same six-stage sign, envelope, and decrypt-verify flow, but with a SoftToken built from
 * a PFX key store path and a name. SignedData.der is written and read as raw bytes. The two
 * enveloped files are written as Base64 text and read back through a Base64 decoder, so each
 * reader must match how its writer encoded. main prompts for the PIN, runs the stages in order,
 * and logs out.
 */
package tw.com.norvato.samples;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.X509Certificate;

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
 *	Description:  test TLSignedData, TLEnvelopedData and TLSignedEnvelopedData using software token
 */

public class TestSoftAdvance {

	/**
	 * Takes a GeneralToken, so the SoftToken from main fits here. The output is raw bytes,
	 * matching the binary read in testVerifyData.
	 */
	public void testSignedData(GeneralToken tok) throws FileNotFoundException, IOException, TokenException {
		TLSignedData sd = new TLSignedData("This is plain text".getBytes());
		sd.addSigner(tok);
		byte[] signed = sd.getEncoded();
		FileOutputStream fos = new FileOutputStream("SignedData.der");
		fos.write(signed);
		fos.close();
	}

	public void testVerifyData() throws Exception {
		FileInputStream fis = new FileInputStream("SignedData.der");
		// The file is read whole as binary because testSignedData wrote it without Base64.
		byte[] b = new byte[fis.available()];
		fis.read(b);
		fis.close();
		TLSignedData sd = TLSignedData.decode(b);
		for (int i = 0; i < sd.getSignerCount(); i++) {
			FileOutputStream fos = new FileOutputStream("Signer" + i + ".cer");
			fos.write(sd.getSignerCertificate(i).getEncoded());
			fos.close();
			if (sd.verify(i))
				System.out.println("Verify signer " + i + " success");
			else
				System.out.println("Verify signer " + i + " fail");
		}
	}

	public void testEnvelopedData(X509Certificate recipient) throws Exception {
		TLEnvelopedData ed = new TLEnvelopedData("This is plain text".getBytes(), "DESede/CBC/PKCS5Padding", 128);
		ed.addRecipient(recipient);
		byte[] encoded = ed.getEncoded();
		FileOutputStream fos = new FileOutputStream("EnvelopedData.der");
		// The encoder writes Base64 text to the stream, so despite its .der name this file holds
		// text. testDecryptData must decode it before parsing.
		BASE64Encoder encoder = new BASE64Encoder();
		encoder.encode(encoded, fos);
		fos.close();
	}

	public void testDecryptData(GeneralToken tok) throws Exception {
		FileInputStream fis = new FileInputStream("EnvelopedData.der");
		BASE64Decoder decoder = new BASE64Decoder();
		// decodeBuffer consumes the stream and returns the binary encoding. The stream is closed
		// only after parsing.
		TLEnvelopedData ed = TLEnvelopedData.decode(decoder.decodeBuffer(fis));
		fis.close();
		// A false result means the token could not recover the content key. The method prints a
		// message and stops without reading content.
		if (ed.decryptKey(tok) == false) {
			System.out.println("Decrypt enveloped data fail");
			return;
		}
		byte[] content = ed.getData();
		System.out.println("Text:" + new String(content));
	}

	public void testSignedEnvelopedData(GeneralToken tok, X509Certificate recipient) throws Exception {
		// Uses AES in CBC mode with PKCS5 padding. The recipient is added before the signer, and
		// the output is stored as Base64 like the enveloped file.
		TLSignedEnvelopedData sed = new TLSignedEnvelopedData("This is plain text".getBytes(), "AES/CBC/PKCS5Padding", 128);
		sed.addRecipient(recipient);
		sed.addSigner(tok);
		byte[] signedEnveloped = sed.getEncoded();
		FileOutputStream fos = new FileOutputStream("SignedEnvelopedData.der");
		BASE64Encoder encoder = new BASE64Encoder();
		encoder.encode(signedEnveloped, fos);
		fos.close();
	}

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
			// Signer certificates go to SignerRecipient<i>.cer, so they do not replace the
			// Signer<i>.cer files written by testVerifyData.
			FileOutputStream fos = new FileOutputStream("SignerRecipient" + i + ".cer");
			fos.write(sed.getSignerCertificate(i).getEncoded());
			fos.close();
			if (sed.verify(i))
				System.out.println("Verify signer " + i + " success");
			else
				System.out.println("Verify signer " + i + " fail");
		}
	}

	/**
	 * Read a line from stdin
	 */
	public static String readLine(String prompt) throws IOException {
		System.out.print(prompt);
		return (new BufferedReader(new InputStreamReader(System.in)).readLine());
	}

	public static void main(String[] args) {
			TestSoftAdvance testadvance = new TestSoftAdvance();
			// The token is built from a key store path and a name, with no I/O in the try yet.
			// Login uses a PIN typed on stdin.
			SoftToken tok = new SoftToken("keystore/Person1.pfx", "Person1");
			try {
				tok.login(readLine("Please enter PIN"));
				System.out.println("Start generate signed data");
				testadvance.testSignedData(tok);
				System.out.println("Start verify signed data");
				testadvance.testVerifyData();
				System.out.println("Start generate enveloped data");
				// The token's own encryption certificate is the recipient, so the same token can
				// decrypt in the next stage.
				testadvance.testEnvelopedData(tok.getCert(Token.ID_ENCRYPT));
				System.out.println("Start decrypt enveloped data");
				testadvance.testDecryptData(tok);
				System.out.println("Start generate signed and enveloped data");
				testadvance.testSignedEnvelopedData(tok, tok.getCert(Token.ID_ENCRYPT));
				System.out.println("Start decrypt and verify signed and enveloped data");
				testadvance.testDecryptVerifyData(tok);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// logout runs after the try whether the stages finished or an exception was caught and
			// printed.
			tok.logout();
		}
}
