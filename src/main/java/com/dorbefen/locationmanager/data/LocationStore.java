/*
 * Contract for location storage: reading all rows or a batch, taking the first, marking rows not
 * sent, inserting with a cap, deleting, clearing, counting and closing.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

import java.util.List;

/**
 * Persistent store of recorded locations.
 */
public interface LocationStore {
    List getAll();
    List getBatch(Integer limit);
    LocationRecord takeFirst();
    boolean markNotSent(LocationRecord record);
    boolean markListNotSent(List records);
    boolean markAllNotSent();
    boolean insertLocation(JSONObject location, int maxDays);
    void deleteById(int locationId);
    boolean deleteEntry(LocationRecord record);
    void deleteList(List records);
    boolean clear();
    int count();
    void close();
}
