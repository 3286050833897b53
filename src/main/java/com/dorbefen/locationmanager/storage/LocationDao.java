/*
 * Stores location records as rows of one SQLite table and implements LocationStore over it. Each
 * operation gets the database handle from openDatabase and then synchronizes on it, so a read and
 * the flag update that follows it, or a write and its transaction, never interleave with another
 * call using the same handle. Reads rebuild LocationRecord objects with fromCursor. Inserts turn a
 * JSONObject into ContentValues with toContentValues and then prune by age through deleteById2.
 * getBatch and takeFirst set a flag column to 1 on the rows they return, and the markNotSent
 * methods set it back to 0.
 */
package com.dorbefen.locationmanager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location DAO
 */
public class LocationDao implements LocationStore {
    /**
     * Table and column names, SQL fragments and log texts here are built at run time by passing a
     * literal through StringCipher.decrypt and then through this class's own decrypt. Initialising
     * this field makes the first such call when the class loads, which fills cipherState before
     * any instance exists.
     */
    private static final String logTag = decrypt(StringCipher.decrypt(""));
    private Context context;
    private SQLiteDatabase database;
    /**
     * Slots 0 to 7 hold the S-box, four round tables, round keys, seed words and a stack-frame
     * index, all filled by initTables. It must stay without an initializer: logTag's initializer
     * runs first and fills it, and an explicit null assignment here would run afterwards and wipe
     * it.
     */
    private static Object[] cipherState;

    /**
     * Has no body, so the StringCipher.decrypt calls in this file reach the inherited static
     * method of the package-level StringCipher. Those calls use that class's own tables, not this
     * class's cipherState.
     */
    static class StringCipher extends com.dorbefen.locationmanager.storage.StringCipher {
    }

    /**
     * Opens the database at construction. Later calls reopen it if close() has shut it.
     */
    public LocationDao(Context ctx) {
        context = ctx;
        openDatabase();
    }

    /**
     * Returns the cached handle and asks LocationDatabaseHelper.getInstance for a writable one
     * only when there is none or it is closed. If SQLiteCantOpenDatabaseException is thrown, the
     * field keeps its earlier value, which may be null, and callers that then synchronize on it
     * throw NullPointerException.
     */
    private SQLiteDatabase openDatabase() {
        if (database == null || !database.isOpen()) {
            try {
                database = LocationDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.i(decrypt(StringCipher.decrypt("")));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.e(decrypt(StringCipher.decrypt("")));
                e.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Reads all rows with no selection, ordering or limit and converts each one through
     * fromCursor. Unlike getBatch, it leaves the flag column untouched. The cursor is closed in
     * finally even if a conversion throws.
     */
    @Override
    public List getAll() {
        List<LocationRecord> locations = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            try {
                cursor = db.query(false, decrypt(StringCipher.decrypt("")), null, null, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    LocationRecord l = fromCursor(cursor);
                    locations.add(l);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return locations;
    }

    /**
     * Reads up to limit rows that match a selection and returns them. In the same locked section
     * it sets the flag column to 1 on exactly those rows, so no other DAO call on this handle can
     * run between the read and the update. A limit of 0 or less becomes a null LIMIT, which means
     * no cap. A null limit throws NullPointerException on unboxing.
     */
    @Override
    public List getBatch(Integer limit) {
        List<LocationRecord> records = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = openDatabase();
        String sqlLimit = null;
        if (limit > 0) {
            sqlLimit = String.valueOf(limit);
        }
        synchronized (db) {
            try {
                cursor = db.query(false, decrypt(StringCipher.decrypt("")), null, decrypt(StringCipher.decrypt("")), null, null, null, null, sqlLimit);
                // id for update flag
                List<Integer> ids = new ArrayList<>();

                while (cursor.moveToNext()) {
                    // Column 0 of each full row goes into the id list for the update below. With a
                    // null projection, columns come back in the order the table defines them.
                    ids.add(cursor.getInt(0));
                    LocationRecord record = fromCursor(cursor);
                    records.add(record);
                }

                // update records:
                ContentValues values = new ContentValues();
                values.put(decrypt(StringCipher.decrypt("")), 1);
                // The where clause is the joined ids wrapped in a decrypted prefix and suffix. For
                // rows 4, 7 and 9, the middle part is those three numbers joined by the decrypted
                // separator. The update count is only logged.
                int numUpdate = db.update(decrypt(StringCipher.decrypt("")), values, decrypt(StringCipher.decrypt("")) + TextUtils.join(decrypt(StringCipher.decrypt("")), ids) + decrypt(StringCipher.decrypt("")), null);
                TSLog.i(decrypt(StringCipher.decrypt("")) + numUpdate + decrypt(StringCipher.decrypt("")));

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return records;
    }

    /**
     * Takes the first row under the query's selection, ordering and limit, sets its flag to 1 and
     * returns it. With no matching row it updates nothing and returns null. The early return still
     * runs finally, so the cursor is closed.
     */
    @Nullable
    @Override
    public LocationRecord takeFirst() {
        Cursor cursor = null;
        LocationRecord l = null;
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            try {
                cursor = db.query(false, decrypt(StringCipher.decrypt("")), null, decrypt(StringCipher.decrypt("")), null, null, null, decrypt(StringCipher.decrypt("")), decrypt(StringCipher.decrypt("")));
                if (cursor.moveToFirst()) {
                    l = fromCursor(cursor);

                    // Update lock
                    ContentValues values = new ContentValues();
                    values.put(decrypt(StringCipher.decrypt("")), 1);
                    // The selection is a decrypted prefix followed by the record id, so only that
                    // one row changes.
                    int numUpdate = db.update(decrypt(StringCipher.decrypt("")), values, decrypt(StringCipher.decrypt("")) + l.id, null);

                    TSLog.i(decrypt(StringCipher.decrypt(""))+numUpdate+decrypt(StringCipher.decrypt("")));

                    return l;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return l;
    }

    /**
     * Sets the flag back to 0 on the row whose id is bound as the only argument. It reports
     * success only when exactly one row changed, so an id that no longer exists gives false. The
     * label is logged after the transaction ends.
     */
    @Override
    public boolean markNotSent(LocationRecord l) {
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            boolean success = false;
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(decrypt(StringCipher.decrypt("")), 0);
            int numUpdate = db.update(decrypt(StringCipher.decrypt("")),values,decrypt(StringCipher.decrypt("")), new String[]{l.id.toString()});
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.i(decrypt(StringCipher.decrypt("")) + l.label);
            if (numUpdate == 1) {
                success = true;
            }
            return success;
        }
    }

    /**
     * Every element must be a LocationRecord, or the cast throws ClassCastException. Success needs
     * the changed count to equal the list size. For 5 records of which only 3 rows still exist,
     * the count is 3, so the error is logged and false is returned, yet those 3 rows keep their
     * new flag because the transaction is still committed.
     */
    @Override
    public boolean markListNotSent(List list) {
        SQLiteDatabase db = openDatabase();
        boolean success = false;
        List<Integer> ids = new ArrayList<>();

        for(Object item : list) {
            LocationRecord l = (LocationRecord) item;
            ids.add(l.id);
        }

        ContentValues values = new ContentValues();
        values.put(decrypt(StringCipher.decrypt("")), 0);
        synchronized (db) {
            db.beginTransaction();
            Integer numUpdate = db.update(decrypt(StringCipher.decrypt("")), values, decrypt(StringCipher.decrypt("")) + TextUtils.join(decrypt(StringCipher.decrypt("")), ids) + decrypt(StringCipher.decrypt("")), null);
            if (numUpdate == list.size()) {
                success = true;
                TSLog.i(decrypt(StringCipher.decrypt("")) + numUpdate + decrypt(StringCipher.decrypt("")));
            } else {
                TSLog.e(decrypt(StringCipher.decrypt("")) + numUpdate + decrypt(StringCipher.decrypt("")));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return  success;
    }

    /**
     * Passing no where clause resets the flag on all rows. update returns a count of zero or more,
     * so the method returns true whenever it does not throw, including on an empty table.
     */
    @Override
    public boolean markAllNotSent() {
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            boolean success = false;
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(decrypt(StringCipher.decrypt("")), 0);
            int numUpdate = db.update(decrypt(StringCipher.decrypt("")),values,null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            if (numUpdate >= 0) { success = true; }
            return success;
        }
    }

    /**
     * Inserts one row built by toContentValues. If insert did not return -1, it calls deleteById2
     * when maxDays is 0 or more; a negative maxDays turns pruning off. The timestamp is read only
     * for the log line, and a missing field just prints the JSONException.
     */
    @Override
    public boolean insertLocation(JSONObject location, int maxDays) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = toContentValues(location);
        long newId = 0;
        synchronized (db) {
            db.beginTransaction();
            newId = db.insert(decrypt(StringCipher.decrypt("")), null, values);
            try {
                String timestamp = location.getString(decrypt(StringCipher.decrypt("")));
                TSLog.i(decrypt(StringCipher.decrypt("")) + timestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // Pruning runs after this lock is released; deleteById2 takes the lock again on its own.
        if (newId > -1) {
            if (maxDays >= 0) {
                deleteById2(maxDays);
            }
            return true;
        }
        TSLog.e(decrypt(StringCipher.decrypt("")) + newId);
        return false;
    }

    /**
     * Deletes the rows chosen by a where clause built from decrypted text around maxDays, in its
     * own committed transaction. The deleted count is ignored. insertLocation calls it after each
     * successful insert.
     */
    public void deleteById2(int maxDays) {
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            db.beginTransaction();
            TSLog.i(decrypt(StringCipher.decrypt("")) + maxDays);
            String where = decrypt(StringCipher.decrypt("")) + maxDays + decrypt(StringCipher.decrypt(""));
            db.delete(decrypt(StringCipher.decrypt("")), where, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Deletes by an id placed straight into the SQL text between a decrypted prefix and suffix,
     * not bound as an argument. The deleted count is ignored.
     */
    @Override
    public void deleteById(int locationId) {
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            db.beginTransaction();
            TSLog.i(decrypt(StringCipher.decrypt("")) + locationId + decrypt(StringCipher.decrypt("")));
            db.delete(decrypt(StringCipher.decrypt("")), decrypt(StringCipher.decrypt("")) + locationId + decrypt(StringCipher.decrypt("")), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Deletes one record by bound id. It returns true, and logs at info level rather than warning,
     * only when exactly one row was removed.
     */
    @Override
    public boolean deleteEntry(LocationRecord location) {
        SQLiteDatabase db = openDatabase();
        synchronized(db) {
            boolean success    = false;
            db.beginTransaction();
            int numRemoved = db.delete(decrypt(StringCipher.decrypt("")), decrypt(StringCipher.decrypt("")), new String[] {location.id.toString()});
            if (numRemoved == 1) {
                TSLog.i(decrypt(StringCipher.decrypt("")) + location.label);
            } else {
                TSLog.w(decrypt(StringCipher.decrypt("")) + location.label);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            if (numRemoved == 1) {
                success = true;
            }
            return success;
        }
    }

    /**
     * Deletes all listed records in one statement built from their joined ids. Only when the
     * deleted count equals the list size does it set deleted on each record. Otherwise it logs a
     * warning and leaves those fields unchanged, even though the rows that matched are gone.
     */
    @Override
    public void deleteList(List list) {
        SQLiteDatabase db = openDatabase();
        List<Integer> ids = new ArrayList<>();

        for(Object item : list) {
            LocationRecord l = (LocationRecord) item;
            ids.add(l.id);
        }

        synchronized (db) {
            db.beginTransaction();
            Integer numDeleted = db.delete(decrypt(StringCipher.decrypt("")), decrypt(StringCipher.decrypt("")) + TextUtils.join(decrypt(StringCipher.decrypt("")), ids) + decrypt(StringCipher.decrypt("")), null);
            if (numDeleted == list.size())   {
                TSLog.i(decrypt(StringCipher.decrypt("")) + numDeleted + decrypt(StringCipher.decrypt("")));
                for(Object item : list) {
                    LocationRecord l = (LocationRecord) item;
                    l.deleted = true;
                }
            } else {
                TSLog.w(decrypt(StringCipher.decrypt("")) + numDeleted + decrypt(StringCipher.decrypt("")));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Deletes every row and returns true without looking at the count.
     */
    @Override
    public boolean clear() {
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            db.beginTransaction();
            db.delete(decrypt(StringCipher.decrypt("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Reads the first column of the first row of a decrypted raw query as the total, so that query
     * must return at least one row.
     */
    @Override
    public int count() {
        SQLiteDatabase db = openDatabase();
        int count = 0;
        Cursor cursor = null;
        String query = decrypt(StringCipher.decrypt(""));
        synchronized (db) {
            try {
                cursor = db.rawQuery(query, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    /**
     * Closes the handle only if it is open; the next DAO call reopens it through openDatabase.
     */
    @Override
    public void close() {
        if (database != null && database.isOpen()) {
            TSLog.boxRow(decrypt(StringCipher.decrypt("")));
            database.close();
        }
    }

    /**
     * Builds a LocationRecord tied to this store from one integer column and two string columns,
     * each found by its decrypted name.
     */
    private LocationRecord fromCursor(Cursor cursor) {
        return new LocationRecord(this,
                cursor.getInt(cursor.getColumnIndex(decrypt(StringCipher.decrypt("")))),
                cursor.getString(cursor.getColumnIndex(decrypt(StringCipher.decrypt("")))),
                cursor.getString(cursor.getColumnIndex(decrypt(StringCipher.decrypt("")))));
    }

    /**
     * Maps a Location JsonObject into ContentValues to be stored in SqliteDatabase
     * @param locationData
     * @return ContentValues
     */
    private ContentValues toContentValues(JSONObject locationData) {
        ContentValues contentValues = new ContentValues();
        // The full JSON text goes in first, then one field read with getString, then a flag of 0,
        // so new rows start unflagged. If getString throws, the JSON text stays in the values and
        // the later columns are left out.
        try {
            contentValues.put(decrypt(StringCipher.decrypt("")), locationData.toString());
            contentValues.put(decrypt(StringCipher.decrypt("")), locationData.getString(decrypt(StringCipher.decrypt(""))));
            contentValues.put(decrypt(StringCipher.decrypt("")), 0);
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
            e.printStackTrace();
        }
        return contentValues;
    }

    /**
     * Rotates right by n bits; key expansion uses n = 8 to turn a word by one byte.
     */
    private static final int rotateRight(int x, int n) {
        return (x >>> n) | (x << (32 - n));
    }

    /**
     * The top byte needs no mask: the byte's sign bits are shifted out by << 24.
     */
    private static final int subWord(byte[] sbox, int word) {
        int result = sbox[word & 0xFF] & 0xFF;
        result |= (sbox[(word >>  8) & 0xFF] & 0xFF) << 8;
        result |= (sbox[(word >> 16) & 0xFF] & 0xFF) << 16;
        result |= sbox[(word >> 24) & 0xFF] << 24;
        return result;
    }

    /**
     * Builds the S-box, the round tables and 44 round-key words, stores them in cipherState and
     * then picks the stack-frame index. It runs on the first decrypt call.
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
            // Multiplies x by 3 in GF(2^8); 0x11B reduces when bit 7 was set. Starting at 1 the
            // sequence is 3, 5, 15, and pow ends up holding all 255 nonzero elements.
            x ^= (x << 1) ^ ((x >>> 7) * 0x11B);
        }
        Y[0] = 0x63;
        try {
            for (int i = 0; i < 255; i++) {
                int p = pow[255 - i];
                p |= p << 8;
                Y[pow[i]] = (byte) ((p ^ (p >> 4) ^ (p >> 5) ^ (p >> 6) ^ (p >> 7)) ^ 0x63);
            }
        } catch (Exception e) {
        }

        // T-boxes
        for (int i = 0; i < 256; i++) {
            int a = Y[i] & 0xFF;
            int b = (a << 1) ^ ((a >>> 7) * 0x11B);
            // The low byte holds 2a, the two middle bytes hold a, and the top byte holds 3a. T1 to
            // T3 are left rotations of this word, because Java masks int shift distances to five
            // bits, so >>> -8 shifts by 24.
            T0[i] = ((a ^ b) << 24) ^ (a << 16) ^ (a << 8) ^ b;
            T0[i] &= 0xFFFFFFFF;
            T1[i] = (T0[i] << 8) | (T0[i] >>> (-8));
            T2[i] = (T0[i] << 16) | (T0[i] >>> (-16));
            T3[i] = (T0[i] << 24) | (T0[i] >>> (-24));
        }

        x = 1;
        for (int i = 0; i < 30; i++) {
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
            // Each new word is the word four places back XOR the previous word. At every fourth
            // word, the previous word is first rotated, substituted and XORed with rcon. For
            // example, word 4 = word 0 ^ subWord(rotateRight(word 3, 8)) ^ rcon[0].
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

        // Slot 7 starts at 3 as the default frame index, which findCallerIndex may replace.
        cipherState = new Object[] {Y, T0, T1, T2, T3, rk, To, 3};
        findCallerIndex();
    }

    /**
     * Stores in slot 7 the index of the first frame, from frame 1 on, whose class name plus method
     * name hashes to the fixed constant. If a frame's names cannot be read it writes 4, but the
     * hash test in finally still runs for that frame. If nothing matches, the index stays as it
     * was.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            int l = st.length, cr = -544390316;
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
     * Returns a string of the same length with each char XORed by a keystream. The state is seeded
     * from the hash of the class and method name of the frame at slot 7's index, and is pushed
     * through AES-128 rounds once per 8 chars, with each block chained from the last. Because the
     * names of that frame shape the stream, the same input gives different output when called from
     * a different method.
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
                // Together with the step after it, this loop runs nine table rounds with round-key
                // words 4 to 39 (two per pass, plus one at 36). The final S-box round then uses
                // words 40 to 43.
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
            // Char i takes the high half of word (i % 8) / 2 when i is even and the low half when
            // i is odd; for i = 5 that is the low 16 bits of s2.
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
