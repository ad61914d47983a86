/*
 * Plays the system TV provider for tests, keeping rows in memory keyed by a generated id. Callers
 * insert, update and delete by the id at the end of the URI.
 */
package com.ixrotix.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

// Test helper: the system's TV provider, which the host supplies on a TV; here its Watch Next
// rows are kept in memory, by _id.
public class TvRows extends ContentProvider {
    /**
     * The TreeMap keeps ids in ascending order, so a query returns rows in the order they were
     * inserted.
     */
    final Map<Long, ContentValues> rows = new TreeMap<>();
    /**
     * Ids start at 1 and only go up, so a deleted id is never reused.
     */
    long next = 1;

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues v) {
        rows.put(next, new ContentValues(v));
        return ContentUris.withAppendedId(uri, next++);
    }

    /**
     * The selection, its arguments and the sort order are ignored, so every query returns every
     * row.
     */
    @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(cols);
        for (Map.Entry<Long, ContentValues> r : rows.entrySet()) {
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++)
                row[i] = cols[i].equals("_id") ? r.getKey() : r.getValue().get(cols[i]);
            c.addRow(row);
        }
        return c;
    }

    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) {
        // An id that is not in the map leaves the table unchanged and reports 0 rows.
        ContentValues r = rows.get(ContentUris.parseId(uri));
        if (r == null) return 0;
        r.putAll(v);
        return 1;
    }

    @Override public int delete(Uri uri, String sel, String[] args) {
        return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override public String getType(Uri uri) { return null; }
}
