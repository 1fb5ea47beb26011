package com.app.sqlwrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lib.logger.Logger;

import java.util.Map;

/**
 * Opens the app's SQLite database and creates each of its tables that is not there yet.
 */
public class SQL_DataBaseManager {

	private static final String Tag="SQL_DataBaseManager";

	private static SQLiteDatabase database=null;

	public static void initialize(Context _context, String _name, Map<String,String> _tables, int _version)
	{
		// a new initialize replaces the database opened before
		if (database!=null) database.close();
		database=_context.openOrCreateDatabase(_name,Context.MODE_PRIVATE,null);
		// the map holds the table name and its column definition
		for (Map.Entry<String,String> table:_tables.entrySet()) {
			database.execSQL("CREATE TABLE IF NOT EXISTS "+table.getKey()+table.getValue());
		}
		database.setVersion(_version);
		Logger.i(Tag,"database "+_name+" is open",false);
	}

	public static SQLiteDatabase getDatabase()
	{
		return database;
	}
}
