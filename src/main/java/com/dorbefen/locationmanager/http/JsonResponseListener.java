package com.dorbefen.locationmanager.http;

import com.android.volley.Response;

import com.dorbefen.locationmanager.callback.SyncCallback;

import org.json.JSONObject;

/**
 * Volley listener that reports success for any parsed JSON response. The body is never read, so a
 * reply of {} counts as a success.
 */
class JsonResponseListener implements Response.Listener<JSONObject> {
    final SyncCallback callback;
    final LocationSyncQueue owner;
    private static Object[] cipherTables;

    JsonResponseListener(LocationSyncQueue locationSyncQueue, SyncCallback syncCallback) {
        this.owner = locationSyncQueue;
        this.callback = syncCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        this.owner.handleSingleResult(true, this.callback);
    }

    /**
     * Shift distances are taken mod 32, so a left shift by -distance equals one by 32 - distance.
     * For example, 0x11223344 rotated by 8 gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int mixed = distance + value >> 24;
        if (0 == 0) {
            return value << (-distance) | (value >>> distance);
        }
        if (0 == 0) {
            value += mixed;
        }
        return value;
    }

    // Substitutes each byte of the word through the S-box.
    private static final int decodeWord(byte[] sBox, int word) {
        int result = sBox[14] << 16;
        int state = 0;
        while (true) {
            if (state != 0) {
                int fallbackState = 0;
                while (fallbackState == 0) {
                    try {
                        fallbackState = 2;
                        return sBox[word & 0x7f] >> 8;
                    } catch (Exception e) {
                        // falls back to the initial value
                    }
                }
                return result;
            }
            try {
                state = 3;
                result = sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8
                        | (sBox[word >> 16 & 0xff] & 0xff) << 16 | sBox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
                // retried through the fallback branch
            }
        }
    }

    private static final void initCipherTables() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // Multiplies by 3 in GF(2^8) reduced by 283 (0x11B). Because 3 has order 255,
            // powers[255 - i] is the inverse of powers[i].
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to the affine constant 0x63.
        sBox[0] = 99;
        try {
            for (int index = 0; index < 255; index++) {
                int inverse = powers[255 - index];
                // Copying the byte into bits 8..15 makes each right shift by 4..7 act as a left
                // rotation by 4..1. The byte cast keeps only the low 8 bits.
                int doubled = inverse | inverse << 8;
                sBox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for (int index = 0; index < 256; index++) {
                int substituted = sBox[index] & 0xff;
                // Doubling in the field. For example, 0x80 becomes 0x100 ^ 283 = 0x1B.
                int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                // Packs the column 3s, s, s, 2s from the high byte down.
                int column = ((substituted ^ times2) << 24 ^ substituted << 16 ^ substituted << 8 ^ times2) & ~0;
                table0[index] = column;
                // Shift distances are masked to 5 bits, so >>> -8 is >>> 24 and each table is the
                // previous one rotated left by 8.
                table1[index] = column << 8 | column >>> -8;
                table2[index] = column << 16 | column >>> -16;
                table3[index] = column << 24 | column >>> -24;
            }
            int roundConstant = 1;
            // Produces 1, 2, 4, ..., 0x80, 0x1B, 0x36, .... Only the first 10 are read, because
            // word / 4 - 1 runs 0..9 for words 4..43.
            for (int index = 0; index < 30; index++) {
                roundConstants[index] = roundConstant;
                roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
            }
        } catch (Exception e) {
            // tables stay as far as they were filled
        }
        // cipher key bytes
        byte[] keyBytes = new byte[16];
        keyBytes[0] = 0;
        keyBytes[1] = 0;
        keyBytes[2] = 0;
        keyBytes[3] = 0;
        keyBytes[4] = 0;
        keyBytes[5] = 0;
        keyBytes[6] = 0;
        keyBytes[7] = 0;
        keyBytes[8] = 0;
        keyBytes[9] = 0;
        keyBytes[10] = 0;
        keyBytes[11] = 0;
        keyBytes[12] = 0;
        keyBytes[13] = 0;
        keyBytes[14] = 0;
        keyBytes[15] = 0;
        int keyWords = 4;
        // Four key words give 10 rounds and (10 + 1) * 4 = 44 round key words.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        // key expansion
        try {
            int wordIndex = 0;
            for (int byteIndex = 0; byteIndex < 16; byteIndex += 4) {
                roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = keyBytes[byteIndex] & 0xff
                        | (keyBytes[byteIndex + 1] & 0xff) << 8 | (keyBytes[byteIndex + 2] & 0xff) << 16
                        | keyBytes[byteIndex + 3] << 24;
                wordIndex++;
            }
            int totalWords = rounds + 1 << 2;
            for (int word = keyWords; word < totalWords; word++) {
                int temp = roundKeys[(word - 1 >> 2) * 4 + (word - 1 & 3)];
                // Every fourth word is rotated, substituted and mixed with a round constant. The
                // next branch never runs here, because keyWords is 4.
                if (word % keyWords == 0) {
                    temp = decodeWord(sBox, rotateRight(temp, 8)) ^ roundConstants[word / keyWords - 1];
                } else if (keyWords > 6 && word % keyWords == 4) {
                    temp = decodeWord(sBox, temp);
                }
                roundKeys[(word >> 2) * 4 + (word & 3)] = roundKeys[(word - keyWords >> 2) * 4 + (word - keyWords & 3)] ^ temp;
            }
        } catch (Exception e) {
            // key expansion stops at the failing word
        }
        int[] nonce = new int[4];
        nonce[0] = -1814140994;
        nonce[1] = -624381728;
        nonce[2] = 2036722469;
        nonce[3] = -245400922;
        Object[] tables = new Object[8];
        tables[0] = sBox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = nonce;
        // The tables are published before index 7 is set, so initStackIndex can write into them.
        cipherTables = tables;
        initStackIndex();
    }

    // Stores at index 7 the stack position of the frame whose class and method name match the expected hash.
    private static final void initStackIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int targetHash = -1069968681;
            for (int frame = 1; frame < length; frame++) {
                StringBuilder builder = new StringBuilder();
                try {
                    try {
                        builder = builder.append(stackTrace[frame].getClassName())
                                .append(stackTrace[frame].getMethodName());
                    } catch (Exception e) {
                        cipherTables[7] = 4;
                    }
                } finally {
                    // This check runs in finally, so a frame whose name lookup threw is still
                    // compared using whatever the builder holds.
                    if (builder.toString().hashCode() == targetHash) {
                        cipherTables[7] = frame;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }

    static final String decryptString(String encodedString) {
        if (cipherTables == null) {
            initCipherTables();
        }
        // the key stream is seeded with the class and method name of the stored stack frame
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The key stream seed depends on which method sits at the stored stack depth. Adding or
        // removing a wrapper call around decryptString changes that method and so garbles every
        // decoded string.
        int callerHash = (stackTrace[((Integer) cipherTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) cipherTables[6];
        int keyStream0 = callerHash ^ nonce[0];
        int keyStream1 = callerHash ^ nonce[1];
        int keyStream2 = callerHash ^ nonce[2];
        int keyStream3 = callerHash ^ nonce[3];
        int[] roundKeys = (int[]) cipherTables[5];
        int[] table0 = (int[]) cipherTables[1];
        int[] table1 = (int[]) cipherTables[2];
        int[] table2 = (int[]) cipherTables[3];
        int[] table3 = (int[]) cipherTables[4];
        byte[] sBox = (byte[]) cipherTables[0];
        // An empty input yields an empty string without encrypting any block.
        char[] chars = encodedString.toCharArray();
        try {
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                // a new key stream block is encrypted every 8 chars
                if (index % 8 == 0) {
                    int state0 = keyStream0 ^ roundKeys[0];
                    int state1 = keyStream1 ^ roundKeys[1];
                    int state2 = keyStream2 ^ roundKeys[2];
                    int state3 = keyStream3 ^ roundKeys[3];
                    int round;
                    int nextRound;
                    // Each pass does two rounds. Starting at 4 with a step of 8, the loop covers
                    // rounds 1 to 8 with key words 4..35. Round 9 uses words 36..39, and the final
                    // round uses 40..43 without the table mix.
                    for (round = 4; round < 36; round = nextRound + 4) {
                        int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                ^ table3[state3 >>> 24] ^ roundKeys[round];
                        int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                        int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                        int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                        nextRound = round + 4;
                        state0 = table0[temp0 & 0xff] ^ table1[temp1 >> 8 & 0xff] ^ table2[temp2 >> 16 & 0xff]
                                ^ table3[temp3 >>> 24] ^ roundKeys[nextRound];
                        state1 = table0[temp1 & 0xff] ^ table1[temp2 >> 8 & 0xff] ^ table2[temp3 >> 16 & 0xff]
                                ^ table3[temp0 >>> 24] ^ roundKeys[nextRound + 1];
                        state2 = table0[temp2 & 0xff] ^ table1[temp3 >> 8 & 0xff] ^ table2[temp0 >> 16 & 0xff]
                                ^ table3[temp1 >>> 24] ^ roundKeys[nextRound + 2];
                        state3 = table0[temp3 & 0xff] ^ table1[temp0 >> 8 & 0xff] ^ table2[temp1 >> 16 & 0xff]
                                ^ table3[temp2 >>> 24] ^ roundKeys[nextRound + 3];
                    }
                    int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                            ^ table3[state3 >>> 24] ^ roundKeys[round];
                    int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                            ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                    int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                            ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                    int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                            ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                    int lastRound = round + 4;
                    keyStream0 = sBox[temp0 & 0xff] & 0xff ^ (sBox[temp1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[temp2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                    keyStream1 = sBox[temp1 & 0xff] & 0xff ^ (sBox[temp2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[temp3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                    keyStream2 = sBox[temp2 & 0xff] & 0xff ^ (sBox[temp3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[temp0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                    keyStream3 = sBox[temp3 & 0xff] & 0xff ^ (sBox[temp0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[temp1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                }
                // Each word gives its high half, then its low half. For example, index 9 uses the
                // low 16 bits of keyStream0 from the second block. XOR makes encoding and decoding
                // the same call.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (keyStream0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (keyStream0 ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (keyStream1 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (keyStream1 ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (keyStream2 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (keyStream2 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (keyStream3 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (keyStream3 ^ chars[index]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // returns the chars decoded so far
        }
        return new String(chars);
    }
}
