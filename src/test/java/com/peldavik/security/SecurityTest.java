/*
 * Exercises RSAUtils, SecurityUtils and License under Robolectric with a fresh 1024-bit key pair,
 * Base64-encoded, that is made before each test. Text encrypted with either key must decrypt with
 * the other, and the ciphertext is hex. The device-key, licence-writing and build-date checks run
 * against the stubbed sign-in state and an overridden system property.
 */
package com.peldavik.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private static final String PADDING = "RSA/NONE/PKCS1Padding";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String text;
    private String publicKey;
    private String privateKey;

    @Before
    public void makeKeys() throws Exception {
        // the key algorithm by its object identifier
        KeyPairGenerator generator = KeyPairGenerator.getInstance("1.2.840.113549.1.1.1");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        privateKey = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT);
        StringBuilder builder = new StringBuilder();
        // Forty "line i " pieces make 70 + 240 = 310 characters, more than one encryption block
        // holds, so the multi-block path is used.
        for (int i = 0; i < 40; i++) {
            builder.append("line ").append(i).append(' ');
        }
        text = builder.toString();
    }

    @Test
    public void encryptedByOneKeyIsDecryptedByTheOther() throws Exception {
        String byPublic = RSAUtils.rsaEncryptByPublicKey(text, PADDING, publicKey);
        String byPrivate = RSAUtils.rsaEncryptByPrivateKey(text, PADDING, privateKey);

        assertEquals(text, RSAUtils.rsaDecryptByPrivateKey(byPublic, PADDING, privateKey));
        assertEquals(text, RSAUtils.rsaDecryptByPublicKey(byPrivate, PADDING, publicKey));
        // A 1024-bit key with this padding encrypts at most 117 bytes into each 128-byte block,
        // and each byte becomes two hex digits: (310 + 116) / 117 = 3 blocks, and 3 * 128 * 2 =
        // 768 characters.
        assertEquals((text.length() + 116) / 117 * 128 * 2, byPublic.length());
        assertEquals(byPublic, SecurityUtils.toHex(SecurityUtils.toByte(byPublic)));
    }

    @Test
    public void deviceKeyEncryptionRefusesWhileNotSignedIn() throws Exception {
        // CloudUtils.Verified stays false in these runs, and the device-key call is expected to
        // give null instead of ciphertext.
        assertNull(RSAUtils.rsaEncryptByPublicKey(text));
    }

    @Test
    public void licenceFileIsReadWithThePublicKey() throws Exception {
        File licence = folder.newFile();
        try (FileWriter writer = new FileWriter(licence)) {
            writer.write(RSAUtils.rsaEncryptByPrivateKey(text, PADDING, privateKey));
        }

        // The file holds ciphertext made with the private key, and readLincense must turn it back
        // into the text using the public key.
        assertEquals(text, License.readLincense(licence.getPath(), publicKey));
    }

    @Test
    public void licenceIsNotWrittenOutsideTheLicensedPackage() throws Exception {
        File licence = new File(folder.getRoot(), "licence");

        License.genLicense(RuntimeEnvironment.getApplication(), licence.getPath(), "1", "user", "user@example.org");

        assertFalse(licence.exists());
    }

    @Test
    public void buildDateInThePastIsVerified() {
        // The build date is given in seconds and set to one hour before now.
        ShadowSystemProperties.override("ro.build.date.utc", String.valueOf(System.currentTimeMillis() / 1000 - 3600));

        assertTrue(License.timeVerified());
    }
}
