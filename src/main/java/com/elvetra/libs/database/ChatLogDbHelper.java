/*
 * Stores chat conversations in one SQLite table in "chat.db", with one row per conversation
 * holding partner, nation, date and the conversation as JSON text. The constructor opens a
 * writable database and creates the table. insert, delete, loadAll and loadConversation then use
 * that handle, each holding a lock on the shared TAG string so calls from different instances and
 * threads do not overlap. If opening fails, the handle stays null and each method returns its
 * empty default without touching the database.
 */
package com.elvetra.libs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.elvetra.libs.chat.ChatHistoryEntry;
import com.elvetra.libs.chat.ChatHistoryItem;
import com.elvetra.libs.common.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class ChatLogDbHelper extends SQLiteOpenHelper {


    /**
     * TAG also serves as the lock object; as a static field, it is the same object for all
     * instances.
     */
    public static final String TAG = ChatLogDbHelper.class.getName();

    private static final String CONVERSATION_TABLE = "log_tbl";

    public ChatLogDbHelper(Context context) {
        super(context, "chat.db", null, 1);
        // The field initializer for database has already run when this body executes, so a failing
        // getWritableDatabase leaves it null. onCreate is called directly after opening, and
        // CREATE TABLE IF NOT EXISTS makes that a no-op when the table already exists.
        synchronized (TAG) {
            try {
                this.database = this.getWritableDatabase();
            } catch (Exception e) {
            }
            this.onCreate(this.database);
        }
    }

    SQLiteDatabase database = null;

    /**
     * Returns the new row id, or -1 when there is no database or the insert fails. The id is not
     * passed because AUTOINCREMENT assigns it.
     */
    public long insert(String partnerName, String nation, String date, String json) {
        long rowId = -1;
        if (this.database == null) {
            return rowId;
        }

        ContentValues contentvalues = new ContentValues();
        contentvalues.put("partner", partnerName);
        contentvalues.put("nation", nation);
        contentvalues.put("date", date);
        contentvalues.put("conversation", json);
        synchronized (TAG) {
            try {
                rowId =  database.insert(CONVERSATION_TABLE,
                        null,
                        contentvalues);
            } catch (Exception ex) {
            }
        }
        return rowId;
    }

    public long delete(ChatHistoryEntry entry) {
        long deletedRows = 0;
        if (this.database == null || entry == null) {
            return deletedRows;
        }
        synchronized (TAG) {
            try {
                // Removes the row whose id matches the entry, formatting the id with
                // Locale.ENGLISH so the digits stay ASCII whatever the device locale. Returns the
                // number of rows removed, or 0 for null input, no database or an error.
                deletedRows =  database.delete(CONVERSATION_TABLE,"id=" + String.format(Locale.ENGLISH,"%d",entry.getId()),
                        null);
            } catch (Exception ex) {
            }
        }
        return deletedRows;
    }



    public ArrayList<ChatHistoryEntry> loadAll() {
        ArrayList<ChatHistoryEntry> entries = new ArrayList<ChatHistoryEntry>();
        if (this.database == null) {
            return entries;
        }
        // AUTOINCREMENT ids only grow, so sorting by id DESC puts the most recently inserted
        // conversation first.
        String query = "select * from " + CONVERSATION_TABLE + " order by id DESC";
        Cursor cursor = null;
        synchronized (TAG) {
            try {
                cursor = this.database.rawQuery(query, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            int id = cursor.getInt(cursor.getColumnIndex("id"));
                            String time = cursor.getString(cursor.getColumnIndex("date"));
                            String partner = cursor.getString(cursor.getColumnIndex("partner"));
                            String nation = cursor.getString(cursor.getColumnIndex("nation"));
                            cursor.getString(cursor.getColumnIndex("conversation"));

                            // Entries carry only id, partner, date and nation; loadConversation
                            // fetches the messages separately by id.
                            ChatHistoryEntry item = new ChatHistoryEntry(id,partner,time,nation);
                            entries.add(item);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception ex) {
            }
            // The cursor is closed after the try, so it is released even when reading a row threw;
            // rows read before the error stay in the returned list.
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return entries;
    }


    public ArrayList<ChatHistoryItem> loadConversation(int id) {
        String retJson = null;
        ArrayList<ChatHistoryItem> items = new ArrayList<ChatHistoryItem>();
        if (this.database == null) {
            return items;
        }
        // Looks up one row by primary key, so at most one row comes back and only the first is
        // read.
        String query = "select * from " + CONVERSATION_TABLE + " where id = " + id;
        synchronized (TAG) {
            Cursor cursor = null;
            try {
                cursor = this.database.rawQuery(query, null);
            } catch (Exception ex) {
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    retJson = cursor.getString(cursor.getColumnIndex("conversation"));
                }
            }
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

            if (retJson != null) {
                Gson gson = new Gson();
                try {

                    // The stored text must be a JSON array. Each element is turned back into text
                    // and mapped by Gson to a ChatHistoryItem, so "[{..},{..}]" yields two items.
                    // A parse error is logged, and the items built before it are still returned.
                    JSONArray json = new JSONArray(retJson);
                    if (json != null) {
                        for (int i = 0; i < json.length(); i++) {
                            ChatHistoryItem item = gson.fromJson(json.get(i).toString(), ChatHistoryItem.class);
                            items.add(item);
                        }
                    }
                } catch (Exception ex) {
                   Logger.log("Error", ex.toString());
                }
            }
        }
        return items;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Null arrives here from the constructor when opening the database failed.
        if (db == null) {
            return;
        }
        synchronized (TAG) {
            try {
                String table = "CREATE TABLE IF NOT EXISTS "
                        + CONVERSATION_TABLE
                        + "(id INTEGER PRIMARY KEY   AUTOINCREMENT, partner TEXT, nation TEXT, date TEXT, conversation TEXT);";
                db.execSQL(table);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
