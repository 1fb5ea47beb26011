/*
 * Runs a statement that returns no rows on SQL_DataBaseManager's shared database. An SQLException
 * is logged to file with the query and yields false.
 */
package com.app.sqlwrapper;

import android.database.SQLException;

import com.lib.logger.Logger;

public class SQL_DataBaseWrapper {

	private static final String Tag="SQL_DataBaseWrapper";

	// выполняет запрос без результата в базе SQL_DataBaseManager
	public static boolean ExecuteQuery(String _query)
	{
		try {
			SQL_DataBaseManager.getDatabase().execSQL(_query);
			return true;
		}
		catch (SQLException e) {
			Logger.e(Tag,_query,e,true);
			return false;
		}
	}
}
