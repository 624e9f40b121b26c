/*
 * Shared constants for the app: intent extra keys, preference keys, database and column names,
 * cursor projection arrays and cloud settings. Fields of an interface are implicitly public static
 * final. Extending BaseColumns makes its column names available to classes that implement this
 * interface.
 */
package com.weltatra.PasswordGuardLite;

import android.provider.BaseColumns;

import com.dropbox.client2.session.Session.AccessType;

public interface MyConstants extends BaseColumns
{
	// master key for Shared Preference editor to recieve master key from external class
	String MasterKey = "MasterKey"; 
	String ChangeMasterKey = "MasterKeyChange";
	String ActionExtra = "Action";
	String ActionEdit  = "E";
	String ActionView = "V";
	String PreferenceFile = "PrefFile";
	String OrderBy = "Name";      // field to sort entries
	
	 // key to store user preferences
	String UserIDPassKey = "PasswordVisibility";
	String FontSizeKey = "FontSizeKey";
 
	// constants used to populate field information in the list view
	String[] FROM = {MyConstants._ID, MyConstants.Name, MyConstants.UserID, MyConstants.Password, MasterKey, "URL", "Note"};
	int [] TO = {R.id._id, R.id.name, R.id.userid, R.id.password};
	String[] FROM_MASTERKEY = {MyConstants._ID, MasterKey};
	
	String [] FROM_SECURITY_QUESTIONS = {MyConstants._ID, MasterKey, MyConstants.QuestionID, MyConstants.Answer};
	
	/**
	 * Same values as View.VISIBLE, View.INVISIBLE and View.GONE.
	 */
	int VISIBLE = 0;
	int INVISIBLE = 4;
	int GONE = 8;
	
	String MyDatabase = "mypasswordguard.db";
	/**
	 * Passed with MyDatabase to every DataAccess constructor in these activities.
	 */
	int VERSION = 3;
	String Attention = "Attention";
	
	String QuestionID = "QuestionID";
	String Answer = "Answer";
	
	String  SystemQuestion = "I do not remember my question";
	String TechnicalSupport = "Contact Tech Support support@example.com";
	
	// database names
	String TABLE_NAME = "mydata";
	String DELETED_PASSWORDS = "deletedpasswords";
	String TABLE_MASTER_KEY = "mymasterkey";
	String AdministrationTable = "admin";
	String SecurityQuestionsTable = "securityquestions";
	/**
	 * Redeclares _ID with the same "_id" value that BaseColumns defines.
	 */
	String _ID = "_id";
	String Name = "Name";
	String UserID = "UserID";
	String Password = "Password";
	String FieldName_URL = "URL";
	String FieldName_Note = "Note";
	
	String FieldName_LastUpdate = "LastUpdate";
	String FieldName_DateDeleted = "DateDeleted";
	
	/**
	 * Folder name on external storage; ImportView builds its default path with the same literal.
	 */
	String App_Data = "Password360";
	
	
	String SecretKey = "YOUR_APP_SECRET";
	
	String AppKey = "YOUR_APP_KEY";
	/**
	 * Dropbox app-folder access type.
	 */
	AccessType ACCESS_TYPE = AccessType.APP_FOLDER;
	
}
