/*
 * Schedule turns a text rule into a list of day numbers and a start/end time pair, answers whether
 * a given day is scheduled, and pins both times to a concrete date. Every literal it uses,
 * including the time pattern, the separators and the log and toString text, comes from decrypt. On
 * first use, decrypt builds Rijndael lookup tables and round keys into the static keyTables, then
 * XORs each string's characters with a keystream. That keystream is seeded from the class and
 * method name of the stack frame whose index verifyCaller stored, so the output depends on where
 * decrypt is called from.
 */
package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.TSLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Schedule {
    /**
     * One formatter shared by all instances, used both to parse the times in parse and to print
     * them in toString.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(decrypt(ScheduleEvent.decode("")));

    /**
     * Holds boxed Integer day numbers, so isScheduled relies on autoboxing for contains to match.
     */
    private List days = new ArrayList();
    public Calendar startTime;
    public Calendar endTime;

    public Schedule(String text) {
        parse(text);
    }

    /**
     * Only the year and day-of-year are copied onto both calendars; their time of day is kept.
     */
    public void setDate(Calendar date) {
        startTime.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        startTime.set(Calendar.YEAR, date.get(Calendar.YEAR));

        endTime.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        endTime.set(Calendar.YEAR, date.get(Calendar.YEAR));

        // An overnight window such as 22:00 to 06:00 would end before it starts on the same date,
        // so the end moves to the next day.
        if (endTime.before(startTime)) {
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    private void parse(String text) {
        String[] tokens = text.split(decrypt(ScheduleEvent.decode("")));

        // The first token is either a range, whose bounds "1" and "5" expand inclusively to
        // 1,2,3,4,5, or a list of single day numbers.
        if (tokens[0].contains(decrypt(ScheduleEvent.decode("")))) {
            String[] range = tokens[0].split(decrypt(ScheduleEvent.decode("")));
            Integer min = Integer.parseInt(range[0]);
            Integer max = Integer.parseInt(range[1]);
            for (int i=min; i<=max; i++) {
                days.add(i);
            }
        } else {
            String[] parts = tokens[0].split(decrypt(ScheduleEvent.decode("")));
            for (int i=0; i<parts.length; i++) {
                days.add(Integer.parseInt(parts[i]));
            }
        }

        // The second token holds the start and end times, parsed in that order.
        String[] subTokens = tokens[1].split(decrypt(ScheduleEvent.decode("")));
        try {
            startTime = Calendar.getInstance(Locale.US);
            startTime.setTime(dateFormat.parse(subTokens[0]));

            endTime = Calendar.getInstance(Locale.US);
            endTime.setTime(dateFormat.parse(subTokens[1]));
        } catch (ParseException e) {
            TSLog.e(decrypt(ScheduleEvent.decode("")) + tokens[1]);
            e.printStackTrace();
        }
    }

    public Boolean isScheduled(int dayOfWeek) {
        return days.contains(dayOfWeek);
    }

    @Override
    public String toString() {
        return decrypt(ScheduleEvent.decode("")) + Schedule.dateFormat.format(startTime.getTime()) + decrypt(ScheduleEvent.decode("")) + Schedule.dateFormat.format(endTime.getTime()) + decrypt(ScheduleEvent.decode("")) + days + decrypt(ScheduleEvent.decode(""));
    }

    /**
     * Bits shifted out at the low end come back at the top; with n = 8 the low byte becomes the
     * high byte.
     */
    private static final int rotateRight(int x, int n) {
        return (x >>> n) | (x << (32 - n));
    }

    private static final int substituteWord(byte box[], int word) {
        // The top byte is left unmasked because shifting it by 24 pushes its sign-extension bits
        // out of the int.
        return ((box[(word >> 24) & 0xFF] << 24) | ((box[(word >> 16) & 0xFF] & 0xFF) << 16) | ((box[(word >> 8) & 0xFF] & 0xFF) << 8) | (box[word & 0xFF] & 0xFF));
    }

    private static final void initTables() {
        // Initialise Rijndael's finite field
        int pow[] = new int[256];
        // Each step multiplies j by 3 in GF(2^8), reducing by 0x11b when bit 8 is set, so pow
        // lists the powers of the generator 3.
        for (int i = 0, j = 1; i < 256; i++) {
            pow[i] = j;
            j ^= j << 1 ^ (j >>> 7) * 0x11b;
        }

        // Compute the substitution box
        byte box[] = new byte[256];
        box[0x00] = 0x63;
        // pow[255 - i] is the multiplicative inverse of pow[i]. Zero has no inverse, so box[0] is
        // set apart above the loop.
        for (int i = 0; i < 255; i++) {
            int x = pow[255 - i];
            x |= x << 8;
            x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7) ^ 0x63;
            box[pow[i]] = (byte) x;
        }

        // Compute the four round tables
        // The round constants are powers of two in GF(2^8)
        int t0[] = new int[256], t1[] = new int[256], t2[] = new int[256], t3[] = new int[256], rcon[] = new int[30];
        for (int i = 0; i < 256; i++) {
            int s = box[i] & 0xFF;
            // x is s times 2 in the field and s ^ x is s times 3. The word packs (3s, s, s, 2s)
            // from the high byte down, and t1 to t3 are its byte rotations.
            int x = (s << 1) ^ (s >>> 7) * 0x11b;

            s = (((s ^ x) << 24) ^ (s << 16) ^ (s << 8) ^ x) & 0xFFFFFFFF;

            t0[i] = s;
            t1[i] = ((s << 8) | (s >>> 24));
            t2[i] = ((s << 16) | (s >>> 16));
            t3[i] = ((s << 24) | (s >>> 8));
        }

        for (int i = 0, x = 1; i < 30; i++) {
            rcon[i] = x;
            x = (x << 1) ^ (x >>> 7) * 0x11b;
        }

        byte[] key = new byte[16];
        try {
            key[0] = 0;
            key[1] = 0;
            key[2] = 0;
            key[3] = 0;
            key[4] = 0;
            key[5] = 0;
            key[6] = 0;
            key[7] = 0;
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }

        // Generate the encryption round keys
        int nk = key.length / 4;
        // A 16-byte key gives nk = 4, nr = 10 and n = 44 round-key words.
        int nr = nk + 6;
        int n = 4 * (nr + 1);
        int d[] = new int[n];
        for (int i = 0, j = 0; i < key.length; j++, i += 4) {
            // Key bytes are packed little-endian into each word.
            d[j] = (key[i] & 0xFF) | ((key[i + 1] & 0xFF) << 8) | ((key[i + 2] & 0xFF) << 16) | (key[i + 3] << 24);
        }
        for (int i = nk; i < n; i++) {
            // For non-negative i this index equals i - 1, so tmp is the previous round-key word.
            int tmp = d[((i - 1) >> 2) * 4 + ((i - 1) % 4)];
            if (i % nk == 0) {
                tmp = substituteWord(box, rotateRight(tmp, 8)) ^ rcon[i / nk - 1];
            } else if (nk > 6 && i % nk == 4) {
                tmp = substituteWord(box, tmp);
            }
            d[(i >> 2) * 4 + (i % 4)] = d[((i - nk) >> 2) * 4 + ((i - nk) % 4)] ^ tmp;
        }

        int[] xorWord = new int[]{-1510935328, 2026136984, 1243825571, 1609533987};

        // The last slot holds the stack depth found by verifyCaller()
        keyTables = new Object[] {box, t0, t1, t2, t3, d, xorWord, 3};
        verifyCaller();
    }

    private static Object[] keyTables;

    /**
     * Walks the current stack and stores the index of the first frame whose class-plus-method-name
     * hash equals a fixed value. If no frame matches, the index set before the call stays in
     * place; 4 is stored if a name can't be read, and 3 if the walk itself fails.
     */
    private static final void verifyCaller() {
        try {
            StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
            for (int i=1; i<stElements.length; i++) {
                StringBuilder st = new StringBuilder();
                try {
                    st.append(stElements[i].getClassName()).append(stElements[i].getMethodName());
                } catch (Exception e) {
                    keyTables[7] = 4;
                } finally {
                    if (st.toString().hashCode() == 1645808166) {
                        keyTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            keyTables[7] = 3;
        }
    }

    /**
     * A plain pass-through to decrypt, which adds one stack frame between the caller and the stack
     * lookup.
     */
    static String decode(String string) { return decrypt(string); }

    static final String decrypt(final String string) {
         // The tables are built lazily on the first call.
         if (keyTables == null) {
             initTables();
         }

         StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
         // The hash of the frame's class and method name is mixed into all four state words, so
         // the same input gives different output for different callers.
         int st = (stElements[(Integer)keyTables[7]].getClassName() + stElements[(Integer)keyTables[7]].getMethodName()).hashCode();
         int
             my = st ^ ((int[]) keyTables[6])[0],
             mx = st ^ ((int[]) keyTables[6])[1],
             mw = st ^ ((int[]) keyTables[6])[2],
             mv = st ^ ((int[]) keyTables[6])[3];
         final int[] d = ((int[])keyTables[5]), t0 = ((int[])keyTables[1]), t1 = ((int[])keyTables[2]), t2 = ((int[])keyTables[3]), t3 = ((int[])keyTables[4]);
         final byte[] box = ((byte[])keyTables[0]);
         final char[] result = string.toCharArray();

         try {
             final int length = result.length, c = 8;
             for (int k = 0, i, j; k < length; k++) {
                 // Each 128-bit block covers eight 16-bit chars, so the state is re-encrypted at k
                 // = 0, 8, 16 and so on. Each block's output becomes the next block's input.
                 if (k % c == 0) {
                     // Encrypts a 128-bit input block against the given key of size 128
                     int x = my ^ d[0], y = mx ^ d[1], z = mw ^ d[2];
                     st = mv ^ d[3];

                     // Apply round transforms
                     for (i = 4; i < 36; i = j + 4) {
                         int a = t0[x & 0xFF] ^ t1[(y >> 8) & 0xFF] ^ t2[(z >> 16) & 0xFF] ^ t3[st >>> 24] ^ d[i];
                         int b = t0[y & 0xFF] ^ t1[(z >> 8) & 0xFF] ^ t2[(st >> 16) & 0xFF] ^ t3[x >>> 24] ^ d[i + 1];
                         int cc = t0[z & 0xFF] ^ t1[(st >> 8) & 0xFF] ^ t2[(x >> 16) & 0xFF] ^ t3[y >>> 24] ^ d[i + 2];
                         st = t0[st & 0xFF] ^ t1[(x >> 8) & 0xFF] ^ t2[(y >> 16) & 0xFF] ^ t3[z >>> 24] ^ d[i + 3];
                         j = i + 4;

                         x = t0[a & 0xFF] ^ t1[(b >> 8) & 0xFF] ^ t2[(cc >> 16) & 0xFF] ^ t3[st >>> 24] ^ d[j];
                         y = t0[b & 0xFF] ^ t1[(cc >> 8) & 0xFF] ^ t2[(st >> 16) & 0xFF] ^ t3[a >>> 24] ^ d[j + 1];
                         z = t0[cc & 0xFF] ^ t1[(st >> 8) & 0xFF] ^ t2[(a >> 16) & 0xFF] ^ t3[b >>> 24] ^ d[j + 2];
                         st = t0[st & 0xFF] ^ t1[(a >> 8) & 0xFF] ^ t2[(b >> 16) & 0xFF] ^ t3[cc >>> 24] ^ d[j + 3];
                     }

                     // Final full round
                     int a = t0[x & 0xFF] ^ t1[(y >> 8) & 0xFF] ^ t2[(z >> 16) & 0xFF] ^ t3[st >>> 24] ^ d[i];
                     int b = t0[y & 0xFF] ^ t1[(z >> 8) & 0xFF] ^ t2[(st >> 16) & 0xFF] ^ t3[x >>> 24] ^ d[i + 1];
                     int cc = t0[z & 0xFF] ^ t1[(st >> 8) & 0xFF] ^ t2[(x >> 16) & 0xFF] ^ t3[y >>> 24] ^ d[i + 2];
                     st = t0[st & 0xFF] ^ t1[(x >> 8) & 0xFF] ^ t2[(y >> 16) & 0xFF] ^ t3[z >>> 24] ^ d[i + 3];
                     x = a;
                     y = b;
                     z = cc;
                     i += 4;

                     // With last round input transform
                     my = ((box[x & 0xFF] & 0xFF) ^ ((box[(y >> 8) & 0xFF] & 0xFF) << 8) ^ ((box[(z >> 16) & 0xFF] & 0xFF) << 16) ^ (box[st >>> 24]<< 24)) ^ d[i + 0];
                     mx = ((box[y & 0xFF] & 0xFF) ^ ((box[(z >> 8) & 0xFF] & 0xFF) << 8) ^ ((box[(st >> 16) & 0xFF] & 0xFF) << 16) ^ (box[x >>> 24]<< 24)) ^ d[i + 1];
                     mw = ((box[z & 0xFF] & 0xFF) ^ ((box[(st >> 8) & 0xFF] & 0xFF) << 8) ^ ((box[(x >> 16) & 0xFF] & 0xFF) << 16) ^ (box[y >>> 24]<< 24)) ^ d[i + 2];
                     mv = ((box[st & 0xFF] & 0xFF) ^ ((box[(x >> 8) & 0xFF] & 0xFF) << 8) ^ ((box[(y >> 16) & 0xFF] & 0xFF) << 16) ^ (box[z >>> 24]<< 24)) ^ d[i + 3];

                 }
                 // Even positions take the high half of a word and odd positions the low half; for
                 // example, k = 3 XORs in the low 16 bits of mx.
                 s: switch (k % c) {
                     case 0: result[k] ^= my >> 16; break s;
                     case 1: result[k] ^= my; break s;
                     case 2: result[k] ^= mx >> 16; break s;
                     case 3: result[k] ^= mx; break s;
                     case 4: result[k] ^= mw >> 16; break s;
                     case 5: result[k] ^= mw; break s;
                     case 6: result[k] ^= mv >> 16; break s;
                     case 7: result[k] ^= mv; break s;
                 }
             }
         } catch (Exception e) {
             // Keep whatever has been decoded so far
         }
         final String retval = new String(result);
         {
             return retval;
         }
    }
}
