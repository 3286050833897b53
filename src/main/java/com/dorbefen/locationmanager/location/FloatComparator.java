/*
 * Orders Float values with Float.compare, and separately holds a static string decoder that shares
 * its tables through cipherTables. On its first call, decrypt has initCipherTables build the
 * substitution and column tables and the 44 round keys. initCipherTables then calls
 * findCallerFrame, which stores a stack depth in slot 7. decrypt hashes the class and method name
 * found at that depth, mixes the hash into a four-word state, and runs the state through the table
 * rounds once per eight characters. It XORs the resulting 16-bit halves into the characters, so
 * the output depends on which class and method sits at that depth.
 */
package com.dorbefen.locationmanager.location;

import java.util.Comparator;

class FloatComparator implements Comparator {
    /**
     * Slot 0 holds the byte substitution table, slots 1 to 4 the rotated column tables, slot 5 the
     * 44 round-key words, slot 6 the four seed words and slot 7 an Integer stack depth; stays null
     * until the first decrypt call.
     */
    private static Object[] cipherTables;
    final TSLocationManager manager;

    FloatComparator(TSLocationManager m) {
        manager = m;
    }

    /**
     * Rotates right because Java masks shift counts to five bits, so a distance of -8 acts as 24;
     * for example rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int ignored = distance + value >> 24;
        return value >>> distance | value << -distance;
    }

    /**
     * Passes each of the four bytes of word through sbox and keeps each result in the byte
     * position it came from.
     */
    private static final int substituteByte(byte[] sbox, int word) {
        int attempt = 0;
        int result = sbox[14] << 16;
        int pass = 0;
        while (pass == 0) {
            pass = 3;
            int lowIndex = word & 0xff;
            try {
                int low = sbox[lowIndex] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                // The top byte is left signed, but shifting it left by 24 drops the sign-extended
                // bits.
                result = sbox[word >> 24 & 0xff] << 24 | low;
                return result;
            } catch (Exception e) {}
        }
        while (attempt == 0) {
            attempt = 2;
            int index = word & 0x7f;
            try {
                return sbox[index] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    // Decodes a string by XOR-ing it with a keystream derived from the calling class and method names.
    static final String decrypt(String encoded) {
        // The tables are built once and then reused by every later call.
        if (cipherTables == null) {
            initCipherTables();
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The hash comes from the frame at the depth stored in slot 7, so two different callers at
        // that depth get different keystreams from the same input.
        int callerHash = (stack[((Integer) cipherTables[7]).intValue()].getClassName()
                + stack[((Integer) cipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) cipherTables[6];
        // All four state words start from the same caller hash and differ only through the seed
        // words.
        int state0 = callerHash ^ seed[0];
        int state1 = callerHash ^ seed[1];
        int state2 = callerHash ^ seed[2];
        int state3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) cipherTables[5];
        int[] table0 = (int[]) cipherTables[1];
        int[] table1 = (int[]) cipherTables[2];
        int[] table2 = (int[]) cipherTables[3];
        int[] table3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];
        char[] chars = encoded.toCharArray();
        int length = chars.length;

        for (int index = 0; index < length; index++) {
            // The state is refreshed once every eight characters, because each of the four words
            // supplies two 16-bit halves.
            if (index % 8 == 0) {
                // Encrypt the running state to produce the next eight characters of keystream.
                try {
                    int x0 = state0 ^ roundKeys[0];
                    int x1 = state1 ^ roundKeys[1];
                    int x2 = state2 ^ roundKeys[2];
                    int x3 = roundKeys[3] ^ state3;
                    int round;
                    // Each pass runs two rounds, since round also grows by four inside the body.
                    // Passes start at 4, 12, 20 and 28, so the loop leaves round at 36. Round keys
                    // 36 to 39 then go to one more table round and keys 40 to 43 to the final
                    // round.
                    for (round = 4; round < 36; round += 4) {
                        int y0 = table0[x0 & 0xff] ^ table1[x1 >> 8 & 0xff] ^ table2[x2 >> 16 & 0xff] ^ table3[x3 >>> 24]
                                ^ roundKeys[round];
                        int y1 = table0[x1 & 0xff] ^ table1[x2 >> 8 & 0xff] ^ table2[x3 >> 16 & 0xff] ^ table3[x0 >>> 24]
                                ^ roundKeys[round + 1];
                        int y2 = table0[x2 & 0xff] ^ table1[x3 >> 8 & 0xff] ^ table2[x0 >> 16 & 0xff] ^ table3[x1 >>> 24]
                                ^ roundKeys[round + 2];
                        int y3 = table0[x3 & 0xff] ^ table1[x0 >> 8 & 0xff] ^ table2[x1 >> 16 & 0xff] ^ table3[x2 >>> 24]
                                ^ roundKeys[round + 3];
                        round += 4;
                        x0 = table0[y0 & 0xff] ^ table1[y1 >> 8 & 0xff] ^ table2[y2 >> 16 & 0xff] ^ table3[y3 >>> 24]
                                ^ roundKeys[round];
                        int mixed = table0[y1 & 0xff] ^ table1[y2 >> 8 & 0xff] ^ table2[y3 >> 16 & 0xff] ^ table3[y0 >>> 24];
                        x1 = roundKeys[round + 1] ^ mixed;
                        x2 = table0[y2 & 0xff] ^ table1[y3 >> 8 & 0xff] ^ table2[y0 >> 16 & 0xff] ^ table3[y1 >>> 24]
                                ^ roundKeys[round + 2];
                        x3 = table0[y3 & 0xff] ^ table1[y0 >> 8 & 0xff] ^ table2[y1 >> 16 & 0xff] ^ table3[y2 >>> 24]
                                ^ roundKeys[round + 3];
                    }
                    int y0 = table0[x0 & 0xff] ^ table1[x1 >> 8 & 0xff] ^ table2[x2 >> 16 & 0xff] ^ table3[x3 >>> 24]
                            ^ roundKeys[round];
                    int y1 = table0[x1 & 0xff] ^ table1[x2 >> 8 & 0xff] ^ table2[x3 >> 16 & 0xff] ^ table3[x0 >>> 24]
                            ^ roundKeys[round + 1];
                    int y2 = table0[x2 & 0xff] ^ table1[x3 >> 8 & 0xff] ^ table2[x0 >> 16 & 0xff] ^ table3[x1 >>> 24]
                            ^ roundKeys[round + 2];
                    int y3 = table0[x3 & 0xff] ^ table1[x0 >> 8 & 0xff] ^ table2[x1 >> 16 & 0xff] ^ table3[x2 >>> 24]
                            ^ roundKeys[round + 3];
                    // The last round uses only the substitution table, so that round has no column
                    // mixing.
                    int last = round + 4;
                    int out0 = sbox[y0 & 0xff] & 0xff ^ (sbox[y1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y3 >>> 24] << 24;
                    state0 = roundKeys[last + 0] ^ out0;
                    int out1 = sbox[y1 & 0xff] & 0xff ^ (sbox[y2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y0 >>> 24] << 24;
                    state1 = roundKeys[last + 1] ^ out1;
                    int out2 = sbox[y2 & 0xff] & 0xff ^ (sbox[y3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y1 >>> 24] << 24;
                    state2 = roundKeys[last + 2] ^ out2;
                    int out3 = sbox[y3 & 0xff] & 0xff ^ (sbox[y0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y2 >>> 24] << 24;
                    state3 = roundKeys[last + 3] ^ out3;
                } catch (Exception e) {
                    // If a lookup fails, the loop stops and every character from this index on is
                    // returned unchanged.
                    break;
                }
            }

            try {
                switch (index % 8) {
                    case 0:
                        // Even positions take the high half of a state word and odd positions the
                        // low half, because the compound ^= narrows to char. For example, state0 =
                        // 0x12345678 XORs character 0 with 0x1234 and character 1 with 0x5678.
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] ^= state0;
                        break;
                    case 2:
                        chars[index] = (char) (state1 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] ^= state1;
                        break;
                    case 4:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] ^= state2;
                        break;
                    case 6:
                        chars[index] = (char) (state3 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] ^= state3;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // the character is left unchanged
            }
        }
        // XOR undoes itself, so passing the result back in from the same caller restores the
        // input.
        return new String(chars);
    }

    // Stores in cipherTables[7] the stack depth of the frame whose class and method name hash matches.
    private static final void findCallerFrame() {
        // Walks the stack from depth 1 and records the first frame whose class and method name
        // hash equals a fixed value.
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int length = stack.length;
            for (int depth = 1; depth < length; depth++) {
                StringBuilder builder = new StringBuilder();
                try {
                    try {
                        builder.append(stack[depth].getClassName()).append(stack[depth].getMethodName());
                    } catch (Exception e) {
                        // If building a name fails, slot 7 becomes 4 and the search goes on to the
                        // next frame.
                        cipherTables[7] = 4;
                    }
                } catch (Throwable e) {
                    // Any other throwable is rethrown unless the partly built name still matches.
                    if (builder.toString().hashCode() != 941212911) {
                        throw e;
                    }
                    cipherTables[7] = depth;
                    return;
                }
                if (builder.toString().hashCode() == 941212911) {
                    cipherTables[7] = depth;
                    return;
                }
            }
        } catch (Exception e) {
            // If the walk itself fails, slot 7 falls back to 3. If no frame matches, it keeps the
            // 3 set by initCipherTables.
            cipherTables[7] = 3;
        }
    }

    // Builds the lookup tables and expands the key used by decrypt.
    private static final void initCipherTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // Each entry is the previous one XORed with its doubling, and the doubling is reduced
            // by 283 whenever bit 7 was set. This keeps the values within 0..255; for example 1
            // becomes 3, then 5.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero never occurs among the powers, so its entry is set directly.
        sbox[0] = 99;
        for (int index = 0; index < 255; index++) {
            // Each power is paired with the entry 255 - index steps along the same table.
            int inverse = powers[255 - index];
            // Copying the byte into bits 8 to 15 makes the right shifts below act like rotations
            // of that byte. The byte cast then keeps only the low eight bits.
            int spread = inverse | inverse << 8;
            sbox[powers[index]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
        }
        for (int index = 0; index < 256; index++) {
            int value = sbox[index] & 0xff;
            int doubled = value << 1 ^ (value >>> 7) * 283;
            // Packs doubled into byte 0, value into bytes 1 and 2, and value ^ doubled into byte
            // 3.
            int column = (value << 8 ^ ((value ^ doubled) << 24 ^ value << 16) ^ doubled) & ~0;
            table0[index] = column;
            // The other three tables hold the same column rotated left by 8, 16 and 24 bits, so
            // decrypt can index them by byte position without rotating at run time.
            table1[index] = column << 8 | column >>> -8;
            table2[index] = column << 16 | column >>> -16;
            table3[index] = column >>> -24 | column << 24;
        }
        int constant = 1;
        for (int index = 0; index < 30; index++) {
            roundConstants[index] = constant;
            // Each constant is the previous one doubled with the same reduction, giving 1, 2, 4 up
            // to 0x80 and then 0x1B. Key expansion reads only the first ten.
            constant = (constant >>> 7) * 283 ^ constant << 1;
        }

        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        int[] roundKeys = new int[44];
        int word = 0;
        // The sixteen key bytes are packed four at a time into the first four round-key words,
        // with the lowest byte first.
        for (int offset = 0; offset < 16; offset += 4) {
            roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            word++;
        }
        // Each new word is the previous word XORed with the word four places back. At every fourth
        // word, the previous word is first rotated, substituted and XORed with a round constant.
        // This yields the 44 words decrypt reads.
        for (int index = 4; index < 44; index++) {
            int previous = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
            if (index % 4 == 0) {
                previous = substituteByte(sbox, rotateRight(previous, 8)) ^ roundConstants[index / 4 - 1];
            }
            roundKeys[(index >> 2) * 4 + (index & 3)] = previous ^ roundKeys[(index - 4 >> 2) * 4 + (index - 4 & 3)];
        }

        int[] seed = {0, 0, 0, 0};
        Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = seed;
        // This depth is used unless findCallerFrame finds a matching frame.
        tables[7] = 3;
        // The tables must be published before findCallerFrame runs, because that method writes
        // slot 7.
        cipherTables = tables;
        findCallerFrame();
    }

    public int compareFloats(Float first, Float second) {
        // Unboxing a null Float throws NullPointerException. Float.compare orders -0.0 before 0.0
        // and NaN after every other value.
        return Float.compare(first, second);
    }

    @Override
    public int compare(Object first, Object second) {
        // Any argument that is not a Float fails the cast with ClassCastException.
        return compareFloats((Float) first, (Float) second);
    }

}
