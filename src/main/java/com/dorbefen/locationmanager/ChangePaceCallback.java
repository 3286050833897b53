/*
 * Forwards success and error results from a TSCallback to the callback of an optional
 * ChangePaceTask, and also holds a static string routine that the logging class depends on. On
 * first use, initTables builds AES lookup tables and a 44-word expanded key, stores them in the
 * shared static tables array, and then calls findCallerIndex to record a stack depth in tables[7].
 * decryptString hashes the class and method name of the frame at that depth, mixes the hash into
 * four fixed words, and runs that state repeatedly through the AES rounds to produce a key stream.
 * It XORs that stream into the input characters. Because only XOR touches the text, applying the
 * routine twice from the same calling frame returns the input unchanged.
 */
package com.dorbefen.locationmanager;

import android.support.annotation.Nullable;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;

class ChangePaceCallback implements TSCallback {

    final BackgroundGeolocationService service;

    /**
     * May be null. Both success and error then do nothing, so the result is dropped without any
     * signal.
     */
    private BackgroundGeolocation.ChangePaceTask changePaceTask;

    public ChangePaceCallback(BackgroundGeolocationService service, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        this.service = service;
        this.changePaceTask = task;
    }

    @Override
    public void success(Object set) {
        if (changePaceTask != null) {
            changePaceTask.getCallback().success(set);
        }
    }

    @Override
    public void error(Object error) {
        if (changePaceTask != null) {
            changePaceTask.getCallback().error(error);
        }
    }private static Object[] tables;

    /**
     * Rotates x right by n bits through x >>> n | x << -n, because Java masks shift counts to five
     * bits and -n acts as 32 - n; for example rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int x, int n) {
        int prev = x;
        int rotate = n;
        int carry = rotate + prev >> 24;

        if ( 0 == 0) {
            int check = 3;
            rotate = x >>> n | x << -n;
        } else {
            Object ignored = null;
            int tmp = 0;
            if (tmp == 0) {
                tmp++;
                rotate = prev + carry;
            } else {
                Object spare = null;
            }
        }
        return rotate;
    }

    private static final int substituteWord(byte[] sbox, int word) {
        int result;
        result = sbox[14] << 16;
        int tmp = 0;
        Exception tmpEx = null;
        while (true) {
            if (tmp != 0) {
                Exception tmpEx1 = tmpEx;
                int tmp1 = 0;
                Exception tmpEx2 = null;
                while (tmp1 == 0){
                    try {
                        tmp1 = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception expX) {
                        tmpEx2 = expX;
                    }
                }
                Exception expX = tmpEx2;
                return result;
            }
            try {
                tmp = 3;
                // Replaces each of the four little-endian bytes of word through sbox; the top byte
                // is left unmasked because << 24 discards any sign-extended bits.
                result = (sbox[word & 0xff] & 0xff) |
                        ((sbox[(word >> 8) & 0xff] & 0xff) << 8) |
                        ((sbox[(word >> 16) & 0xff] & 0xff) << 16) |
                        (sbox[(word >> 24) & 0xff] << 24);
                return result;
            } catch (Exception exp) {
                tmpEx = exp;
            }
        }
    }

    // Builds the S-box, the round tables and the expanded key, then locates the caller frame.
    private static final void initTables() {
        int state = 0;
        int state2 = 0;
        int[] exp = new int[256];
        byte[] sbox = new byte[256];
        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];
        int[] rcons = new int[30];
        long max = Long.MAX_VALUE;
        int x = 1;
        // Fills exp with the powers of 3 in GF(2^8): x ^ (x << 1) multiplies by 3, and XOR with
        // 0x11b when bit 7 was set reduces the result back to eight bits, so x runs 1, 3, 5, 15,
        // 17 and so on.
        for (int i = 0; i < 256; ++i) {
            exp[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }
        // Zero is never a power of 3 and so has no entry in exp, so its S-box value is set
        // directly.
        sbox[0] = 0x63;
        int state3 = 0;
        Exception expX = null;
        do {
            if (state3 != 0) {
                Exception e = expX;
                break;
            }
            try {
                state3 = 2;
                // The inverse of exp[i] is exp[255 - i]. Doubling y into the next byte lets the
                // right shifts act as 8-bit rotations for the affine step, and the byte cast keeps
                // the low eight bits; i covers 0 to 254, which reaches every nonzero value once.
                for (int i = 0; i < 0xff; ++i) {
                    int y = exp[0xff - i];
                    y |= (y << 8);
                    sbox[exp[i]] = (byte) ((y ^ (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7) ^ 0x63));
                }
                for (int i = 0; i < 256; ++i) {
                    int s = sbox[i] & 0xff;
                    // Shift binds tighter than ^, so this computes (s << 1) ^ reduction, which is
                    // 2 times s in GF(2^8); s3 becomes 3 times s.
                    int s2 = s << 1 ^ ((s >>> 7) * 0x11b);
                    int s3 = s2;
                    s3 ^= s;
                    // Packs the column 3s, s, s, 2s from the high byte to the low byte. Te1 to Te3
                    // are the same word rotated left by 8, 16 and 24, so one S-box lookup serves
                    // every byte position in a round.
                    int w = (s3 << 24) ^ (s << 16) ^ (s << 8) ^ s2;
                    w &= 0xffffffff;
                    Te0[i] = w;
                    Te1[i] = w << 8 | (w >>> 24);
                    Te2[i] = w << 16 | (w >>> 16);
                    Te3[i] = w << 24 | (w >>> 8);
                }
                int c = 1;
                // Round constants are the powers of 2 in GF(2^8); after 0x80 the reduction gives
                // 0x1b and then 0x36. Only the first ten are read, for i / 4 - 1 from 0 to 9.
                for (int i = 0; i < 30; ++i) {
                    rcons[i] = c;
                    c = c << 1 ^ ((c >>> 7) * 0x11b);
                }
            } catch (Exception exp2) {
                expX = exp2;
                continue;
            }
            break;
        } while (true);
        // Sets the 16 key bytes in two halves; the second half sits in finally, so it is written
        // however the first loop ends.
        byte[] key = new byte[16];
        int state4 = 0;
        Exception expX2 = null;
        try {
            do {
                if (state4 != 0) {
                    Exception e2 = expX2;
                    Exception expGreat = e2;
                    break;
                }
                try {
                    state4++;
                    key[0] = (byte) 0x00;
                    key[1] = (byte) 0x00;
                    key[2] = (byte) 0x00;
                    key[3] = (byte) 0x00;
                    key[4] = (byte) 0x00;
                    key[5] = (byte) 0x00;
                    key[6] = (byte) 0x00;
                    key[7] = (byte) 0x00;
                    break;
                } catch (Exception ex) {
                    expX2 = ex;
                }
            } while (true);
        } finally {
            key[8] = (byte) 0x00;
            key[9] = (byte) 0x00;
            key[10] = (byte) 0x00;
            key[11] = (byte) 0x00;
            key[12] = (byte) 0x00;
            key[13] = (byte) 0x00;
            key[14] = (byte) 0x00;
            key[15] = (byte) 0x00;
        }
        // A 4-word key gives 10 rounds, and rk holds 11 groups of four words: the initial
        // whitening key plus one group per round.
        final int KC = 4;
        final int KR = KC + 6;
        int rk[] = new int [(KR + 1)*4];
        int tmp = 0;
        Exception tmpEx = null;
        // A pass that completes leaves tmp nonzero, so the next iteration breaks; a pass that
        // throws also leaves tmp set and ends the loop the same way.
        do {
            if (tmp != 0) {
                Exception tmpEx1 = tmpEx;
                break;
            }
            try {
                tmp += 3;
                int i = 0, j = 0;
                while ((j < 16)) {
                    // For non-negative i, (i >> 2) * 4 + (i & 3) equals i, so the first four words
                    // are stored in order. Each word is built from four key bytes, lowest byte
                    // first.
                    int k = (i >> 2)*4 + (i & 3);
                    rk[k] = (key[j]&0xff) | ((key[j + 1]&0xff) << 8) | ((key[j + 2]&0xff) << 16) | (key[j + 3] << 24);
                    j += 4;
                    i++;
                }
                int n = (KR + 1)*4;
                for (i = KC; (i < n); i++) {
                    int temp = rk[(i - 1 >> 2)*4 + (i - 1 & 3)];

                    // Every fourth word is rotated by a byte, substituted and XORed with a round
                    // constant; i = 4 uses rcons[0] = 1 and i = 40 uses rcons[9] = 0x36. The KC >
                    // 6 branch can't apply while KC is 4.
                    if ((i % KC == 0)) {
                        temp = substituteWord(sbox, ChangePaceCallback.rotateRight(temp, 8)) ^ rcons[i / KC - 1];
                    } else if ((KC > 6 && i % KC == 4)) {
                        temp = substituteWord(sbox, temp);
                    }

                    int k = (i - KC >> 2)*4 + (i - KC & 3), l = (i >> 2)*4 + (i & 3);
                    rk[l] = rk[k] ^ temp;
                }
            } catch (Exception ex) {
                tmpEx = ex;
            }
        } while (true);
        // Four fixed words that decryptString XORs with the caller hash to seed the cipher state.
        int str[] = { 1488853592, -1267663083, -1524372212, -184246607 };
        // Layout read by decryptString: 0 is the S-box, 1 to 4 are Te0 to Te3, 5 is the expanded
        // key, 6 holds the seed words and 7 holds the stack depth.
        Object[] tableTMP = new Object[8];
        tableTMP[0] = sbox;
        tableTMP[1] = Te0;
        tableTMP[2] = Te1;
        tableTMP[3] = Te2;
        tableTMP[4] = Te3;
        tableTMP[5] = rk;
        tableTMP[6] = str;
        // Default depth, kept when findCallerIndex finds no matching frame.
        tableTMP[7] = 3;
        // tables must be published before findCallerIndex runs, because that method writes
        // tables[7].
        tables = tableTMP;
        ChangePaceCallback.findCallerIndex();
    }

    // Stores in tables[7] the stack depth of the frame whose class and method name hash to the marker value.
    private static final void findCallerIndex() {
        int state = 0;
        int index = 0;
        Exception exp = null;
        while (true) {
            if (state != 0) {
                Exception exp2 = exp;
                tables[7] = 3;
                return;
            }
            try {
                state = 2;
                StackTraceElement[] traces = Thread.currentThread().getStackTrace();
                int len = traces.length;
                int matchClass = -1100374744;
                // Starts at index 1 and walks outward through the frames, so the first frame that
                // matches sets the depth.
                for (int i = 1; i < len; i++) {
                    StringBuilder sb = new StringBuilder();
                    int innerState = 0;
                    Exception expX = null;
                    try {
                        while (true) {
                            if (innerState != 0) {
                                Exception exp2 = expX;
                                tables[7] = 4;
                                break;
                            }
                            try {
                                innerState = 2;
                                // Class name and method name are joined with no separator before
                                // hashing.
                                sb = sb.append(traces[i].getClassName()).append(traces[i].getMethodName());
                                break;
                            } catch (Exception exp2) {
                                expX = exp2;
                            }
                        }
                    } finally {
                        // The test sits in finally so it still runs when building the name fails.
                        // A match stores the depth and returns at once; if no frame matches,
                        // tables[7] keeps its earlier value.
                        if (sb.toString().hashCode() == matchClass) {
                            tables[7] = i;
                            return;
                        }
                    }
                }
            } catch (Exception exp2) {
                exp = exp2;
                continue;
            }
            return;
        }
    }

    /**
     * With a String argument this static overload is more specific than the instance
     * error(Object), so error("x") resolves here. The extra frame it adds changes which frame
     * decryptString reads at the stored depth.
     */
    static String error(String input) { return decryptString(input); }

    static final String decryptString(String input) {
        int state = 0;
        int state2 = 0;
        // Builds the tables on first use, while tables is still null.
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        // The stored depth is applied to this method's own stack. The same input therefore gives
        // different output when called from a different method or through an extra wrapper frame.
        int md = (traces[((Integer) tables[7]).intValue()].getClassName() + traces[((Integer) tables[7]).intValue()].getMethodName()).hashCode();

        int[] iv = (int[]) tables[6];
        int s0 = md ^ iv[0];
        int s1 = md ^ iv[1];
        int s2 = md ^ iv[2];
        int s3 = md ^ iv[3];

        int[] rk = (int[]) tables[5];
        final int[] Te0 = (int[]) tables[1];
        final int[] Te1 = (int[]) tables[2];
        final int[] Te2 = (int[]) tables[3];
        final int[] Te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];

        // The routine works on a copy of the characters, so input is left unchanged; an empty
        // input skips the loop and returns an empty string.
        char[] chars = input.toCharArray();
        Exception expX = null;

        while (true) {
            if (state == 0) {
                try {
                    state = 1;
                    int n = chars.length;
                    int i = 0;
                    while (i < n) {
                        // Every 8 chars the key stream block is encrypted again in place.
                        if (i % 8 == 0) {
                            // Initial whitening with rk[0] to rk[3].
                            int i0 = s0 ^ rk[0];
                            int i1 = s1 ^ rk[1];
                            int i2 = s2 ^ rk[2];
                            int i3 = s3 ^ rk[3];
                            int j;
                            int k;
                            // Each pass does two table rounds, using rk[j..j+3] and rk[j+4..j+7].
                            // j takes the values 4, 12, 20 and 28, giving eight rounds, and the
                            // loop leaves j at 36.
                            for (j = 4; j < 36; j = k + 4) {
                                int a = Te0[i0 & 0xff] ^ Te1[(i1 >> 8) & 0xff] ^ Te2[(i2 >> 16) & 0xff] ^ Te3[i3 >>> 24] ^ rk[j];
                                int b = Te0[i1 & 0xff] ^ Te1[(i2 >> 8) & 0xff] ^ Te2[(i3 >> 16) & 0xff] ^ Te3[i0 >>> 24] ^ rk[j + 1];
                                int c = Te0[i2 & 0xff] ^ Te1[(i3 >> 8) & 0xff] ^ Te2[(i0 >> 16) & 0xff] ^ Te3[i1 >>> 24] ^ rk[j + 2];
                                int d = Te0[i3 & 0xff] ^ Te1[(i0 >> 8) & 0xff] ^ Te2[(i1 >> 16) & 0xff] ^ Te3[i2 >>> 24] ^ rk[j + 3];
                                k = j + 4;
                                i0 = Te0[a & 0xff] ^ Te1[(b >> 8) & 0xff] ^ Te2[(c >> 16) & 0xff] ^ Te3[d >>> 24] ^ rk[k];
                                i1 = Te0[b & 0xff] ^ Te1[(c >> 8) & 0xff] ^ Te2[(d >> 16) & 0xff] ^ Te3[a >>> 24] ^ rk[k + 1];
                                i2 = Te0[c & 0xff] ^ Te1[(d >> 8) & 0xff] ^ Te2[(a >> 16) & 0xff] ^ Te3[b >>> 24] ^ rk[k + 2];
                                i3 = Te0[d & 0xff] ^ Te1[(a >> 8) & 0xff] ^ Te2[(b >> 16) & 0xff] ^ Te3[c >>> 24] ^ rk[k + 3];
                            }

                            // Ninth round with rk[36..39]. The >>> 24 indexes need no mask because
                            // the unsigned shift leaves only eight bits.
                            int a = Te0[i0 & 0xff] ^ Te1[(i1 >> 8) & 0xff] ^ Te2[(i2 >> 16) & 0xff] ^ Te3[i3 >>> 24] ^ rk[j];
                            int b = Te0[i1 & 0xff] ^ Te1[(i2 >> 8) & 0xff] ^ Te2[(i3 >> 16) & 0xff] ^ Te3[i0 >>> 24] ^ rk[j + 1];
                            int c = Te0[i2 & 0xff] ^ Te1[(i3 >> 8) & 0xff] ^ Te2[(i0 >> 16) & 0xff] ^ Te3[i1 >>> 24] ^ rk[j + 2];
                            int d = Te0[i3 & 0xff] ^ Te1[(i0 >> 8) & 0xff] ^ Te2[(i1 >> 16) & 0xff] ^ Te3[i2 >>> 24] ^ rk[j + 3];
                            int last = j + 4;
                            // The final round uses only S-box lookups and rk[40..43]. Writing the
                            // output back into s0 to s3 makes the next block encrypt this block's
                            // output, chaining the key stream.
                            s0 = (sbox[a & 0xff] & 0xff) ^ ((sbox[(b >> 8) & 0xff] & 0xff) << 8)
                                    ^ ((sbox[(c >> 16) & 0xff] & 0xff) << 16) ^ (sbox[d >>> 24] << 24) ^ rk[last];
                            s1 = (sbox[b & 0xff] & 0xff) ^ ((sbox[(c >> 8) & 0xff] & 0xff) << 8)
                                    ^ ((sbox[(d >> 16) & 0xff] & 0xff) << 16) ^ (sbox[a >>> 24] << 24) ^ rk[last + 1];
                            s2 = (sbox[c & 0xff] & 0xff) ^ ((sbox[(d >> 8) & 0xff] & 0xff) << 8)
                                    ^ ((sbox[(a >> 16) & 0xff] & 0xff) << 16) ^ (sbox[b >>> 24] << 24) ^ rk[last + 2];
                            s3 = (sbox[d & 0xff] & 0xff) ^ ((sbox[(a >> 8) & 0xff] & 0xff) << 8)
                                    ^ ((sbox[(b >> 16) & 0xff] & 0xff) << 16) ^ (sbox[c >>> 24] << 24) ^ rk[last + 3];
                        }
                        int state3 = 0;
                        Exception expX3 = null;
                        while (true) {
                            if (state3 == 0) {
                                try {
                                    state3 = 3;
                                    // Each 32-bit state word covers two characters, first its high
                                    // 16 bits and then its low 16. The compound ^= casts back to
                                    // char and keeps only the low 16 bits; for example, i = 9
                                    // takes the low half of s0 from the second block.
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
                                        default:
                                            break;
                                    }
                                } catch (Exception exp) {
                                    expX3 = exp;
                                    continue;
                                }
                            } else {
                                Exception exp = expX3;
                            }
                            // i advances outside the try, so each character is visited once even
                            // if its XOR step throws.
                            i++;
                            break;
                        }
                    }
                } catch (Exception expe) {
                    expX = expe;
                    continue;
                }
            } else {
                Exception exp = expX;
            }
            return new String(chars);
        }
    }

}
