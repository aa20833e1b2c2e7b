/*
 * Reads and writes the device contacts through the ContactsContract provider. It lists every phone
 * row with its name, inserts a new contact as one batch, and resolves a contact picked through an
 * Intent to its name and first number. Each method goes through the content resolver of the
 * context given at construction.
 */
package com.telvolio.webapp.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.telvolio.webapp.modes.AddContact;
import com.telvolio.webapp.modes.ContactModel;

import java.util.ArrayList;
import java.util.List;

public class ContactHelper {
    private final Context context;

    public ContactHelper(Context context) {
        this.context = context;
    }

    /** Every phone number in the contacts, with its contact's name. */
    public List<ContactModel> getContacts() {
        List<ContactModel> list = new ArrayList<>();
        // Rows are sorted by display name. A contact with several numbers yields one ContactModel
        // per number, and a null cursor just gives an empty list.
        try (Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME)) {
            while (c != null && c.moveToNext()) {
                list.add(new ContactModel(c.getString(0), c.getString(1)));
            }
        }
        return list;
    }

    /**
     * Adds a local contact with a display name and a mobile number. It returns false when the name
     * or phone is missing or the batch fails, and true otherwise.
     */
    public boolean addContact(AddContact contact) {
        if (contact == null || TextUtils.isEmpty(contact.name) || TextUtils.isEmpty(contact.phone)) {
            return false;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Op 0 creates the raw contact with a null account type and name, so it is not tied to any
        // account.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        // withValueBackReference(..., 0) fills RAW_CONTACT_ID with the id produced by op 0, so
        // these rows must stay after it in the list.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, contact.name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, contact.phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        // applyBatch runs the three inserts together. Any exception, a missing permission
        // included, is logged and reported as false.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            LogUtils.error("add contact failed: " + e);
            return false;
        }
    }

    /** Name and first phone number of the contact picked from ContactsContract.Contacts. */
    public ContactModel getContact(Intent data) {
        // data is the result Intent of a contact pick, and its uri points at one row of
        // ContactsContract.Contacts.
        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }
        // The first query reads the contact id and name from the picked uri. An empty result
        // leaves id null, and the method then returns null.
        String id = null;
        String name = null;
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                id = c.getString(0);
                name = c.getString(1);
            }
        }
        if (id == null) {
            return null;
        }
        String phone = null;
        // The second query looks up phone rows by CONTACT_ID and uses only the first one. For a
        // contact with no number, phone stays null and the name is still returned.
        try (Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
                Phone.CONTACT_ID + "=?", new String[]{id}, null)) {
            if (c != null && c.moveToFirst()) {
                phone = c.getString(0);
            }
        }
        return new ContactModel(name, phone);
    }
}
