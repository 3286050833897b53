/*
 * Applies a new configuration and reports the resulting state, and also holds the string decoder
 * that the adapter classes share. run() merges the JSON into Settings and posts a change event. It
 * then re-applies, syncs or resizes the geofence radius depending on which keys were sent or
 * changed, and finally calls back and logs the settings. decode() builds AES tables and round keys
 * into the static cipherState on first use. It then seeds a starting block from the name of a
 * chosen stack frame and XORs a keystream into each character, where each 128-bit block is the
 * encryption of the one before.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

class ConfigChangeTask implements Runnable {
    final BackgroundGeolocation geolocation;
    /**
     * Set once in the constructor; run() calls has() on it, so it must not be null.
     */
    private JSONObject config;
    /**
     * Only success() is ever called; if any step in run() throws, the callback is never reached.
     */
    private TSCallback callback;
    // Lookup tables and keys used by decode(): sbox, four T-tables, round keys, nonce, key frame index.
    private static Object[] cipherState;

    public ConfigChangeTask(BackgroundGeolocation geolocation, JSONObject config, TSCallback callback) {
        this.geolocation = geolocation;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Settings is updated first so that the changed() checks below see the new values.
        Settings.update(config);
        // Posted before the follow-up actions, so subscribers see the new settings before any sync
        // or radius change starts.
        EventBus.getDefault().post(new ConfigChangeEvent());

        // This tests for the key's presence in the incoming JSON, not a change of value, so
        // resending an identical value still calls applyConfigChange().
        if (config.has(decode(StringPool.get("")))) {
            geolocation.applyConfigChange();
        }
        // Sync starts only when the setting changed, a URL is set, auto-sync is on, no sync is
        // already running and the network is up.
        if (Settings.changed(decode(StringPool.get(""))) && (Settings.getUrl() != null) && Settings.getAutoSync() && !geolocation.syncManager.isSyncing() && geolocation.syncManager.hasNetworkConnection()) {
            geolocation.syncManager.sync();
        }
        if (Settings.changed(decode(StringPool.get("")))) {
            // Pushes the new radius into the geofence manager that is already running.
            geolocation.geofenceManager.setProximityRadius(Settings.getGeofenceProximityRadius());
        }
        // The callback runs after every side effect above and gets the whole state, not just the
        // changed keys.
        callback.success(Settings.getState());
        TSLog.box(decode(StringPool.get("")));
        Settings.print();
    }

    // Rotates value right by distance bits.
    private static final int rotateRight(int value, int distance) {
        // A negative distance works because Java uses only the low five bits of a shift count, so
        // value << -8 is value << 24.
        return value >>> distance | value << -distance;
    }

    // Passes each byte of the word through the S-box.
    private static final int substituteWord(byte[] sbox, int word) {
        // The low three bytes are masked with 0xff to stop sign extension; the top byte needs no
        // mask because shifting it by 24 pushes the extended bits out.
        return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                | sbox[word >> 24 & 0xff] << 24;
    }

    // Builds the AES tables and the expanded key.
    private static final void initCipher() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int x = 1;
        // Each step sets x to three times x in GF(2^8): (x >>> 7) * 283 cancels bit 8 only when
        // bit 7 was set, e.g. 128 becomes 128 ^ 27 = 155.
        for (int i = 0; i < 256; i++) {
            powers[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Zero has no inverse, so its S-box entry is set directly.
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // The powers repeat with period 255, so powers[255 - i] is the multiplicative inverse
            // of powers[i], and the loop covers every nonzero byte once.
            int inverse = powers[255 - i];
            // Copying the byte into bits 8–15 turns each right shift into an 8-bit left rotation
            // in the low byte; the (byte) cast then keeps only those 8 bits.
            int doubled = inverse | inverse << 8;
            sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++) {
            int value = sbox[i] & 0xff;
            // twice is value times two in the field, reduced the same way as above.
            int twice = value << 1 ^ (value >>> 7) * 283;
            // From low byte to high, column packs 2·s, s, s and 3·s, which is the mixed column for
            // input byte s.
            int column = (value ^ twice) << 24 ^ value << 16 ^ value << 8 ^ twice;
            table0[i] = column;
            // column >>> -8 is column >>> 24, so each table is the one before it rotated left by
            // another byte.
            table1[i] = column << 8 | column >>> -8;
            table2[i] = column << 16 | column >>> -16;
            table3[i] = column << 24 | column >>> -24;
        }
        x = 1;
        // The loop fills 30 doublings, but a four-word key reads only the first ten.
        for (int i = 0; i < 30; i++) {
            roundConstants[i] = x;
            x = x << 1 ^ (x >>> 7) * 283;
        }

        byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int keyWords = 4;
        // Four key words give ten rounds, so roundKeys holds 44 words.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int word = 0;
        for (int offset = 0; offset < 16; offset += 4) {
            // Bytes are packed little-endian, with the top byte left unmasked as in
            // substituteWord.
            roundKeys[word] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            word++;
        }
        // This reads as (rounds + 1) << 2, i.e. 44, because + binds tighter than <<.
        int totalWords = rounds + 1 << 2;
        for (int i = keyWords; i < totalWords; i++) {
            int temp = roundKeys[i - 1];
            // Every fourth word is rotated by one byte, passed through the S-box and XORed with
            // the next round constant.
            if (i % keyWords == 0) {
                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = substituteWord(sbox, temp);
            }
            roundKeys[i] = roundKeys[i - keyWords] ^ temp;
        }

        // decode() XORs these words with the key frame's name hash to form its starting block.
        int[] nonce = new int[4];
        nonce[0] = 1911397554;
        nonce[1] = -2066728359;
        nonce[2] = 478461349;
        nonce[3] = 710247541;
        Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = nonce;
        // Default frame index, kept unless locateKeyFrame() finds a match.
        state[7] = 3;
        cipherState = state;
        // This must run after cipherState is assigned, because locateKeyFrame() writes into slot
        // 7.
        locateKeyFrame();
    }

    // Finds the stack frame whose class and method name feed the decryption key.
    private static final void locateKeyFrame() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int keyFrameHash = -1807747632;
            // Starting at 1 skips the frame of getStackTrace itself; the first frame whose class
            // name plus method name hashes to keyFrameHash wins.
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName())
                            .append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // A frame that fails to read stores 4, but the scan goes on, so a later match
                    // can still replace it.
                    cipherState[7] = 4;
                }
                if (builder.toString().hashCode() == keyFrameHash) {
                    cipherState[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            // If the whole scan fails, the default of 3 is restored.
            cipherState[7] = 3;
        }
    }

    // Decrypts a string with an AES keystream seeded from the key frame's name.
    static final String decode(String data) {
        if (cipherState == null) {
            initCipher();
        }
        // The keystream depends on the class and method at the stored index of this trace, so the
        // same input decodes differently when decode is reached through a different call path.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int frame = ((Integer) cipherState[7]).intValue();
        int hashCode = (stackTrace[frame].getClassName() + stackTrace[frame].getMethodName()).hashCode();
        int[] nonce = (int[]) cipherState[6];
        // The starting block is the name hash XORed into each nonce word.
        int s0 = hashCode ^ nonce[0];
        int s1 = hashCode ^ nonce[1];
        int s2 = hashCode ^ nonce[2];
        int s3 = hashCode ^ nonce[3];
        int[] roundKeys = (int[]) cipherState[5];
        int[] table0 = (int[]) cipherState[1];
        int[] table1 = (int[]) cipherState[2];
        int[] table2 = (int[]) cipherState[3];
        int[] table3 = (int[]) cipherState[4];
        byte[] sbox = (byte[]) cipherState[0];
        // toCharArray gives a new array, so the XOR below leaves data unchanged.
        char[] chars = data.toCharArray();
        try {
            int length = chars.length;
            for (int i = 0; i < length; i++) {
                // A new block is made at i = 0, 8, 16 and so on, because one 128-bit block gives
                // eight 16-bit chars.
                if (i % 8 == 0) {
                    // Encrypt the previous block to get keystream for the next 8 chars.
                    int c0 = s0 ^ roundKeys[0];
                    int c1 = s1 ^ roundKeys[1];
                    int c2 = s2 ^ roundKeys[2];
                    int c3 = s3 ^ roundKeys[3];
                    int round;
                    // Each pass does two full rounds, so round = 4, 12, 20 and 28 cover rounds
                    // 1–8; the loop exits with round = 36 for round 9.
                    for (round = 4; round < 36; round += 8) {
                        // The table lookups combine SubBytes, ShiftRows and MixColumns: output
                        // column j takes byte 0 of word j, byte 1 of j+1, byte 2 of j+2 and byte 3
                        // of j+3.
                        int t0 = table0[c0 & 0xff] ^ table1[c1 >> 8 & 0xff] ^ table2[c2 >> 16 & 0xff]
                                ^ table3[c3 >>> 24] ^ roundKeys[round];
                        int t1 = table0[c1 & 0xff] ^ table1[c2 >> 8 & 0xff] ^ table2[c3 >> 16 & 0xff]
                                ^ table3[c0 >>> 24] ^ roundKeys[round + 1];
                        int t2 = table0[c2 & 0xff] ^ table1[c3 >> 8 & 0xff] ^ table2[c0 >> 16 & 0xff]
                                ^ table3[c1 >>> 24] ^ roundKeys[round + 2];
                        int t3 = table0[c3 & 0xff] ^ table1[c0 >> 8 & 0xff] ^ table2[c1 >> 16 & 0xff]
                                ^ table3[c2 >>> 24] ^ roundKeys[round + 3];
                        c0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                ^ roundKeys[round + 4];
                        c1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                ^ roundKeys[round + 5];
                        c2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                ^ roundKeys[round + 6];
                        c3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                ^ roundKeys[round + 7];
                    }
                    // Round 9 is the last round with MixColumns, using round-key words 36–39.
                    int t0 = table0[c0 & 0xff] ^ table1[c1 >> 8 & 0xff] ^ table2[c2 >> 16 & 0xff] ^ table3[c3 >>> 24]
                            ^ roundKeys[round];
                    int t1 = table0[c1 & 0xff] ^ table1[c2 >> 8 & 0xff] ^ table2[c3 >> 16 & 0xff] ^ table3[c0 >>> 24]
                            ^ roundKeys[round + 1];
                    int t2 = table0[c2 & 0xff] ^ table1[c3 >> 8 & 0xff] ^ table2[c0 >> 16 & 0xff] ^ table3[c1 >>> 24]
                            ^ roundKeys[round + 2];
                    int t3 = table0[c3 & 0xff] ^ table1[c0 >> 8 & 0xff] ^ table2[c1 >> 16 & 0xff] ^ table3[c2 >>> 24]
                            ^ roundKeys[round + 3];
                    // The final round uses the plain S-box and round-key words 40–43, and its
                    // output replaces s0–s3, so the next block encrypts this one.
                    int last = round + 4;
                    s0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last];
                    s1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                    s2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                    s3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                // Each state word gives two chars, its high 16 bits for the even slot and its low
                // 16 bits for the odd one; e.g. i = 5 uses the low half of s2.
                switch (i % 8) {
                    case 0:
                        // The (char) cast keeps the low 16 bits, so s0 >> 16 contributes its upper
                        // half whatever the sign extension.
                        chars[i] = (char) (s0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (s0 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (s1 >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (s1 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (s2 >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (s2 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (s3 >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (s3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Return whatever has been decoded so far.
        }
        // Because the array is XORed in place, characters after a failure keep their input values.
        return new String(chars);
    }
}
