/*
 * Drives E2eCryptoPlugin's actions through CordovaHost and checks both the OK and ERROR answers
 * and their texts. The checks cover key creation as hex, AES and RSA round trips, and signatures.
 * They also check that a total key saved earlier can be put back through a separate E2eCryptoLib
 * object. The last test loads a second copy of the plugin classes to reach the plugin's answer
 * when the native library fails to load.
 */
package com.kt.E2eCryptoLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import example.CordovaHost;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

// The library keeps the user's key for the whole process, so each test that needs one makes it.
@RunWith(RobolectricTestRunner.class)
public class E2eCryptoPluginTest {
    private CordovaHost host;

    @Before
    public void startHost() throws Exception {
        host = new CordovaHost();
    }

    private PluginResult call(String action, String... args) {
        // Every argument goes to the plugin as a JSON string.
        return host.exec("E2eCryptoPlugin", action, new JSONArray(java.util.Arrays.asList(args)));
    }

    private String ok(String action, String... args) {
        PluginResult result = call(action, args);
        // The plugin's message is the assertion text, so a failing call shows the reason it gave.
        assertEquals(result.getStrMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    private String error(String action, String... args) {
        PluginResult result = call(action, args);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    @Test
    public void versionIsTheLibrarysText() {
        assertFalse(ok("callGetVersion").isEmpty());
    }

    @Test
    public void createdKeyGivesTotalAndPublicKeyAsHex() {
        assertEquals("success", ok("callCreateTotalKey"));
        String totalKey = ok("callGetTotalKey");
        String publicKey = ok("callGetPublicKey");
        // Both keys must be lowercase hex with an even count of digits, that is, whole bytes.
        assertTrue(totalKey.matches("([0-9a-f]{2})+"));
        assertTrue(publicKey.matches("([0-9a-f]{2})+"));
        assertNotEquals(totalKey, publicKey);
    }

    @Test
    public void aesRoundTripsAndAnotherKeyFails() {
        String key = ok("callCreateAesKey");
        String cipher = ok("callEncryptAES", key, "안녕하세요, AES");
        assertEquals("안녕하세요, AES", ok("callDecryptAES", key, cipher));
        // A second, new AES key fails on the same cipher text, and the failure is an ERROR
        // carrying this text.
        assertEquals("wrong key or damaged text", error("callDecryptAES", ok("callCreateAesKey"), cipher));
    }

    @Test
    public void rsaRoundTripsWithTheOwnKey() {
        ok("callCreateTotalKey");
        String cipher = ok("callEncryptRSA", ok("callGetPublicKey"), "안녕하세요, RSA");
        assertEquals("안녕하세요, RSA", ok("callDecryptRSA", cipher));
    }

    @Test
    public void signatureVerifiesOnlyForItsTextAndKey() {
        ok("callCreateTotalKey");
        String publicKey = ok("callGetPublicKey");
        String signature = ok("callSign", "서명할 글");
        assertEquals("verified", ok("callVerifySign", "서명할 글", signature, publicKey));
        // The signature no longer verifies once the signed text has changed.
        error("callVerifySign", "바뀐 글", signature, publicKey);
        // A new total key replaces the old one, so the old signature fails against the new public
        // key.
        ok("callCreateTotalKey");
        error("callVerifySign", "서명할 글", signature, ok("callGetPublicKey"));
    }

    @Test
    public void savedTotalKeyIsRestoredAndBadHexKeepsIt() {
        ok("callCreateTotalKey");
        String savedKey = ok("callGetTotalKey");
        String cipher = ok("callEncryptRSA", ok("callGetPublicKey"), "다시 읽을 글");
        // Replacing the key makes the earlier RSA cipher text unreadable until the saved key is
        // put back.
        ok("callCreateTotalKey");
        assertEquals("wrong key or damaged text", error("callDecryptRSA", cipher));

        // Setting the key through a separate E2eCryptoLib object changes what the plugin decrypts
        // with, because the key is held for the whole process.
        E2eCryptoLib lib = new E2eCryptoLib();
        assertTrue(lib.setTotalKeyString(savedKey));
        // Text that is not hex returns false with "bad hex" and leaves the restored key in place,
        // so the decrypt below still succeeds.
        assertFalse(lib.setTotalKeyString("not hex"));
        assertEquals("bad hex", lib.getErrorMessage());
        assertEquals("다시 읽을 글", ok("callDecryptRSA", cipher));
    }

    @Test
    public void unknownActionAndMissingArgumentAreAnsweredByCordova() {
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call("callNoSuchAction").getStatus());
        // callEncryptAES needs a key and a text, so a single argument makes Cordova answer
        // JSON_EXCEPTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), call("callEncryptAES", "00").getStatus());
    }

    // A library already loaded by this class loader cannot be loaded by another: a second copy of
    // the plugin's classes then meets a library that fails to load.
    @Test
    public void libraryThatFailsToLoadIsAnsweredAsAnError() throws Exception {
        // This call loads the native library through the test's own class loader first, which is
        // what makes the copy's load fail.
        ok("callGetVersion");
        ClassLoader secondCopy = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()},
                getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    // Classes outside com.kt. come from the parent, so CordovaPlugin is the same
                    // class in both loaders and the cast below holds.
                    if (!name.startsWith("com.kt.")) {
                        return super.loadClass(name, resolve);
                    }
                    // A class this loader has already defined is reused; defining it a second time
                    // would throw a LinkageError.
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        // addService puts this copy in place of the plugin object built from config.xml for the
        // same service name.
        host.addService("E2eCryptoPlugin", (CordovaPlugin) secondCopy.loadClass(E2eCryptoPlugin.class.getName())
                .getDeclaredConstructor().newInstance());
        assertEquals("Fail to load library", error("callGetVersion"));
    }
}
