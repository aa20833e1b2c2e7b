package com.telvolio.webapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts (ContactsContract.AUTHORITY) as the host plays them: one row a contact (id, name, phone).
 * Queries answer the columns _id / contact_id, display_name and data1 (the number), for one contact
 * (contacts/ID, or selection contact_id=?) or all; inserts of raw contacts and their name and phone rows add one.
 * Register it with Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).
 */
public class DeviceContacts extends ContentProvider {
    private final List<String[]> rows = new ArrayList<>();

    /** Adds a contact; returns its URI, as a contact picker answers it. */
    public Uri add(String name, String phone) {
        rows.add(new String[]{String.valueOf(rows.size() + 1), name, phone});
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(rows.size()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String id = uri.getLastPathSegment().matches("\\d+") ? uri.getLastPathSegment() : selection != null ? args[0] : null;
        MatrixCursor c = new MatrixCursor(projection);
        for (String[] row : rows) {
            if (id == null || id.equals(row[0])) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < values.length; i++) {
                    String col = projection[i];
                    values[i] = col.endsWith("_id") ? row[0] : col.equals(Phone.DISPLAY_NAME) ? row[1] : col.equals(Phone.NUMBER) ? row[2] : null;
                }
                c.addRow(values);
            }
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            add(null, null);
        } else {
            String[] row = rows.get(values.getAsInteger(ContactsContract.Data.RAW_CONTACT_ID) - 1);
            row[Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)) ? 2 : 1] = values.getAsString(Phone.NUMBER);
        }
        return ContentUris.withAppendedId(uri, rows.size());
    }

    /**
     * No MIME type here; the real provider names one for contacts URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Deletes and updates change nothing here and report 0 rows, unlike the real provider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
