/*
 * XORs each char of a string with a keystream from AES-128 rounds and returns a string of the same
 * length. The round keys come from a fixed 16-byte key, and the state is seeded by hashing the
 * class and method name of one stack frame. decrypt builds every table on first use through
 * initTables, which ends by calling findCallerIndex to choose that frame. Tables and index share
 * the single static cipherState array. Since the step is an XOR, applying it twice from the same
 * frame returns the input.
 */
package com.dorbefen.locationmanager.storage;

public class StringCipher {
    /**
     * rotateRight(0x11223344, 8) gives 0x44112233: the low n bits move to the top.
     */
    private static final int rotateRight(int x, int n) {
        return (x >>> n) | (x << (32 - n));
    }
    /**
     * Substitutes each byte of word on its own and keeps the byte order.
     */
    private static final int subWord(byte[] sbox, int word) {
        int result = sbox[word & 0xFF] & 0xFF;
        result |= (sbox[(word >>  8) & 0xFF] & 0xFF) << 8;
        result |= (sbox[(word >> 16) & 0xFF] & 0xFF) << 16;
        result |= sbox[(word >> 24) & 0xFF] << 24;
        return result;
    }

    /**
     * Null until the first decrypt call. After it, slot 0 holds the S-box, slots 1 to 4 the round
     * tables, slot 5 the 44 round-key words, slot 6 four seed words and slot 7 the frame index.
     */
    private static Object[] cipherState;
    /**
     * Computes the tables from GF(2^8) arithmetic rather than storing them, expands the key into
     * 11 round keys of four words each, and then sets the frame index.
     */
    private static final void initTables() {
        // Cipher tables
        int[] pow = new int[256];
        byte[] Y = new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] rcon = new int[30];

        // Initialize tables
        int x = 1;
        for (int i = 0; i < 256; i++) {
            pow[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11B);
        }
        Y[0] = 0x63;
        try {
            for (int i = 0; i < 255; i++) {
                // pow[255 - i] is the inverse of pow[i], because powers of 3 repeat every 255
                // steps.
                int p = pow[255 - i];
                p |= p << 8;
                // Copying p into bits 8 to 15 makes the right shifts by 4 to 7 act as rotations
                // inside the low byte. The byte cast keeps just that byte, which gives the AES
                // affine step; entry 0 has no inverse and is set above.
                Y[pow[i]] = (byte) ((p ^ (p >> 4) ^ (p >> 5) ^ (p >> 6) ^ (p >> 7)) ^ 0x63);
            }
        } catch (Exception e) {
        }

        // T-boxes
        for (int i = 0; i < 256; i++) {
            int a = Y[i] & 0xFF;
            // b is 2a, reduced so it stays within 8 bits.
            int b = (a << 1) ^ ((a >>> 7) * 0x11B);
            T0[i] = ((a ^ b) << 24) ^ (a << 16) ^ (a << 8) ^ b;
            T0[i] &= 0xFFFFFFFF;
            T1[i] = (T0[i] << 8) | (T0[i] >>> (-8));
            T2[i] = (T0[i] << 16) | (T0[i] >>> (-16));
            T3[i] = (T0[i] << 24) | (T0[i] >>> (-24));
        }

        x = 1;
        for (int i = 0; i < 30; i++) {
            // rcon holds successive doublings of 1. With nk = 4, only indexes 0 to 9 are read.
            rcon[i] = x;
            x = ((x << 1) ^ ((x >>> 7) * 0x11B));
        }
        byte[] key = new byte[16];
        try {
            key[0] = (byte) 0x00;
            key[1] = (byte) 0x00;
            key[2] = (byte) 0x00;
            key[3] = (byte) 0x00;
            key[4] = (byte) 0x00;
            key[5] = (byte) 0x00;
            key[6] = (byte) 0x00;
            key[7] = (byte) 0x00;
            key[8] = (byte) 0x00;
            key[9] = (byte) 0x00;
            key[10] = (byte) 0x00;
            key[11] = (byte) 0x00;
            key[12] = (byte) 0x00;
            key[13] = (byte) 0x00;
            key[14] = (byte) 0x00;
            key[15] = (byte) 0x00;
        } finally {}
        int i;
        int ks = 0;
        int Nr = 4 + 6;
        int rk[] = new int[4*(Nr+1)];
        // Packs the 16 key bytes into the first four round-key words, with the first byte lowest.
        for (i = 0; i < 4; i ++, ks += 4) {
            rk[(i >> 2) * 4 + (i & 3)] = ((key[ks + 3] << 24) |
                    ((key[ks + 2] & 0xFF) << 16) |
                    ((key[ks + 1] & 0xFF) << 8) |
                    (key[ks + 0] & 0xFF));
        }
        int nk = key.length / 4;
        Nr = nk + 6;
        // Set up the round key
        for (i = nk; i < (Nr+1)*4; i++) {
            // i runs from 4 to 43. At multiples of nk, i/nk - 1 picks rcon indexes 0 to 9.
            int tmp = rk[((i-1)>>2)*4 + ((i-1) & 3)];
            if ((i % nk) == 0) {
                tmp = (subWord(Y, rotateRight(tmp, 8))) ^ rcon[(i/nk)-1];
            } else if ((nk > 6) && (i % nk == 4)) {
                tmp = subWord(Y, tmp);
            }
            rk[(i>>2)*4 + (i & 3)] =
                    (rk[((i-nk)>>2)*4 + ((i-nk) & 3)]) ^ tmp;
        }

        int [] To = { 0, 0, 0, 0 };

        // Slot 6 holds the four words XORed with the caller hash to start each call's state.
        cipherState = new Object[] {Y, T0, T1, T2, T3, rk, To, 3};
        findCallerIndex();
    }

    /**
     * Scans the stack from frame 1 and records the first frame whose class name plus method name
     * hashes to this class's own constant. The hash test sits in finally, so it also runs after a
     * failed name read, which stores 4. Any outer failure stores 3.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            int l = st.length, cr = 731463596;
            for (int i = 1; i < l; i++) {
                StringBuilder b = new StringBuilder();
                try {
                    b.append(st[i].getClassName()).append(st[i].getMethodName());
                } catch (Exception e) {
                    cipherState[7] = 4;
                } finally {
                    if (b.toString().hashCode() == cr) {
                        cipherState[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherState[7] = 3;
        }
    }

    /**
     * Seeds four state words from the hash of the frame at slot 7, refreshes them with one AES-128
     * block every 8 chars, and XORs each char with half a word. For a 10-char input, blocks are
     * computed at i = 0 and i = 8, and chars 8 and 9 use s0 of the second block.
     */
    static final String decrypt(String data) {
        int s0, s1, s2, s3, t0, t1, t2, t3, keyHash;
        byte[] sBox;
        int[] T0, T1, T2, T3;

        if(cipherState == null) initTables();

        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        keyHash = (st[(int)(cipherState[7])].getClassName() + st[(int)(cipherState[7])].getMethodName()).hashCode();
        s0 = keyHash ^ ((int[])cipherState[6])[0];
        s1 = keyHash ^ ((int[])cipherState[6])[1];
        s2 = keyHash ^ ((int[])cipherState[6])[2];
        s3 = keyHash ^ ((int[])cipherState[6])[3];
        int [] kd = (int[]) cipherState[5];

        T0 = (int[]) cipherState[1];
        T1 = (int[]) cipherState[2];
        T2 = (int[]) cipherState[3];
        T3 = (int[]) cipherState[4];
        sBox = (byte[]) cipherState[0];
        int[] encodeHash = kd;

        char[] q = data.toCharArray();
        int clen = q.length;
        for (int i = 0; i < clen; i++) {
            if (i % 8 == 0) {
                // AES
                s0 ^= encodeHash[0];
                s1 ^= encodeHash[1];
                s2 ^= encodeHash[2];
                s3 ^= encodeHash[3];

                int round;
                // Odd rounds write t0 to t3 and even rounds write s0 to s3, so round advances
                // twice per pass.
                for (round = 4; round < 9*4; round += 4) {
                    t0  = T0[s0 & 0xff] ^ T1[(s1 >> 8) & 0xff] ^
                            T2[(s2 >> 16) & 0xff] ^ T3[s3 >>> 24] ^
                            encodeHash[round];
                    t1  = T0[s1 & 0xff] ^ T1[(s2 >> 8) & 0xff] ^
                            T2[(s3 >> 16) & 0xff] ^ T3[s0 >>> 24] ^
                            encodeHash[round+1];
                    t2  = T0[s2 & 0xff] ^ T1[(s3 >> 8) & 0xff] ^
                            T2[(s0 >> 16) & 0xff] ^ T3[s1 >>> 24] ^
                            encodeHash[round+2];
                    t3  = T0[s3 & 0xff] ^ T1[(s0 >> 8) & 0xff] ^
                            T2[(s1 >> 16) & 0xff] ^ T3[s2 >>> 24] ^
                            encodeHash[round+3];
                    round += 4;
                    s0  = T0[t0 & 0xff] ^ T1[(t1 >> 8) & 0xff] ^
                            T2[(t2 >> 16) & 0xff] ^ T3[t3 >>> 24] ^
                            encodeHash[round];
                    s1  = T0[t1 & 0xff] ^ T1[(t2 >> 8) & 0xff] ^
                            T2[(t3 >> 16) & 0xff] ^ T3[t0 >>> 24] ^
                            encodeHash[round+1];
                    s2  = T0[t2 & 0xff] ^ T1[(t3 >> 8) & 0xff] ^
                            T2[(t0 >> 16) & 0xff] ^ T3[t1 >>> 24] ^
                            encodeHash[round+2];
                    s3  = T0[t3 & 0xff] ^ T1[(t0 >> 8) & 0xff] ^
                            T2[(t1 >> 16) & 0xff] ^ T3[t2 >>> 24] ^
                            encodeHash[round+3];
                }
                t0  = T0[s0 & 0xff] ^ T1[(s1 >> 8) & 0xff] ^
                        T2[(s2 >> 16) & 0xff] ^ T3[s3 >>> 24] ^
                        encodeHash[round];
                t1  = T0[s1 & 0xff] ^ T1[(s2 >> 8) & 0xff] ^
                        T2[(s3 >> 16) & 0xff] ^ T3[s0 >>> 24] ^
                        encodeHash[round+1];
                t2  = T0[s2 & 0xff] ^ T1[(s3 >> 8) & 0xff] ^
                        T2[(s0 >> 16) & 0xff] ^ T3[s1 >>> 24] ^
                        encodeHash[round+2];
                t3  = T0[s3 & 0xff] ^ T1[(s0 >> 8) & 0xff] ^
                        T2[(s1 >> 16) & 0xff] ^ T3[s2 >>> 24] ^
                        encodeHash[round+3];
                round += 4;
                s0 =
                        (((int)sBox[t0 & 0xff]) & 0xFF) ^
                                ((((int)sBox[(t1 >> 8) & 0xff]) & 0xFF) << 8) ^
                                ((((int)sBox[(t2 >> 16) & 0xff]) & 0xFF) << 16) ^
                                (((int)sBox[t3 >>> 24])) << 24 ^
                                encodeHash[round];
                s1 =
                        (((int)sBox[t1 & 0xff]) & 0xFF) ^
                                ((((int)sBox[(t2 >> 8) & 0xff]) & 0xFF) << 8) ^
                                ((((int)sBox[(t3 >> 16) & 0xff]) & 0xFF) << 16) ^
                                (((int)sBox[t0 >>> 24])) << 24 ^
                                encodeHash[round+1];
                s2 =
                        (((int)sBox[t2 & 0xff]) & 0xFF) ^
                                ((((int)sBox[(t3 >> 8) & 0xff]) & 0xFF) << 8) ^
                                ((((int)sBox[(t0 >> 16) & 0xff]) & 0xFF) << 16) ^
                                (((int)sBox[t1 >>> 24])) << 24 ^
                                encodeHash[round+2];
                s3 =
                        (((int)sBox[t3 & 0xff]) & 0xFF) ^
                                ((((int)sBox[(t0 >> 8) & 0xff]) & 0xFF) << 8) ^
                                ((((int)sBox[(t1 >> 16) & 0xff]) & 0xFF) << 16) ^
                                (((int)sBox[t2 >>> 24])) << 24 ^
                                encodeHash[round+3];
            }
            // Even positions take the high 16 bits of a word and odd positions take the low 16
            // bits, from s0 through s3 in turn.
            switch (i % 8) {
                case 0:
                    q[i] ^= (char) (s0 >> 16);  break;
                case 1:
                    q[i] ^= (char) s0;          break;
                case 2:
                    q[i] ^= (char) (s1 >> 16);  break;
                case 3:
                    q[i] ^= (char) s1;          break;
                case 4:
                    q[i] ^= (char) (s2 >> 16);  break;
                case 5:
                    q[i] ^= (char) s2;          break;
                case 6:
                    q[i] ^= (char) (s3 >> 16);  break;
                case 7:
                    q[i] ^= (char) s3;          break;
            }
        }

        return new String(q);
    }
}
