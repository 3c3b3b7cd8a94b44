package com.zalvovo.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the metadata database used by StaticMetadataDB: tableItem (one row per SAM) and
 * tableMetadata (key/value rows of an item, joined on tableItem.primeryKey).
 */
public class MetadataOpenHelper2 extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "metadata2.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Row status in tableItem: new, updated, deleted (soft). A clean row holds the text 'NULL'.
	 */
	public enum Status {
		N, U, D
	}

	public MetadataOpenHelper2(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tableItem ("
				+ "primeryKey INTEGER PRIMARY KEY, "
				+ "id TEXT, "
				+ "path TEXT, "
				+ "name TEXT, "
				+ "modified INTEGER, "
				+ "created INTEGER, "
				+ "status TEXT)");
		db.execSQL("CREATE TABLE tableMetadata ("
				+ "id INTEGER, "
				+ "key TEXT, "
				+ "value TEXT)");
	}

	/**
	 * The metadata is a copy of the server's; an upgrade drops it and the next sync fills it again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS tableItem");
		db.execSQL("DROP TABLE IF EXISTS tableMetadata");
		onCreate(db);
	}
}
