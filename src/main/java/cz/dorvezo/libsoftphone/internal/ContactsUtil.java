/*
 * Static helpers for contact data: some forward to native code (busy lamp field, login state of a
 * contact source, hashing), others query the Android contacts provider. The provider queries are
 * first gated on the READ_CONTACTS permission and answer null, false or an empty list when it is
 * missing or nothing matches. getContactLookupUri builds on getContactLookupKey, and
 * isStarredRemoteUser relies on hasRemoteContact to vet the call event before passing its contact
 * id to isStarredContact.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.LoginState;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.ArrayList;
import java.util.List;

public class ContactsUtil {

    private static final Log log = new Log(ContactsUtil.class);

    @JNI
    private static native BusyLampField getBlf(String persistiveCategory, String contactId);

    /**
     * Splits the ContactId into its source value and id string, the two arguments the native
     * lookup takes.
     */
    public static BusyLampField getBusyLampField(ContactId contactId) {
        return getBlf(contactId.source.value, contactId.id);
    }

    @JNI
    public static native LoginState getLoginState(ContactSource source);

    @JNI
    public static native void logIn(ContactSource source);

    @JNI
    public static native void logOut(ContactSource source);

    @JNI
    public static native String hash(byte[] data);

    /**
     * Fetches the LOOKUP_KEY column of the contact row whose _ID equals id; a missing permission,
     * null id, null cursor or no row all give null, and the cursor is closed on every path that
     * opened it.
     */
    public static String getContactLookupKey(String id) {
        if (!AndroidUtil.checkPermission(android.Manifest.permission.READ_CONTACTS)) {
            return null;
        }
        if (id == null) {
            return null;
        }
        final Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
        final String[] projection = new String[]{
                ContactsContract.Contacts.LOOKUP_KEY
        };
        final String where = ContactsContract.Contacts._ID + " = ?";
        Cursor cursor = AndroidUtil.getApplicationContext().getContentResolver().query(contactUri, projection, where, new String[]{id}, null);
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        String lookupKey = cursor.getString(0);
        cursor.close();
        return lookupKey;
    }

    /**
     * Empty ids are rejected before any query; the id is parsed as a long only after a lookup key
     * was found, and a non-numeric id at that point makes Long.parseLong throw
     * NumberFormatException.
     */
    public static String getContactLookupUri(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        String key = getContactLookupKey(id);
        if (key == null) {
            return null;
        }
        long longId = Long.parseLong(id);
        Uri lookupUri = ContactsContract.Contacts.getLookupUri(longId, key);
        return lookupUri.toString();
    }

    /**
     * Collects the _ID of each contact with STARRED = 1; try-with-resources closes the cursor, and
     * any exception is logged and ends the loop, returning whatever ids were added before it.
     */
    public static List<String> getStarredContactIds() {
        List<String> ids = new ArrayList<>();
        if (!AndroidUtil.checkPermission(android.Manifest.permission.READ_CONTACTS)) {
            return ids;
        }
        String[] projections = new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.STARRED};
        String selection = ContactsContract.Contacts.STARRED + "='1'";
        try (Cursor c = AndroidUtil.getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projections, selection, null, null)) {
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    ids.add(id);
                }
            }
        } catch (Exception e) {
            log.error("Error while getting starred contacts : " + e.getMessage());
        }
        return ids;
    }

    public static CharSequence getPhoneTypeLabel(Resources res, int type, CharSequence label) {
        // For custom and assistant types a non-empty caller label is returned as is. Other types,
        // or an empty label, fall back to the platform's label resource for the type, returned as
        // "@" plus the resource entry name.
        if ((type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
                || type == ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT) && !TextUtils.isEmpty(label)) {
            return label;
        } else {
            final int labelRes = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);
            String resName = res.getResourceEntryName(labelRes);
            if (resName == null) {
                return label;
            } else {
                return "@" + resName;
            }
        }
    }

    /**
     * Linear scan over Instance.Contacts.getSources(); equals is called on source, so it must not
     * be null.
     */
    public static boolean containsSource(ContactSource source) {
        for (ContactSource contactSource : Instance.Contacts.getSources()) {
            if (source.equals(contactSource))
                return true;
        }
        return false;
    }

    /**
     * Counts rows matching both STARRED = 1 and the given _ID, so the answer is true only for an
     * existing starred contact; the extra projected columns are never read.
     */
    public static boolean isStarredContact(String contactId) {
        if (!AndroidUtil.checkPermission(android.Manifest.permission.READ_CONTACTS)) {
            return false;
        }
        if (contactId == null) {
            return false;
        }

        final Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projections = new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.STARRED};

        String query = ContactsContract.Contacts.STARRED + "='1' AND " + ContactsContract.Contacts._ID + "=?";

        Cursor c = AndroidUtil.getContext().getContentResolver().query(uri, projections, query, new String[]{contactId}, null);
        if (c == null) {
            return false;
        }

        boolean starred = c.getCount() > 0;
        c.close();
        return starred;
    }

    /**
     * hasRemoteContact has already checked that the remote user and its contact id exist and that
     * the id string is non-empty before this chain reads it.
     */
    public static boolean isStarredRemoteUser(CallEvent event) {
        if (event == null) {
            return false;
        }
        if (!hasRemoteContact(event)) {
            return false;
        }
        return isStarredContact(event.getRemoteUser().toStreamParty().contactId.id);
    }

    public static boolean hasRemoteContact(CallEvent event) {
        // Checking the remote user count first avoids calling getRemoteUser when the event has
        // none; a contact id whose id string is empty counts as no contact.
        if (event == null || event.getRemoteUserCount() == 0) {
            return false;
        }

        RemoteUser remoteUser = event.getRemoteUser();
        if (remoteUser == null || remoteUser.toStreamParty().contactId == null) {
            return false;
        }

        return !remoteUser.toStreamParty().contactId.id.isEmpty();
    }

}
