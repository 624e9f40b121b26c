package com.weltatra.PasswordGuardLite;

import static com.weltatra.PasswordGuardLite.MyConstants.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's SQLite database: master keys, password entries of each key, the entries deleted since
 * (sync files carry them), and the security question of each key. Cursors keep the column order
 * of MyConstants.FROM, with LastUpdate (DateDeleted for deleted entries) at index 7.
 */
public class DataAccess extends SQLiteOpenHelper
{
	private static final String[] ENTRY_COLUMNS = {_ID, Name, UserID, Password, MasterKey, FieldName_URL, FieldName_Note, FieldName_LastUpdate};
	private static final String[] DELETED_COLUMNS = {_ID, Name, UserID, Password, MasterKey, FieldName_URL, FieldName_Note, FieldName_DateDeleted};
	private static final String ENTRY_TABLE_COLUMNS = " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Name + " TEXT, " + UserID + " TEXT, "
			+ Password + " TEXT, " + MasterKey + " TEXT, " + FieldName_URL + " TEXT, " + FieldName_Note + " TEXT, ";

	public DataAccess(Context context, String name, CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + TABLE_MASTER_KEY + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + MasterKey + " TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_NAME + ENTRY_TABLE_COLUMNS + FieldName_LastUpdate + " TEXT)");
		db.execSQL("CREATE TABLE " + DELETED_PASSWORDS + ENTRY_TABLE_COLUMNS + FieldName_DateDeleted + " TEXT)");
		db.execSQL("CREATE TABLE " + SecurityQuestionsTable + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + MasterKey + " TEXT, "
				+ QuestionID + " INTEGER, " + Answer + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// version 3 is the only schema this app has created
	}

	// master keys (matched exactly as typed)

	public boolean MasterKeyExists(String key)
	{
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_MASTER_KEY, MasterKey + "=?", new String[] {key}) > 0;
	}

	public boolean anyMasterKeyExists()
	{
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_MASTER_KEY) > 0;
	}

	public void AddNewMasterKey(String key)
	{
		ContentValues values = new ContentValues();
		values.put(MasterKey, key);
		getWritableDatabase().insert(TABLE_MASTER_KEY, null, values);
	}

	public void DeleteMasterKey(String key)
	{
		getWritableDatabase().delete(TABLE_MASTER_KEY, MasterKey + "=?", new String[] {key});
	}

	/** Moves the entries, deleted entries and security question of the old key to the new key. */
	public void ChangeMasterKey(String oldKey, String newKey)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(MasterKey, newKey);
		String[] args = {oldKey};
		db.beginTransaction();
		try
		{
			db.update(TABLE_NAME, values, MasterKey + "=?", args);
			db.update(DELETED_PASSWORDS, values, MasterKey + "=?", args);
			db.update(SecurityQuestionsTable, values, MasterKey + "=?", args);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	// password entries

	public Cursor GetMyPasswords(String key)
	{
		return getReadableDatabase().query(TABLE_NAME, ENTRY_COLUMNS, MasterKey + "=?", new String[] {key}, null, null, OrderBy + " COLLATE NOCASE");
	}

	public Cursor GetMyDeletedPasswords(String key)
	{
		return getReadableDatabase().query(DELETED_PASSWORDS, DELETED_COLUMNS, MasterKey + "=?", new String[] {key}, null, null, _ID);
	}

	/** Entries whose name contains the query, in any case (LIKE ignores ASCII case). */
	public Cursor FindPasswords(String key, String query)
	{
		return findByName(key, "%" + escapeLike(query) + "%");
	}

	public Cursor FindPasswordsByStartingLetter(String key, String letter)
	{
		return findByName(key, escapeLike(letter) + "%");
	}

	private Cursor findByName(String key, String pattern)
	{
		return getReadableDatabase().query(TABLE_NAME, ENTRY_COLUMNS, MasterKey + "=? AND " + Name + " LIKE ? ESCAPE '\\'",
				new String[] {key, pattern}, null, null, OrderBy + " COLLATE NOCASE");
	}

	private static String escapeLike(String text)
	{
		return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	public boolean passwordEntryExists(String name, String userId, String key)
	{
		return getPasswordEntryId(name, userId, key) >= 0;
	}

	/** The _id of the entry with exactly this name and user id under the key, -1 when there is none. */
	public int getPasswordEntryId(String name, String userId, String key)
	{
		Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[] {_ID}, Name + "=? AND " + UserID + "=? AND " + MasterKey + "=?",
				new String[] {name, userId, key}, null, null, null);
		try
		{
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		}
		finally
		{
			cursor.close();
		}
	}

	/** The entry's LastUpdate, null when there is no entry with that id. */
	public Date getPasswordLastUpdate(long id)
	{
		Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[] {FieldName_LastUpdate}, _ID + "=?",
				new String[] {String.valueOf(id)}, null, null, null);
		try
		{
			return cursor.moveToFirst() ? FileManager.parseDate(cursor.getString(0)) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	public void SaveNewPassword(String name, String userId, String pass, String key, String url, String note)
	{
		SaveNewPasswordFromSync(name, userId, pass, key, url, note, new Date());
	}

	/** Inserts the entry with the given date (now when null); true when it was inserted. */
	public boolean SaveNewPasswordFromSync(String name, String userId, String pass, String key, String url, String note, Date lastUpdate)
	{
		ContentValues values = entryValues(name, userId, pass, url, note);
		values.put(MasterKey, key);
		values.put(FieldName_LastUpdate, formatDate(lastUpdate));
		return getWritableDatabase().insert(TABLE_NAME, null, values) != -1;
	}

	public void SaveExisting(long id, String name, String userId, String pass, String url, String note)
	{
		SaveExistingFromSync(id, name, userId, pass, url, note, new Date());
	}

	/** Updates the entry, keeping the given date as its LastUpdate (now when null). */
	public void SaveExistingFromSync(long id, String name, String userId, String pass, String url, String note, Date lastUpdate)
	{
		ContentValues values = entryValues(name, userId, pass, url, note);
		values.put(FieldName_LastUpdate, formatDate(lastUpdate));
		getWritableDatabase().update(TABLE_NAME, values, _ID + "=?", new String[] {String.valueOf(id)});
	}

	public void DeletePassword(long id)
	{
		getWritableDatabase().delete(TABLE_NAME, _ID + "=?", new String[] {String.valueOf(id)});
	}

	public void DeletePassword(String key, String name, String userId)
	{
		getWritableDatabase().delete(TABLE_NAME, MasterKey + "=? AND " + Name + "=? AND " + UserID + "=?", new String[] {key, name, userId});
	}

	/** Records a deleted entry, dated now, for the sync files. */
	public void SavePasswordDelete(String name, String userId, String pass, String key, String url, String note)
	{
		ContentValues values = entryValues(name, userId, pass, url, note);
		values.put(MasterKey, key);
		values.put(FieldName_DateDeleted, formatDate(new Date()));
		getWritableDatabase().insert(DELETED_PASSWORDS, null, values);
	}

	private static ContentValues entryValues(String name, String userId, String pass, String url, String note)
	{
		ContentValues values = new ContentValues();
		values.put(Name, name);
		values.put(UserID, userId);
		values.put(Password, pass);
		values.put(FieldName_URL, url);
		values.put(FieldName_Note, note);
		return values;
	}

	/** The text FileManager.parseDate reads back. */
	private static String formatDate(Date date)
	{
		return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(date != null ? date : new Date());
	}

	public static void CloseCursor(Cursor cursor)
	{
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	// security questions: one per key, questionId is the question's position in the spinner

	public void AddSecurityQuestion(String key, long questionId, String answer)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(MasterKey, key);
		values.put(QuestionID, questionId);
		values.put(Answer, answer);
		db.beginTransaction();
		try
		{
			db.delete(SecurityQuestionsTable, MasterKey + "=?", new String[] {key});
			db.insert(SecurityQuestionsTable, null, values);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/** Columns as MyConstants.FROM_SECURITY_QUESTIONS: 2 the question id, 3 the answer. */
	public Cursor GetQuestionAndAnswer(String key)
	{
		return getReadableDatabase().query(SecurityQuestionsTable, FROM_SECURITY_QUESTIONS, MasterKey + "=?", new String[] {key}, null, null, null);
	}

	/** True when some key registered this question, whatever its answer. */
	public boolean AnySecurityQuestionExist(long questionId, String answer)
	{
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), SecurityQuestionsTable, QuestionID + "=?",
				new String[] {String.valueOf(questionId)}) > 0;
	}

	/** The key whose question and answer match exactly, "" when none does. */
	public String GetMasterKey(long questionId, String answer)
	{
		Cursor cursor = getReadableDatabase().query(SecurityQuestionsTable, new String[] {MasterKey}, QuestionID + "=? AND " + Answer + "=?",
				new String[] {String.valueOf(questionId), answer}, null, null, null);
		try
		{
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		}
		finally
		{
			cursor.close();
		}
	}
}
