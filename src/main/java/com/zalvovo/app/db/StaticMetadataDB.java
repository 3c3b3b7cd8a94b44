package com.zalvovo.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.utils.DateUtils;
import com.zalvovo.app.utils.FileExtensionFilter;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class StaticMetadataDB {
	
	/**
	 * Inserts one item and its sub-metadata, then passes the object to
	 * ContentProvider.parseMetadata after the database is closed; a null context or metadata makes
	 * the call a no-op.
	 */
	public static void insert(Context c, Metadata metadata) {
		if (validateContext(c) && validateMetadata(metadata)) {
			MetadataDB2 db = new MetadataDB2(c);
			db.insert(metadata);
			db.close();
			ContentProvider.parseMetadata(metadata);
		}
	}

	/**
	 * Batch insert through one open helper; ContentProvider.parseMetadata then receives the whole
	 * list with the MainFragmentActivity instance and a null third argument. A null or empty list
	 * does nothing, so the provider is not called.
	 */
	public static void insert(Context c, ArrayList<Metadata> arrayMetadata) {
		if (validateContext(c) && validateArrayList(arrayMetadata)) {
			MetadataDB2 db = new MetadataDB2(c);
			for (Metadata metadata : arrayMetadata) {
				db.insert(metadata);
			}
			db.close();
			ContentProvider.parseMetadata(arrayMetadata, MainFragmentActivity.getInstance(), null);
		}
	}

	/**
	 * Updates one item; unlike the batch form, ContentProvider is not notified here.
	 */
	public static void update(Context c, Metadata metadata) {
		if (validateContext(c) && validateMetadata(metadata)) {
			MetadataDB2 db = new MetadataDB2(c);
			db.update(metadata);
			db.close();
		}
	}

	/**
	 * Batch update; ContentProvider.update runs for each item right after its rows are written,
	 * while the database is still open.
	 */
	public static void update(Context c, ArrayList<Metadata> arrayMetadata) {
		if (validateContext(c) && validateArrayList(arrayMetadata)) {
			MetadataDB2 db = new MetadataDB2(c);
			for (Metadata metadata : arrayMetadata) {
				db.update(metadata);
				ContentProvider.update(metadata);
			}
			db.close();
		}
	}

	/**
	 * Looks up by path and filename only; the nodeId of the argument is not used, and the argument
	 * must not be null since its fields are read before any check.
	 */
	public static Metadata select(Context c, Metadata metadata) {
		return select(c, metadata.path, metadata.filename);
	}
	
	/**
	 * Returns the first row whose id column equals nodeId, with rows marked 'D' excluded, or null
	 * when nothing matches or the context is null.
	 */
	public static Metadata select(Context c, String nodeId) {
		Metadata metadata = null;
		if (validateContext(c)) {
			MetadataDB2 db = new MetadataDB2(c);
			Map<String, String> selected = new HashMap<String, String>();
			selected.put("id", nodeId);
			ArrayList<Metadata> selectRes = db.selectByKey(selected, false);
			db.close();
			
			if (selectRes != null && !selectRes.isEmpty()) {
				metadata = selectRes.get(0);
			}
		}
		return metadata;
	}

	/**
	 * Matches on both the path and name columns; rows marked 'D' are skipped.
	 */
	public static Metadata select(Context c, String path, String name) {
		Metadata metadata = null;
		if (validateContext(c)) {
			MetadataDB2 db = new MetadataDB2(c);
			Map<String, String> selected = new HashMap<String, String>();
			selected.put("path", path);
			selected.put("name", name);
			ArrayList<Metadata> selectRes = db.selectByKey(selected, false);
			db.close();
			
			if (selectRes != null && !selectRes.isEmpty()) {
				metadata = selectRes.get(0);
			}
		}

		return metadata;
	}
	
	/**
	 * Picks the lookup from the arguments present: all three non-empty gives an AND of id, path
	 * and name; otherwise a non-empty nodeId is used alone, else path with name, else null.
	 * Example: nodeId "", path "/a", name "b.mp3" falls to select(c, "/a", "b.mp3").
	 */
	public static Metadata select(Context c, String nodeId, String path, String name) {
		Metadata metadata = null;
		if (validateContext(c)) {
			if (TextUtils.isEmpty(nodeId) || TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
				if (!TextUtils.isEmpty(nodeId)) {
					metadata = select(c, nodeId);
				}
				else if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(name)) {
					metadata = select(c, path, name);
				}
			} else {
				MetadataDB2 db = new MetadataDB2(c);
				Map<String, String> selected = new HashMap<String, String>();
				selected.put("id", nodeId);
				selected.put("path", path);
				selected.put("name", name);
				ArrayList<Metadata> selectRes = db.selectByKey(selected, false);
				db.close();
				
				if (selectRes != null && !selectRes.isEmpty()) {
					metadata = selectRes.get(0);
				}
			}
		}

		return metadata;
	}

	/**
	 * Pairs keys[i] with values[i] as column equality tests, so values must be at least as long as
	 * keys; a repeated key keeps only its last value because the pairs go into a HashMap.
	 */
	public static ArrayList<Metadata> select(Context c, String[] keys, String[] values, boolean loadDeleted) {
		ArrayList<Metadata> arrayMetadata = null;
		if (validateContext(c)) {
			MetadataDB2 db = new MetadataDB2(c);
			Map<String, String> selected = new HashMap<String, String>();
			for (int i = 0; i < keys.length; i++) {
				selected.put(keys[i], values[i]);
			}
			arrayMetadata = db.selectByKey(selected, loadDeleted);
			db.close();
		}

		return arrayMetadata;
	}
	
	/**
	 * Map keys are written into the SQL text as column names while the values are bound as
	 * parameters; returns null only when the context is null.
	 */
	public static ArrayList<Metadata> select(Context c, Map<String, String> selected, boolean loadDeleted) {
		ArrayList<Metadata> arrayMetadata = null;
		if (validateContext(c)) {
			MetadataDB2 db = new MetadataDB2(c);
			arrayMetadata = db.selectByKey(selected, loadDeleted);
			db.close();
		}

		return arrayMetadata;
	}

	private static boolean validateContext(Context c) {
		return c != null;
	}

	private static boolean validateMetadata(Metadata metadata) {
		return metadata != null;
	}

	private static boolean validateArrayList(ArrayList<Metadata> arrayMetadata) {
		return arrayMetadata != null && !arrayMetadata.isEmpty();
	}
	
	/**
	 * Suffix match: the pattern is "%" + filename, so "song.mp3" matches any name ending in it.
	 * The returned objects carry no sub-metadata.
	 */
	public static ArrayList<Metadata> selectItemsContainingFilename(Context c, String filename, boolean loadDeleted) {
		MetadataDB2 db = new MetadataDB2(c);
		ArrayList<Metadata> arrayMetadata = db.selectItemsContainingFilename(filename, loadDeleted);
		db.close();
		
		return arrayMetadata;
	}
	
	/**
	 * Returns a File for every distinct stored path below fromDirectory, at any depth.
	 */
	public static ArrayList<File> selectSubDirectoriesFrom(Context c, String fromDirectory) {
		MetadataDB2 db = new MetadataDB2(c);
		ArrayList<File> arraySubDirectories = db.selectSubDirectoriesFrom(fromDirectory);
		db.close();
		
		return arraySubDirectories;
	}

	/**
	 * Includes rows of every status, 'D' included.
	 */
	public static ArrayList<Metadata> selectAll(Context c) {
		MetadataDB2 db = new MetadataDB2(c);
		ArrayList<Metadata> arrayMetadata = db.selectAll();
		db.close();
		
		return arrayMetadata;
	}
	
	/**
	 * Removes the matching tableItem rows; their tableMetadata rows are not touched here.
	 */
	public static void deleteForGood(Context c, Metadata metadata) {
		MetadataDB2 db = new MetadataDB2(c);
		db.deleteForGood(metadata);
		db.close();
	}
	
	/**
	 * Soft delete: marks the rows 'D' so the default selects hide them until clean removes them.
	 */
	public static void delete(Context c, Metadata metadata) {
		MetadataDB2 db = new MetadataDB2(c);
		db.delete(metadata);
		db.close();
	}
	
	public static void delete(Context c, ArrayList<Metadata> arrayMetadata) {
		MetadataDB2 db = new MetadataDB2(c);
		for (Metadata metadata : arrayMetadata) {
			db.delete(metadata);
		}
		db.close();
	}
	
	/**
	 * Purges rows marked 'D' together with their sub-metadata and resets the status of all
	 * remaining rows.
	 */
	public static void clean(Context c) {
		MetadataDB2 db = new MetadataDB2(c);
		db.clean();
		db.close();
	}

	/**
	 * Resets the status of the one matching row, found by id or by path and name.
	 */
	public static void cleanUpdatedStatusForItem(Context c, Metadata metadata) {
		MetadataDB2 db = new MetadataDB2(c);
		db.cleanUpdatedStatusForItem(metadata);
		db.close();
	}
	
	/**
	 * Empties both tables in one transaction.
	 */
	public static void reset(Context c) {
		MetadataDB2 db = new MetadataDB2(c);
		db.reset();
		db.close();
	}
	
	/**
	 * Wraps one SQLiteDatabase for a single public call; cursor, sqlBuilder, metadataArray and
	 * metadataMap are shared by its methods, so an instance runs one operation at a time and each
	 * query method clears or resets them first.
	 */
	private static class MetadataDB2 {
		
		private static final String TAG = Metadata.class.getSimpleName();
		
		/**
		 * Per-instance lock that only guards the constructor.
		 */
		private final Object mutex = new Object();
		
		private MetadataOpenHelper2 helper;
		private SQLiteDatabase db;
		private Cursor cursor;
		
		private ArrayList<Metadata> metadataArray;
		/**
		 * Maps each loaded item object to its primeryKey so its sub-metadata can be fetched
		 * afterwards.
		 */
		private Map<Metadata, Long> metadataMap;
		
		private StringBuilder sqlBuilder;
		
		/**
		 * Failures while opening are only logged, so helper, db and the collections may stay null.
		 */
		private MetadataDB2(Context context) {
			sqlBuilder = new StringBuilder();
			
			synchronized (mutex) {
				try {
					helper = new MetadataOpenHelper2(context);
					db = helper.getWritableDatabase();
					metadataArray = new ArrayList<Metadata>();
					metadataMap = new Hashtable<Metadata, Long>();
				} catch (NullPointerException npe) {
					CustomLog.e(TAG, npe.getMessage(), Thread.currentThread().getStackTrace());
				} catch (Exception e) {
					CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
				}
			}
		}

		/**
		 * Closing the helper closes the database it opened; db is not used after this.
		 */
		private void close() {
			if (helper != null) {
				helper.close();
			}
		}

		private void insert(Metadata metadata) {
			// insertIntoItem returns -1 when the row could not be written.
			long id = insertIntoItem(metadata);
			
			// Sub-metadata rows are written only when the item row was and the map has entries,
			// in a separate transaction from the item row.
			if (id != -1 && hasSubMetadata(metadata)) {
				insertIntoMetadata(metadata, id);
			}
		}

		/**
		 * Writes the item row with status 'N' and returns the rowid from executeInsert; on an
		 * exception it is logged, setTransactionSuccessful is skipped so endTransaction rolls
		 * back, and -1 is returned. modified and created must be non-null Dates, stored as epoch
		 * milliseconds.
		 */
		private long insertIntoItem(Metadata metadata) {
			long id = -1;
			
			db.beginTransaction();
			try {
				SQLiteStatement stmt = db.compileStatement("INSERT INTO tableItem " + "(id, path, name, modified, created, status) " + "VALUES (?, ?, ?, ?, ?, ?)");
				stmt.bindString(1, metadata.nodeId); // id
				stmt.bindString(2, metadata.path); // path
				stmt.bindString(3, metadata.filename); // name
				stmt.bindLong(4, metadata.modified.getTime()); // modified
				stmt.bindLong(5, metadata.created.getTime()); // created
				stmt.bindString(6, "N"); // status
				id = stmt.executeInsert(); // executes statement and returns the primary key generated (the id)
				stmt.close();
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} finally {
				db.endTransaction();
			}

			return id;
		}

		/**
		 * Writes one row per map entry in a single transaction, keyed by the item's generated
		 * rowid rather than its nodeId; a failure on any entry rolls all of them back.
		 */
		private void insertIntoMetadata(Metadata metadata, long id) {
			db.beginTransaction();
			try {
				for (String tagName : metadata.metadataMap.keySet()) {
					SQLiteStatement stmt = db.compileStatement("INSERT INTO tableMetadata " + "(id, key, value) " + "VALUES(?, ?, ?)");
					stmt.bindLong(1, id);
					stmt.bindString(2, tagName);
					stmt.bindString(3, metadata.metadataMap.get(tagName));
					stmt.executeInsert();
					stmt.close();
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} finally {
				db.endTransaction();
			}
		}

		private void update(Metadata metadata) {
			// Sets the MODIFIED value to the current formatted date before anything is written.
			metadata.setMetadataValue(Metadata.Item.MODIFIED, DateUtils.format(new Date()));
			Long id = updateItem(metadata); // when no stored row was found (or there is no sub-metadata) the item is inserted instead

			// Existing keys are overwritten by updateMetadata; the stored key set is then read by
			// id and missing keys are inserted. Example: stored {a, b}, object {b, c}: b is
			// updated, c is added, a stays.
			if (id != null && hasSubMetadata(metadata)) {
				updateMetadata(metadata, id);
				
				try {
					db.beginTransaction();
					
					Map<String, String> map= selectMetadataById(id);
					for (String tagName : metadata.metadataMap.keySet()) {
						if (!map.containsKey(tagName)) {
							addIntoMetadata(id, tagName, metadata.metadataMap.get(tagName));
						}
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
				} finally {
					db.endTransaction();
				}
			} else {
				insert(metadata);
			}
		}
		
		/**
		 * Opens no transaction of its own and lets exceptions propagate, so it relies on the
		 * caller's transaction and error handling.
		 */
		private void addIntoMetadata(long id, String key, String value) {
			SQLiteStatement stmt = db.compileStatement("INSERT INTO tableMetadata " + "(id, key, value) " + "VALUES(?, ?, ?)");
			stmt.bindLong(1, id);
			stmt.bindString(2, key);
			stmt.bindString(3, value);
			stmt.executeInsert();
			stmt.close();
		}


		/**
		 * Looks the row up by path and name when nodeId is "", otherwise by id, after deriving a
		 * null nodeId from the filename without its extension. Rewrites path, name and modified,
		 * and returns the primeryKey, or null when no row matched or an error occurred.
		 */
		private Long updateItem(Metadata metadata) {
			Long id = null;
			
			db.beginTransaction();
			try {
				if (metadata.nodeId == null && metadata.filename != null) metadata.nodeId = FileExtensionFilter.getFilenameWithoutExtension(metadata.filename);
				if ("".equals(metadata.nodeId)) {
					cursor = db.query(false, "tableItem", new String[] { "primeryKey", "status" }, "path = ? AND name = ?", new String[] { metadata.path, metadata.filename }, null, null, null, null);
				} else {
					cursor = db.query(false, "tableItem", new String[] { "primeryKey", "status" }, "id = ?", new String[] { metadata.nodeId }, null, null, null, null);
				}
				if (cursor.moveToNext()) {
					id = cursor.getLong(0);
					String status = cursor.getString(1);
					if (id != null) {
						SQLiteStatement stmt = db.compileStatement("UPDATE tableItem SET path=?, name=?, modified=?, status=? WHERE primeryKey=?");
						stmt.bindString(1, metadata.path);
						stmt.bindString(2, metadata.filename);
						stmt.bindLong(3, System.currentTimeMillis());
						// Example: a row still marked 'N' stays 'N' after an update; a row whose
						// status was reset by clean becomes 'U'.
						stmt.bindString(4, "N".equals(status) ? "N" : "U");
						stmt.bindLong(5, id);
						stmt.execute();
						stmt.close();
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				
				db.endTransaction();
			}			

			return id;
		}

		/**
		 * Only changes rows that already exist for each key; keys with no stored row are left for
		 * the caller to insert.
		 */
		private void updateMetadata(Metadata metadata, Long id) {
			db.beginTransaction();
			try {
				for (String tagName : metadata.metadataMap.keySet()) {
					SQLiteStatement stmt = db.compileStatement("UPDATE tableMetadata SET value =? WHERE id=? AND key=?");
					stmt.bindString(1, metadata.metadataMap.get(tagName));
					stmt.bindLong(2, id);
					stmt.bindString(3, tagName);
					stmt.execute();
					stmt.close();
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Loads the matching item rows, then fetches each one's sub-metadata by primeryKey; the
		 * list order follows the Hashtable's iteration, and the returned list is the shared
		 * metadataArray field.
		 */
		private ArrayList<Metadata> selectByKey(Map<String, String> selected, boolean loadDeleted) {
			metadataMap = selectByKeyFromItem(selected, loadDeleted);
			
			for (Metadata metadata : metadataMap.keySet()) {
				metadata.metadataMap = selectMetadataById(metadataMap.get(metadata));
				metadataArray.add(metadata);
			}
			
			return metadataArray;
		}

		/**
		 * Builds "col = ? AND col = ?" from the map keys and binds the map values in the same
		 * order, relying on keySet and values of one map iterating in matching order. Adds a
		 * status filter unless deleted rows are requested or status is itself one of the keys.
		 */
		private Map<Metadata, Long> selectByKeyFromItem(Map<String, String> selectRows, boolean loadDeleted) {
			db.beginTransaction();
			
			metadataArray.clear();
			metadataMap.clear();
			
			try {
				sqlBuilder.append("SELECT primeryKey, id, path, name, created, modified FROM tableItem WHERE ");
				
				Iterator<String> itKey = selectRows.keySet().iterator();
				while(itKey.hasNext()) {
					String key = itKey.next();
					sqlBuilder.append(key + " = ?");
					if (itKey.hasNext()) {
						sqlBuilder.append(" AND ");
					}
				}
				// Example: {path: "/a"} with loadDeleted false gives "... WHERE path = ? AND
				// status <> 'D'".
				if (!loadDeleted && !selectRows.containsKey("status")) {
					sqlBuilder.append(" AND status <> 'D'");
				}
				
				cursor = db.rawQuery(sqlBuilder.toString(), selectRows.values().toArray(new String[selectRows.size()]));
				Metadata metadata = null;
				long id;
				while (cursor.moveToNext()) {
					// Metadata objects are created through Reflection.newInstance with the
					// application instance rather than a constructor.
					metadata = Reflection.newInstance(App.getInstance(), Metadata.class);
					id = cursor.getLong(0);
					metadata.nodeId = cursor.getString(1);
					metadata.path = cursor.getString(2);
					metadata.filename = cursor.getString(3);
					metadata.created = new Date(cursor.getLong(4));
					metadata.modified = new Date(cursor.getLong(5));

					metadataMap.put(metadata, id);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
				Log.e(TAG, e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				// Emptied in finally so the next query starts from a blank builder even after an
				// error.
				if (sqlBuilder != null) {
					sqlBuilder.setLength(0);
				}
				
				db.endTransaction();
			}

			return metadataMap;
		}
		
		/**
		 * Fills objects with the item columns only; primeryKey is not read and no sub-metadata is
		 * attached.
		 */
		private ArrayList<Metadata> selectItemsContainingFilename(String filename, boolean loadDeleted) {
			db.beginTransaction();

			metadataArray.clear();
			
			try {
				sqlBuilder.append("SELECT primeryKey, id, path, name, created, modified FROM tableItem WHERE name LIKE ?");
				
				if (!loadDeleted) {
					sqlBuilder.append(" AND status <> 'D'");
				}
				
				cursor = db.rawQuery(sqlBuilder.toString(), new String[] { "%" + filename });
				Metadata metadata = null;
				while (cursor.moveToNext()) {
					metadata = Reflection.newInstance(App.getInstance(), Metadata.class);
					metadata.nodeId = cursor.getString(1);
					metadata.path = cursor.getString(2);
					metadata.filename = cursor.getString(3);
					metadata.created = new Date(cursor.getLong(4));
					metadata.modified = new Date(cursor.getLong(5));

					metadataArray.add(metadata);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
				Log.e(TAG, e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (sqlBuilder != null) {
					sqlBuilder.setLength(0);
				}
				
				db.endTransaction();
			}

			return metadataArray;
		}
		
		private ArrayList<File> selectSubDirectoriesFrom(String fromDirectory) {
			db.beginTransaction();
			
			ArrayList<File> arraySubDirectories = new ArrayList<File>();
			
			try {
				String query = "SELECT DISTINCT path FROM tableItem WHERE path LIKE ?";
				// Example: "/music" matches "/music/rock" and "/music/rock/old" but neither
				// "/music" itself nor "/musicx"; each stored path is turned into a full path by
				// SystemInfo.makePathFull.
				String[] args = new String[] { fromDirectory + "/%" };
				
				cursor = db.rawQuery(query, args);
				while (cursor.moveToNext()) {
					arraySubDirectories.add(new File(SystemInfo.makePathFull(cursor.getString(0))));
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				
				db.endTransaction();
			}
			
			return arraySubDirectories;
		}
		
		/**
		 * Joins every item with its sub-metadata; the contains check keeps each object in
		 * metadataArray at most once.
		 */
		private ArrayList<Metadata> selectAll() {
			Metadata metadata;
			Map<Long, Metadata> map = selectAllFromItem();

			for (Long id : map.keySet()) {
				metadata = map.get(id);
				metadata.metadataMap = selectMetadataById(id);
				if (!metadataArray.contains(metadata)) {
					metadataArray.add(metadata);
				}
				if (!metadataArray.isEmpty()) {
					if (metadataArray.get(0) == metadata) {
						System.out.println();
					}
				}
			}
			
			return metadataArray;
		}

		/**
		 * Keyed by primeryKey in a Hashtable, so iteration order need not match table order.
		 */
		private Map<Long, Metadata> selectAllFromItem() {
			db.beginTransaction();
			
			Map<Long, Metadata> map = new Hashtable<Long, Metadata>();
			String query;
			String[] args;

			try {
				query = "SELECT primeryKey, id, path, name, created, modified FROM tableItem";
				args = new String[] {};
				cursor = db.rawQuery(query, args);

				Metadata metadata = null;
				long id;
				while (cursor.moveToNext()) {
					metadata = Reflection.newInstance(App.getInstance(), Metadata.class);
					metadata.nodeId = cursor.getString(1);
					metadata.path = cursor.getString(2);
					metadata.filename = cursor.getString(3);
					metadata.created = new Date(cursor.getLong(4));
					metadata.modified = new Date(cursor.getLong(5));

					id = cursor.getLong(0);
					map.put(id, metadata);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				
				db.endTransaction();
			}

			return map;
		}

		/**
		 * Columns are read by name, so the column order of SELECT * does not matter; a key
		 * repeated for the same id keeps the last value read. Returns an empty map when no rows
		 * match or on an error.
		 */
		private Map<String, String> selectMetadataById(long id) {
			db.beginTransaction();
			
			Map<String, String> subMeta = new Hashtable<String, String>();
			String query;
			String[] args;
			
			try {
				query = "SELECT * FROM tableMetadata WHERE id=?";
				args = new String[] { String.valueOf(id) };

				cursor = db.rawQuery(query, args);
				while (cursor.moveToNext()) {
					subMeta.put(cursor.getString(cursor.getColumnIndex("key")), cursor.getString(cursor.getColumnIndex("value")));
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				
				db.endTransaction();
			}

			return subMeta;
		}

		/**
		 * With a non-empty nodeId the condition is "id=? OR (path=? AND name=?)", so rows matching
		 * either test are marked; with nodeId "" only path and name are used. Bind positions
		 * follow the same branch.
		 */
		private void delete(Metadata metadata) {
			db.beginTransaction();
			try {
				sqlBuilder.setLength(0);
				sqlBuilder.append("UPDATE tableItem SET status='D'  WHERE ");
				if (!"".equals(metadata.nodeId)) {
					sqlBuilder.append("id=? OR ");
				}
				sqlBuilder.append("(path=? AND name=?)");
				SQLiteStatement stmt = db.compileStatement(sqlBuilder.toString());
				if (!"".equals(metadata.nodeId)) {
					stmt.bindString(1, metadata.nodeId);
					stmt.bindString(2, metadata.path);
					stmt.bindString(3, metadata.filename);
				} else {
					stmt.bindString(1, metadata.path);
					stmt.bindString(2, metadata.filename);
				}
				stmt.execute();
				stmt.close();
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} finally {
				db.endTransaction();
			}
		}
		
		/**
		 * Same row matching as delete, but the rows are removed; their tableMetadata entries
		 * remain until reset.
		 */
		private void deleteForGood(Metadata metadata) {
			db.beginTransaction();
			try {
				sqlBuilder.setLength(0);
				sqlBuilder.append("DELETE FROM tableItem WHERE ");
				if (!"".equals(metadata.nodeId)) {
					sqlBuilder.append("id=? OR ");
				}
				sqlBuilder.append("(path=? AND name=?)");
				SQLiteStatement stmt = db.compileStatement(sqlBuilder.toString());
				if (!"".equals(metadata.nodeId)) {
					stmt.bindString(1, metadata.nodeId);
					stmt.bindString(2, metadata.path);
					stmt.bindString(3, metadata.filename);
				} else {
					stmt.bindString(1, metadata.path);
					stmt.bindString(2, metadata.filename);
				}
				stmt.execute();
				stmt.close();
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Order matters: sub-metadata rows are deleted while the 'D' items still exist to supply
		 * their primeryKeys, then those items, then every remaining row's status is set to the
		 * text 'NULL'. All three steps share one transaction, so an error rolls back all of them.
		 */
		private void clean() {
			String query;
			String[] args;

			db.beginTransaction();

			try {
				// delete tableMetadata
				query = "SELECT primeryKey FROM tableItem WHERE status='D'";
				args = new String[] {};
				cursor = db.rawQuery(query, args);
				while (cursor.moveToNext()) {
					SQLiteStatement stmt = db.compileStatement("DELETE FROM tableMetadata WHERE id=?");
					stmt.bindString(1, cursor.getString(0)); // primeryKey
					stmt.execute();
					stmt.close();
				}

				// delete tableItem
				SQLiteStatement delete = db.compileStatement("DELETE FROM tableItem WHERE status = 'D'");
				delete.execute();
				delete.close();

				// clean status tableItem
				SQLiteStatement stmt = db.compileStatement("UPDATE tableItem SET status = 'NULL'");
				stmt.execute();
				stmt.close();
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				
				db.endTransaction();
			}
		}
		
		/**
		 * metadataMap must not be null.
		 */
		private boolean hasSubMetadata(Metadata metadata) {
			return !metadata.metadataMap.isEmpty();
		}

		/**
		 * Uses the same row lookup as updateItem; when no row matches, nothing is changed.
		 */
		private void cleanUpdatedStatusForItem(Metadata metadata) {
			db.beginTransaction();
			
			try {
				if (metadata.nodeId == null && metadata.filename != null) metadata.nodeId = FileExtensionFilter.getFilenameWithoutExtension(metadata.filename);
				
				if ("".equals(metadata.nodeId)) {
					cursor = db.query(false, "tableItem", new String[] { "primeryKey" }, "path = ? AND name = ?", new String[] { metadata.path, metadata.filename }, null, null, null, null);
				} else {
					cursor = db.query(false, "tableItem", new String[] { "primeryKey" }, "id = ?", new String[] { metadata.nodeId }, null, null, null, null);
				}
				
				if (cursor.moveToNext()) {
					Long id = cursor.getLong(0);
					if (id != null) {
						SQLiteStatement stmt = db.compileStatement("UPDATE tableItem SET status = 'NULL' WHERE primeryKey=?");
						stmt.bindLong(1, id);
						stmt.execute();
						stmt.close();
					}
				}
				
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				
				db.endTransaction();
			}
		}
		
		private void reset() {
			db.beginTransaction();
			try {
				db.delete("tableItem", null, null);
				db.delete("tableMetadata", null, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} finally {
				db.endTransaction();
			}
		}

	}
}
