/*
 * Forwards change-pace results to an optional task callback, and holds a string decoder built on
 * AES-style tables. The first decrypt call builds an S-box, four lookup tables, round constants
 * and an expanded key into the static TAG array, then initTag stores a stack depth in TAG[7]. Each
 * decrypt call hashes the class and method name of the stack frame at that depth and mixes the
 * hash into four fixed words. It then runs those words through repeated block rounds to make a key
 * stream, which it XORs into the characters, so the same input gives different output from
 * different callers.
 */
package com.dorbefen.locationmanager;

import android.support.annotation.Nullable;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;

class ChangePaceCallback2 implements TSCallback {
    /**
     * May be null; both callbacks then skip forwarding.
     */
    private BackgroundGeolocation.ChangePaceTask task;
    final  BackgroundGeolocationService service;

    public ChangePaceCallback2(BackgroundGeolocationService service, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        this.service  = service;
        this.task     = task;
    }

    @Override
    public void success(Object object) {
        if (task != null) {
            task.getCallback().success(object);
        }
    }

    @Override
    public void error(Object object) {
        // Cleared before forwarding and even with no task, so any failed pace change resets
        // service.moving.
        service.moving = null;
        if (task != null) {
            task.getCallback().error(object);
        }
    }

    /**
     * Rotates right by n bits; with n = 8 the low byte moves to the top, so 0x11223344 becomes
     * 0x44112233.
     */
    private static final int rotateRight(int x, int n) {
        return (x >>> n) | (x << (32-n));
    }

    private static final int subWord(final byte[] sbox, int w) {
        int fallback = sbox[14] << 16;
        try {
            // Looks up each of the four bytes of w in sbox and repacks the results in the same
            // byte positions.
            return (sbox[w & 0xFF] & 0xFF) |
                   (sbox[(w >> 8) & 0xFF] & 0xFF) << 8 |
                   (sbox[(w >> 16) & 0xFF] & 0xFF) << 16 |
                   sbox[(w >> 24) & 0xFF] << 24;
        } catch (Exception e) {
            try {
                return sbox[w & 0x7F] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    private static final void initTables() {
        final int[] j = new int[256];
        final byte[] k = new byte[256];
        final int[] l = new int[256];
        final int[] m = new int[256];
        final int[] n = new int[256];
        final int[] o = new int[256];
        final int[] p = new int[30];

        // Fills j with powers of 3 in GF(2^8): v ^= 2v, reduced by 0x11B when bit 7 overflows, so
        // v runs 1, 3, 5, 15, and so on.
        for (int i=0, v=1; i<256; i++) {
            j[i] = v;
            // multiply by generator (3)
            v ^= (v<<1) ^ ((v>>>7) * 0x11B);
        }

        // generate S-Box
        k[0] = (byte) 0x63;
        // The inverse of j[i] is j[255-i]; copying inv into bits 8 to 15 lets the right shifts act
        // as byte rotations for the affine step. Zero has no inverse, which is why k[0] is set on
        // its own.
        for (int i = 0; i < 255; i++) {
            int inv = j[255-i];
            inv |= inv << 8;
            k[j[i]] = (byte) ((inv ^ (inv >> 4) ^ (inv >> 5) ^
              (inv >> 6) ^ (inv >> 7)) ^ 0x63);
        }
        // generate Tables
        for (int i = 0; i < 256; i++) {
            // b is 2a in the field, and l packs 3a, a, a, 2a; because Java masks shift counts to
            // five bits, c >>> -8 equals c >>> 24, so m, n and o are l rotated left by 8, 16 and
            // 24 bits.
            int a = k[i] & 0xff;
            int b = (a << 1) ^ ((a >>> 7) * 0x11B);
            l[i] = (a ^ b) << 24 | a << 16 | a << 8 | b;
            int c = l[i];
            m[i] = (c << 8) | (c >>> -8);
            n[i] = (c << 16) | (c >>> -16);
            o[i] = (c << 24) | (c >>> -24);
        }
        // generate round constants
        for (int i = 0, v = 1; i < 30; i++) {
            p[i] = v;
            v = (v << 1) ^ ((v >>> 7) * 0x11B);
        }
        final byte[] q = new byte[16];
        try {
            q[ 0] = (byte) 0;
            q[ 1] = (byte) 0;
            q[ 2] = (byte) 0;
            q[ 3] = (byte) 0;
            q[ 4] = (byte) 0;
            q[ 5] = (byte) 0;
            q[ 6] = (byte) 0;
            q[ 7] = (byte) 0;
        } finally {
            q[ 8] = (byte) 0;
            q[ 9] = (byte) 0;
            q[10] = (byte) 0;
            q[11] = (byte) 0;
            q[12] = (byte) 0;
            q[13] = (byte) 0;
            q[14] = (byte) 0;
            q[15] = (byte) 0;
        }
        // r is the key length in words; s gets (4 + 6 + 1) * 4 = 44 words, eleven round keys of
        // four words each.
        int r = 4;
        int[] s = new int[((r + 6) + 1) * 4];
        byte[] t = q; int u = 0;

        // The first four words are packed little-endian from q.
        for (int i = 0; i < r; ++i) {
            s[i] = (t[u] & 0xFF) | (t[u + 1] & 0xFF) << 8 | (t[u + 2] & 0xFF) << 16 | t[u + 3] << 24;
            u += 4;
        }
        for (int i = r, iTemp = 0; i < (r + 6 + 1) * 4; ++i) {
            // The index expression reduces to i - 1, and likewise to i - r below, so each new word
            // is the word four places back XORed with the previous word. Every fourth word first
            // passes through rotateRight, subWord and a round constant.
            iTemp = s[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % r == 0)
                iTemp = subWord(k, rotateRight(iTemp, 8)) ^ p[i / r - 1];
            else if (r > 6 && i % r == 4)
                iTemp = subWord(k, iTemp);
            s[(i >> 2) * 4 + (i & 3)] = s[((i - r) >> 2) * 4 + ((i - r) & 3)] ^ iTemp;
        }

        // init TAG; slot 7 holds the stack depth set by initTag
        TAG = new Object[] { k, l, m, n, o, s, new int[] { 696858394, 406218034, -158839958, 976866212 }, 3 };
        // TAG must exist before initTag writes slot 7; if no frame matches, the 3 set here stays.
        initTag();
    }

    // Finds the stack depth of the frame whose class and method name hash matches
    private static final void initTag() {
        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            // Starts at 1 and stops at the first frame whose class-plus-method string hash equals
            // the constant, storing that frame's index.
            for (int i=1, sLength=ste.length; i<sLength; i++) {
                StringBuilder d = new StringBuilder();
                try {
                    d.append(ste[i].getClassName())
                    .append(ste[i].getMethodName());
                } catch (Exception e) {
                    // The finally block still runs the hash test, so a later match can still
                    // replace this 4.
                    TAG[7] = 4;
                } finally {
                    if (d.toString().hashCode() == 1397640360) {
                        TAG[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            TAG[7] = 3;
        }
    }

    /**
     * Slot 0 holds the S-box, 1 to 4 the tables, 5 the round keys, 6 four seed words and 7 the
     * stack depth; it stays null until the first decrypt.
     */
    private static Object[] TAG;

    // Decodes a string with a key stream derived from the calling class and method name
    static String decode(String string) { return decrypt(string); }

    static final String decrypt(String string) {
        char[] chars;
        if (TAG==null)
            initTables();
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // The depth is fixed, so calling through decode adds a frame and hashes a different frame
        // than calling decrypt directly.
        int hSum = (ste[(int) TAG[7]].getClassName() + ste[(int) TAG[7]].getMethodName()).hashCode();

        int s0 = hSum ^ ((int[]) TAG[6])[0];
        int s1 = hSum ^ ((int[]) TAG[6])[1];
        int s2 = hSum ^ ((int[]) TAG[6])[2];
        int s3 = hSum ^ ((int[]) TAG[6])[3];
        int t0, t1, t2, t3, r;
        int[] s = (int[]) TAG[5];
        int[] l = (int[]) TAG[1];
        int[] m = (int[]) TAG[2];
        int[] n = (int[]) TAG[3];
        int[] o = (int[]) TAG[4];

        byte[] k = (byte[]) TAG[0];
        chars = string.toCharArray();

        try {
            for (int i = 0, length = chars.length; i < length; i++) {
                // Every eighth character the state is encrypted in place, in output-feedback
                // fashion, giving eight 16-bit values; a 10-character string uses blocks at i = 0
                // and i = 8, and characters 8 and 9 take s0.
                if (i % 8 == 0) {
                    int p;
                    t0 = s0 ^ s[p = 0];
                    t1 = s1 ^ s[p + 1];
                    t2 = s2 ^ s[p + 2];
                    t3 = s3 ^ s[p + 3];
                    // r counts table rounds and the loop alternates between the s and t words:
                    // nine rounds use round keys 4 to 39, leaving p at 40 for the S-box-only final
                    // round below.
                    for (r = 9, p = 4;;) {
                        s0 = l[t0 & 0xff] ^ m[(t1 >> 8) & 0xff] ^ n[(t2 >> 16) & 0xff] ^ o[t3 >>> 24] ^ s[p];
                        s1 = l[t1 & 0xff] ^ m[(t2 >> 8) & 0xff] ^ n[(t3 >> 16) & 0xff] ^ o[t0 >>> 24] ^ s[p + 1];
                        s2 = l[t2 & 0xff] ^ m[(t3 >> 8) & 0xff] ^ n[(t0 >> 16) & 0xff] ^ o[t1 >>> 24] ^ s[p + 2];
                        s3 = l[t3 & 0xff] ^ m[(t0 >> 8) & 0xff] ^ n[(t1 >> 16) & 0xff] ^ o[t2 >>> 24] ^ s[p + 3];
                        p += 4;
                        if (--r == 0)
                            break;
                        t0 = l[s0 & 0xff] ^ m[(s1 >> 8) & 0xff] ^ n[(s2 >> 16) & 0xff] ^ o[s3 >>> 24] ^ s[p];
                        t1 = l[s1 & 0xff] ^ m[(s2 >> 8) & 0xff] ^ n[(s3 >> 16) & 0xff] ^ o[s0 >>> 24] ^ s[p + 1];
                        t2 = l[s2 & 0xff] ^ m[(s3 >> 8) & 0xff] ^ n[(s0 >> 16) & 0xff] ^ o[s1 >>> 24] ^ s[p + 2];
                        t3 = l[s3 & 0xff] ^ m[(s0 >> 8) & 0xff] ^ n[(s1 >> 16) & 0xff] ^ o[s2 >>> 24] ^ s[p + 3];
                        p += 4;
                        --r;
                    }
                    t0 = k[s0 & 0xff] & 0xff ^ (k[(s1 >> 8) & 0xff] & 0xff) << 8 ^ (k[(s2 >> 16) & 0xff] & 0xff) << 16 ^ k[s3 >>> 24] << 24 ^ s[p++];
                    t1 = k[s1 & 0xff] & 0xff ^ (k[(s2 >> 8) & 0xff] & 0xff) << 8 ^ (k[(s3 >> 16) & 0xff] & 0xff) << 16 ^ k[s0 >>> 24] << 24 ^ s[p++];
                    t2 = k[s2 & 0xff] & 0xff ^ (k[(s3 >> 8) & 0xff] & 0xff) << 8 ^ (k[(s0 >> 16) & 0xff] & 0xff) << 16 ^ k[s1 >>> 24] << 24 ^ s[p++];
                    t3 = k[s3 & 0xff] & 0xff ^ (k[(s0 >> 8) & 0xff] & 0xff) << 8 ^ (k[(s1 >> 16) & 0xff] & 0xff) << 16 ^ k[s2 >>> 24] << 24 ^ s[p++];
                    s0 = t0;
                    s1 = t1;
                    s2 = t2;
                    s3 = t3;
                }
                // Each state word supplies two characters, high half first; the compound XOR keeps
                // the low 16 bits, so applying the same stream twice restores the input.
                switch (i % 8) {
                    case 0:
                        chars[i] ^= s0 >> 16;
                        break;
                    case 1:
                        chars[i] ^= s0;
                        break;
                    case 2:
                        chars[i] ^= s1 >> 16;
                        break;
                    case 3:
                        chars[i] ^= s1;
                        break;
                    case 4:
                        chars[i] ^= s2 >> 16;
                        break;
                    case 5:
                        chars[i] ^= s2;
                        break;
                    case 6:
                        chars[i] ^= s3 >> 16;
                        break;
                    case 7:
                        chars[i] ^= s3;
                        break;
                }
            }
        } catch (Exception e) {
            // return what has been decoded so far
        }
        return new String(chars);
    }
}
