/*
 * Checks the activity's keychain through its renderer: values read back unchanged, and in the
 * activity's shared preferences they exist only as Base64 of bytes that hide the plaintext. They
 * read as an empty string when missing, when the stored text is damaged, or once the key-store
 * entry under the activity's alias is deleted.
 */
package sts.gun;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;
import java.util.Base64;

import sts.game.GameActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class KeychainTest extends GunCase {
    /**
     * Reads the preference file name from the activity's private static field by reflection, so
     * the test opens the very file the keychain writes.
     */
    private SharedPreferences keychainData() {
        return gun.getSharedPreferences(ReflectionHelpers.<String>getStaticField(GameActivity.class, "ms_keychainDataPreferencesFile"), Context.MODE_PRIVATE);
    }

    @Test
    public void valuesAreStoredEncryptedAndReadBack() throws Exception {
        renderer.setKeychainValue("password", "s3cret value");
        assertEquals("s3cret value", renderer.getKeychainValue("password"));

        String stored = keychainData().getString("password", "");
        // ISO-8859-1 maps each byte to one character, so any byte string decodes and the
        // plaintext's letters would show if they were stored as is.
        assertFalse(new String(Base64.getDecoder().decode(stored), "ISO-8859-1").contains("s3cret"));
        renderer.setKeychainValue("password", "s3cret value");
        // Writing the same value again must change the stored text, so two equal values can't be
        // matched by looking at storage.
        assertNotEquals(stored, keychainData().getString("password", ""));
        assertEquals("s3cret value", renderer.getKeychainValue("password"));

        assertEquals("", renderer.getKeychainValue("missing"));

        // a new key pair clears what was stored before it
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(ReflectionHelpers.<String>getStaticField(GameActivity.class, "ms_keychainAlias"));
        // With the key entry gone, the old value reads as empty and its stored text is dropped,
        // yet a new value can then be written and read back.
        assertEquals("", renderer.getKeychainValue("password"));
        assertFalse(keychainData().contains("password"));
        renderer.setKeychainValue("password", "after");
        assertEquals("after", renderer.getKeychainValue("password"));
    }

    @Test
    public void corruptStoredValuesReadAsEmpty() {
        renderer.setKeychainValue("name", "value");
        keychainData().edit().putString("name", "not base64 at all!").commit();
        assertEquals("", renderer.getKeychainValue("name"));
        keychainData().edit().putString("name", Base64.getEncoder().encodeToString(new byte[8])).commit();
        assertEquals("", renderer.getKeychainValue("name"));
        keychainData().edit().putString("name", Base64.getEncoder().encodeToString(new byte[16])).commit();
        assertEquals("", renderer.getKeychainValue("name"));
    }
}
