/*
 * Stores device, version and status-log records in a SQLite database with three tables: one row
 * per device (dt), one row per version string (vt), and an append-only status log (status) that is
 * read back oldest first. The constructor opens a single writable handle that every query uses,
 * and SQLiteOpenHelper runs schema creation or upgrade before that handle is returned. Multi-step
 * writes such as insert and setState update the version row, then the device row, then append a
 * status row, and they stop at the first failed update. Read methods copy cursor values into
 * anonymous Descriptor, Status and Device objects, and they parse the JSON columns with classes
 * supplied by the ContextPlugin registered for the row's context. Most failures are logged and
 * returned as false or null; updateDevice(Map) throws for unknown columns.
 */
package com.motorola.otalibrary.env;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.DeviceInfo;
import com.motorola.otalibrary.shared.ExtraInfo;
import com.motorola.otalibrary.shared.State;
import com.motorola.otalibrary.shared.context.ContextPlugin;
import com.motorola.otalibrary.shared.context.ContextPlugins;
import com.motorola.otalibrary.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements ApplicationEnv.Database on top of SQLiteOpenHelper, so the helper's stored-version
 * check decides whether onCreate or onUpgrade runs when the file is opened.
 */
final class DataBaseImpl extends SQLiteOpenHelper implements ApplicationEnv.Database {

	/**
	 * Table names are spliced into the SQL text with String.format, because SQLite cannot bind
	 * identifiers as parameters.
	 */
	private static final String DEVICE_TABLE_NAME = "dt";
	private static final String VERSION_TABLE_NAME = "vt";
	private static final String STATUS_TABLE_NAME = "status";
	/**
	 * Schema version given to SQLiteOpenHelper. A stored database with a lower number triggers
	 * onUpgrade with that number as oldVersion, so raising this value needs a matching branch
	 * there.
	 */
	private static final int VERSION = 9;

	/**
	 * Column order matters: addDevice inserts by position, and its 14 bound values line up with
	 * these 14 columns.
	 */
	private static final String DEVICE_TABLE_FORMAT = "(" +
			"DeviceId TEXT NOT NULL PRIMARY KEY" + ", " +
			"Ctx TEXT NOT NULL" + ", " +
			"CtxKey TEXT NOT NULL" + ", " +
			"DeviceInfo BLOB" + ", " +
			"ExtraInfo BLOB" + ", " +
			"IdType TEXT" + ", " +
			"PollingInterval BIGINT" + ", " +
			"PollingTime BIGINT" + ", " +
			"State TEXT NOT NULL DEFAULT 'Idle'" + ", " +
			"Status TEXT" + ", " +
			"Version TEXT" + ", " +
			"ReportingTags TEXT" + ", " +
			"TrackingId TEXT" + ", " +
			"ContentTimestamp BIGINT" +
			")";


	/**
	 * Version is the primary key, so there is one row per version string whatever the device.
	 * insert_version fills all 12 columns by position, with Time first.
	 */
	private static final String VERSION_TABLE_FORMAT = "(" +
			"Time INT" + ", " +
			"Version TEXT NOT NULL PRIMARY KEY" + ", " +
			"State TEXT NOT NULL DEFAULT 'Notified'" + ", " +
			"Repository TEXT" + ", " +
			"ContentInfo  BLOB" + ", " +
			"Status TEXT" + ", " +
			"Info TEXT" + ", " +
			"Dirty BOOLEAN DEFAULT true" + ", " +
			"DeviceId TEXT NOT NULL" + ", " +
			"Ctx TEXT NOT NULL" + ", " +
			"DownloadDesc TEXT" + ", " +
			"CheckReason TEXT" + ")";

	/**
	 * An INTEGER PRIMARY KEY column aliases SQLite's rowid. Inserting NULL therefore assigns the
	 * next id, and ordering by _id gives insertion order, which get_status depends on.
	 */
	private static final String STATUS_TABLE_FORMAT = "(" +
			"_id INTEGER PRIMARY KEY" + ", " +
			"time BIGINT " + ", " +
			"dev TEXT NOT NULL" + ", " +
			"src TEXT NOT NULL" + ", " +
			"dest TEXT NOT NULL" + ", " +
			"state TEXT NOT NULL" + ", " +
			"status TEXT" + ", " +
			"info TEXT" + ", " +
			"Repository TEXT" + ", " +
			"reportingTag TEXT" + ", " +
			"trackingId TEXT" + ", " +
			"DeviceId TEXT NOT NULL" + ")";

	/**
	 * Assigned once in the constructor and used by every instance method. The helper callbacks use
	 * their own db argument instead, because _db is not yet assigned while they run.
	 */
	private final SQLiteDatabase _db;

	private static final String TAG = "OtaLibrary";

	/**
	 * Only the keys are read, by updateDevice(Map), to reject names that are not device-table
	 * columns; the type strings are never consulted.
	 */
	private static final Map<String, String> DEVICE_TABLE_TYPE_MAP = new HashMap<String, String>();

	static {
		DEVICE_TABLE_TYPE_MAP.put("DeviceId", "String");
		DEVICE_TABLE_TYPE_MAP.put("Ctx", "String");
		DEVICE_TABLE_TYPE_MAP.put("CtxKey", "String");
		DEVICE_TABLE_TYPE_MAP.put("DeviceInfo", "String");
		DEVICE_TABLE_TYPE_MAP.put("ExtraInfo", "String");
		DEVICE_TABLE_TYPE_MAP.put("IdType", "String");
		DEVICE_TABLE_TYPE_MAP.put("PollingInterval", "Long");
		DEVICE_TABLE_TYPE_MAP.put("PollingTime", "Long");
		DEVICE_TABLE_TYPE_MAP.put("State", "String");
		DEVICE_TABLE_TYPE_MAP.put("Status", "String");
		DEVICE_TABLE_TYPE_MAP.put("Version", "String");
		DEVICE_TABLE_TYPE_MAP.put("ReportingTags", "String");
		DEVICE_TABLE_TYPE_MAP.put("TrackingId", "String");
		DEVICE_TABLE_TYPE_MAP.put("ContentTimestamp", "Long");
	}

	/**
	 * Wall-clock milliseconds. Callers store this unchanged in the status table but divide it by
	 * 1000 for the version table's Time column.
	 */
	private static long getTime() {
		return (new Date()).getTime();
	}

	/**
	 * getWritableDatabase opens or creates the file. Before it returns, it calls onCreate for a
	 * new file, or onUpgrade/onDowngrade when the stored version differs from VERSION.
	 */
	public DataBaseImpl(String database, Context context) {
		super(context, database, null, VERSION);
		Logger.debug(TAG, "DataBaseImpl.DataBaseImpl");
		_db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.debug(TAG, "DataBaseImpl.onCreate()");
		createTable(db);
	}

	/**
	 * Creates all three tables with IF NOT EXISTS, so repeating it on an existing database changes
	 * nothing. An SQLException is logged and turned into false, which onCreate ignores.
	 */
	private boolean createTable(SQLiteDatabase db) {
		boolean ok = true;
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + DEVICE_TABLE_NAME + DEVICE_TABLE_FORMAT);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + STATUS_TABLE_NAME + STATUS_TABLE_FORMAT);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE_NAME + VERSION_TABLE_FORMAT);
		} catch (SQLException e) {
			Logger.error(TAG, "DataBaseImpl.createTable failed: exception" + e);
			ok = false;
		}
		return ok;
	}

	/**
	 * Upgrades in place without dropping data: missing tables are created with the full schema,
	 * then ALTER TABLE appends columns that later schema versions added. An SQLException is logged
	 * and swallowed, which skips the remaining steps, and the helper still records VERSION because
	 * the method returns normally.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug(TAG, "DataBaseImpl.onUpgrade(), oldVersion: " + oldVersion + " newVersion: " + newVersion);

		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + DEVICE_TABLE_NAME + DEVICE_TABLE_FORMAT);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + STATUS_TABLE_NAME + STATUS_TABLE_FORMAT);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE_NAME + VERSION_TABLE_FORMAT);

			// The status branch runs for oldVersion 3, then one later branch runs by oldVersion.
			// The CREATE TABLE IF NOT EXISTS statements above already give any missing table the
			// full current schema.
			// Each isColumnExist check keeps a repeated ALTER from failing on a column that is
			// already there.
			if (oldVersion == 3) {

				if(!isColumnExist(db, STATUS_TABLE_NAME, "Repository")){
					db.execSQL("ALTER TABLE " + STATUS_TABLE_NAME + " ADD COLUMN " + "Repository TEXT");
				}

				if(!isColumnExist(db, STATUS_TABLE_NAME, "reportingTag")){
					db.execSQL("ALTER TABLE " + STATUS_TABLE_NAME + " ADD COLUMN " + "reportingTag TEXT");
				}

				if(!isColumnExist(db, STATUS_TABLE_NAME, "trackingId")){
					db.execSQL("ALTER TABLE " + STATUS_TABLE_NAME + " ADD COLUMN " + "trackingId TEXT");
				}

			}
			// Example: oldVersion 8 takes only this branch, and oldVersion 5 takes only the else
			// branch. oldVersion 3 runs the status block above and then the else branch.
			if (oldVersion == 8){
				Logger.debug(TAG, "DataBaseImpl.onUpgrade() Old version adding column CheckReason");
                if(!isColumnExist(db, VERSION_TABLE_NAME, "CheckReason")){
                    db.execSQL("ALTER TABLE " + VERSION_TABLE_NAME + " ADD COLUMN " + "CheckReason TEXT");
                }
			} else if ( oldVersion < 9 ) {

				// Columns added by ALTER here get no NOT NULL or DEFAULT, so rows that existed
				// before the upgrade hold NULL in them. getDevice reads a NULL State as Idle.
				if ( !isColumnExist( db,DEVICE_TABLE_NAME,"PollingTime")) {
					db.execSQL( "ALTER TABLE " + DEVICE_TABLE_NAME + " ADD COLUMN " + "PollingTime BIGINT" );
				}

				if( !isColumnExist( db,DEVICE_TABLE_NAME,"State" )) {
					db.execSQL( "ALTER TABLE " + DEVICE_TABLE_NAME + " ADD COLUMN " + "State TEXT" );
				}

				if( !isColumnExist(db, DEVICE_TABLE_NAME, "Status")) {
					db.execSQL("ALTER TABLE " + DEVICE_TABLE_NAME + " ADD COLUMN " + "Status TEXT");
				}

				if( !isColumnExist( db,DEVICE_TABLE_NAME,"Version" )) {
					db.execSQL( "ALTER TABLE "	+ DEVICE_TABLE_NAME + " ADD COLUMN " + "Version TEXT" );
				}

				if( !isColumnExist( db,DEVICE_TABLE_NAME,"ReportingTags" )) {
					db.execSQL( "ALTER TABLE " + DEVICE_TABLE_NAME + " ADD COLUMN " + "ReportingTags TEXT" );
				}

				if( !isColumnExist( db,DEVICE_TABLE_NAME, "TrackingId" )) {
					db.execSQL( "ALTER TABLE " + DEVICE_TABLE_NAME + " ADD COLUMN " + "TrackingId TEXT" );
				}

				if( !isColumnExist( db,DEVICE_TABLE_NAME,"ContentTimestamp" )) {
					db.execSQL( "ALTER TABLE " + DEVICE_TABLE_NAME + " ADD COLUMN " + "ContentTimestamp BIGINT" );
				}
				if( !isColumnExist(db,VERSION_TABLE_NAME,"Ctx" )) {
					db.execSQL( "ALTER TABLE " + VERSION_TABLE_NAME + " ADD COLUMN " + "Ctx TEXT" );
				}

				if( !isColumnExist(db,VERSION_TABLE_NAME,"DownloadDesc" )) {
					db.execSQL( "ALTER TABLE " + VERSION_TABLE_NAME + " ADD COLUMN " + "DownloadDesc TEXT" );
				}

				if( !isColumnExist(db,VERSION_TABLE_NAME,"CheckReason" )) {
					db.execSQL( "ALTER TABLE " + VERSION_TABLE_NAME + " ADD COLUMN " + "CheckReason TEXT" );
				}
			}
		} catch (SQLException e) {
			Logger.error(TAG, "DataBaseImpl.onUpgrade failed: exception" + e);
		}
	}

	/**
	 * Only logs. Overriding replaces the helper's default, which throws on a downgrade, so a file
	 * with a higher stored version still opens.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug(TAG, "DataBaseImpl.onDowngrade(), oldVersion: " + oldVersion + " newVersion: " + newVersion);
	}

	/**
	 * Reads at most one row only to obtain the cursor's column names, which are present even when
	 * the table is empty; getColumnIndex returns -1 for an absent name. A failed query counts as
	 * absent, so the caller then attempts the ALTER.
	 */
	private boolean isColumnExist(SQLiteDatabase db, String tableName, final String columnName) {
		boolean columnExit = false;
		Cursor c = null;
		try {
			// LIMIT 0,1 means offset 0, count 1.
			String statement = String.format("select * from %s  LIMIT 0,1", tableName);
			c = db.rawQuery(statement, null);
			if(c != null && c.getColumnIndex(columnName) != -1){
				Logger.debug(TAG, String.format("DataBaseImpl.isColumnExist: %s column exists.", columnName));
				columnExit = true;
			}
		}  catch (SQLException e) {
			Logger.error(TAG, String.format ("SQLiteDatabse.rawQuery failed for: %s : %s", columnName, e.toString ()));
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return columnExit;
	}
	
	/**
	 * Runs a statement on _db with bound arguments and turns an SQLException into a logged false.
	 * Only the data values are bound; anything formatted into the statement text is not.
	 */
	private boolean exec(String statement, Object data[]) {
		boolean ok = true;
		try {
			Logger.debug(TAG, String.format("DataBaseImpl.exec %s data ", statement));
			_db.execSQL(statement, data);
		} catch (SQLException e) {
			Logger.error(TAG, String.format ("DataBaseImpl.exec failed: %s : %s", statement, e.toString ()));
			ok = false;
		}
		return ok;
	}

	/**
	 * Same as the bound variant, for statements with no arguments, such as the deletes whose
	 * values are formatted into the text.
	 */
	private boolean exec(String statement) {
		boolean ok = true;
		try {
			Logger.debug(TAG, String.format("DataBaseImpl.exec %s", statement));
			_db.execSQL(statement);
		} catch (SQLException e) {
			Logger.error(TAG, String.format ("DataBaseImpl.exec failed: %s : %s", statement, e.toString ()));
			ok = false;
		}
		return ok;
	}

	/**
	 * Records a version offered to a device in three steps. It creates the version row unless one
	 * already exists, points the device at that version with state Notified, then appends a status
	 * row. A failed status row is only logged and does not change the returned value.
	 */
	@Override
	public boolean insert(String version, String repository, ContentInfo contentInfo, String info, String addOnStatusInfo, String reportingTags,
	                      String trackingId, String deviceId, long TimeStamp, String ctx, String downloadDesc) {
		boolean ok = true;

		long time = getTime();
		String state = State.Notified.toString();
		String status = "RS_TEMP_OK";
		// The && short-circuits. If the version already exists, insert_version is skipped and
		// control falls to the else branch. If it does not exist and the insert fails, ok becomes
		// false and the device row is left untouched. addOnStatusInfo is passed as
		// insert_version's checkReason parameter.
		if (!doesVersionExist(version) && (!insert_version(time, version, state, repository, contentInfo, status, info, deviceId,ctx,downloadDesc,addOnStatusInfo))) {
			ok = false;
			Logger.error(TAG, "DataBaseImpl.insert failed: insert_version");
		} else {
			if ((!update_device(deviceId, state, status, version, reportingTags, trackingId, TimeStamp))) {
				ok = false;
				Logger.error(TAG, "DataBaseImpl.insert failed: update_device");
			} else {
				// Example: repository "r1", info "loc" and addOnStatusInfo "x" give "Repository:
				// r1; Location: loc; AddOnInfo: x initiated upgarde".
				String statusInfo = "Repository: " + repository + "; " + "Location: " + info;
				if (addOnStatusInfo != null) {
					statusInfo = statusInfo + "; " + "AddOnInfo: " + addOnStatusInfo + " initiated upgarde" ;
				}

				if (!insert_status(time, contentInfo, state, status, statusInfo, repository, reportingTags, trackingId, deviceId)) {
					Logger.error(TAG, "DataBaseImpl.insert failed: insert_status");
				}
			}
		}

		return ok;
	}

	/**
	 * Moves a version and its device to a new state. Only State.Result produces a final status,
	 * RS_OK or RS_FAIL depending on ok; every other state keeps RS_TEMP_OK. The steps stop at the
	 * first failed update, and as in insert, a failed status row is only logged.
	 */
	@Override
	public boolean setState(String version, State state, boolean ok, String info, String reportingTags, String trackingId, String deviceId) {
		boolean result = true;

		String status = "RS_TEMP_OK";
		if (state == State.Result) {
			status = ok ? "RS_OK" : "RS_FAIL";
		}

		long time = getTime();
		// If the version update succeeds, a Result state also rewrites the device's Version,
		// ReportingTags and TrackingId and sets ContentTimestamp to 0. Other states change only
		// the device's State and Status.
		if (!update_version(time, version, state.toString(), status, info)) {
			result = false;
			Logger.error(TAG, "DataBaseImpl.setState failed: update_version");
		} else if ((state == State.Result) ? !update_device(deviceId, state.toString(), status, null, null, null, 0) : !update_device(
				deviceId, state.toString(), status)) {
			result = false;
			Logger.error(TAG, "DataBaseImpl.setState failed: update_device");
		} else if (!insert_status(time, version, state.toString(), status, info, reportingTags, trackingId, deviceId)) {
			Logger.error(TAG, "DataBaseImpl.setState failed: insert_status");
		}

		return result;
	}

	/**
	 * Updates only the version row, with RS_TEMP_OK and the current time; the device row and the
	 * status log are left alone.
	 */
	@Override
	public boolean setVersionState(String version, State state, String info) {
		boolean result = true;

		String status = "RS_TEMP_OK";
		long time = getTime();
		if (!update_version(time, version, state.toString(), status, info)) {
			result = false;
			Logger.error(TAG, "DataBaseImpl.setVersionState failed: update_version");
		}

		return result;
	}

	/**
	 * Shorthand for the seven-argument setState with ok set to true. The flag matters only when
	 * state is Result, where it gives RS_OK.
	 */
	@Override
	public boolean setState(String version, State state, String info, String reportingTags, String trackingId, String deviceId) {
		return setState(version, state, true, info, reportingTags, trackingId, deviceId);
	}

	/**
	 * Returns every Version value in table order. It returns null, not an empty list, when the
	 * table is empty or the query fails.
	 */
	@Override
	public List<String> getVersions() {
		List<String> result = null;

		Cursor c = null;
		try {
			String statement = String.format("select Version from %s", VERSION_TABLE_NAME);
			c = _db.rawQuery(statement, null);
			if (c.getCount() == 0) {
				c.close();
			} else {
				result = new LinkedList<String>();
				while (c.moveToNext()) {
					result.add(c.getString(c.getColumnIndex("Version")));
				}
				c.close();
			}
		} catch (Exception e) {
			Logger.error(TAG, "DataBaseImpl.getVersions, exception : " + e);
			result = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Builds a snapshot of one version row. Returns null when no row matches, when no
	 * ContextPlugin is registered for the row's Ctx, or on any exception, such as an unknown State
	 * name or a NULL ContentInfo.
	 */
	@Override
	public Descriptor getDescription(final String version) {
		Descriptor result = null;

		Cursor c = null;
		try {
			String statement = String.format("select * from %s where Version=?", VERSION_TABLE_NAME);
			c = _db.rawQuery(statement, new String[] { version });
			if (c.getCount() == 0) {
				c.close();
			} else {
				c.moveToNext();

				final State state = State.valueOf(c.getString(c.getColumnIndex("State")));
				final int time = c.getInt(c.getColumnIndex("Time"));
				final String info = c.getString(c.getColumnIndex("Info"));
				final String ctx = c.getString(c.getColumnIndex("Ctx"));
				String rawContentInfo = c.getString(c.getColumnIndex("ContentInfo"));
				// Reverses the quote doubling done by insert_version before parsing: stored it''s
				// becomes it's.
				rawContentInfo = rawContentInfo.replaceAll("''","'");

				// The plugin supplies the concrete ContentInfo class to deserialize into, so
				// parsing depends on the plugin registered for this context.
				ContextPlugin plugin = ContextPlugins.get(ctx);
				if(null ==  plugin){
					Logger.error(TAG,"DataBaseImpl.getDescriptor, no plugin found for context: " + ctx);
					if(c !=null){
						c.close();
					}
					return null;
				}

				final ContentInfo contentInfo = ContentInfo.fromJsonString(rawContentInfo, plugin.getContentInfoClass());
				final String repo = c.getString(c.getColumnIndex("Repository"));
				final String status = c.getString(c.getColumnIndex("Status"));
				// insert_version stores the text "false", and Boolean.valueOf returns true only
				// for "true" in any case, so any other text or NULL reads as false.
				final boolean isDirty = Boolean.valueOf(c.getString(c.getColumnIndex("Dirty")));
				final String deviceId = c.getString(c.getColumnIndex("DeviceId"));
				final String checkReason = c.getString(c.getColumnIndex("CheckReason"));
				c.close();

				// Every value is copied out before the cursor closes, so the returned object does
				// not depend on the cursor.
				result = new Descriptor() {
					@Override public String getVersion() { return version; }
					@Override public State getState() { return state; }
					@Override public int getTime() { return time; }
					@Override public String getInfo() { return info; }
					@Override public ContentInfo getContentInfo() { return contentInfo; }
					@Override public String getRepository() { return repo; }
					@Override public String getStatus() { return status; }
					@Override public boolean isDirty() { return isDirty; }
					@Override public String getDeviceId() { return deviceId; }
					@Override public String getCheckReason() { return checkReason; }
				};
			}
		} catch (Exception e) {
			Logger.error(TAG, "DataBaseImpl.getDescription, exception : " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	@Override
	public void remove(String version) {
		// Deletes only the version row; device rows that still name this version, and the status
		// rows, are kept.
		exec(String.format("delete from %s where Version=?", VERSION_TABLE_NAME), new Object[] { version });
	}

	/**
	 * Time goes into the SQL text as whole seconds (1,234,567 ms becomes 1234), and the other 11
	 * values are bound in column order, with Dirty always "false". Single quotes in the JSON are
	 * doubled even though the value is bound, and getDescription undoes that.
	 */
	private boolean insert_version(long time, String version, String state, String repository, ContentInfo contentInfo, String status, String info, String deviceId, String ctx,
								   String downloadDesc, String checkReason) {
		String escaped = contentInfo.toJsonString(false).replaceAll("'", "''");
		return exec(String.format("insert into %s values (%s, ?,?,?,?,?,?,?,?,?,?,?)", VERSION_TABLE_NAME, (int) (time / 1000)),
				new Object[] { version, state, repository, escaped, status, info, "false" ,deviceId, ctx, downloadDesc, checkReason});
	}

	/**
	 * Sets Time in seconds, State, Status and Dirty 'false'. Info is overwritten only when info is
	 * non-null, so a null keeps the stored text.
	 */
	private boolean update_version(long time, String version, String state, String status, String info) {
		boolean result = false;
		if (info == null) {
			 result = exec(String.format("update %s set Time=%s, State=?, Status=?, Dirty='false' where Version=?", VERSION_TABLE_NAME,
					(int) (time / 1000)), new Object[] { state, status, version });
		}
		else {
			 result = exec(String.format("update %s set Time=%s, State=?, Status=?, Info=?, Dirty='false' where Version=?",
					VERSION_TABLE_NAME, (int) (time / 1000)),
					new Object[] { state, status, info, version });
		}
		return result;
	}

	/**
	 * Sets one named version-table column. The column name goes into the SQL text as given and
	 * only the value is bound. A null value writes nothing and returns false.
	 */
	@Override
	public boolean update_column_vt(String column, String value, String version) {
		boolean result = false;
		if(value != null) {
			result = exec(String.format("update %s set " + column + "=?, Dirty='false' where Version=?", VERSION_TABLE_NAME),
					new Object[] { value, version });
		}
		return result;
	}

	/**
	 * True when a row with this Version exists; false when none does or when the query throws.
	 */
	public boolean doesVersionExist( String version ) {
		boolean result = true;

		Cursor c = null;
		try {
			c = _db.rawQuery( String.format("select * from %s where Version=?", VERSION_TABLE_NAME ), new String[] { version } );

			if ( c.getCount() > 0 )
				c.close();
			else {
				result = false;
				c.close();
			}
		} catch ( Exception e ) {
			Logger.error( TAG, "DataBaseImpl.doesVersionExist, exception : " + e );
			result = false;
		} finally {
			if ( c != null )
				c.close();
		}
		return result;
	}

	/**
	 * Logs a version the device did not take. It appends a Notified/RS_TEMP_OK row and, only if
	 * that succeeds, a Result/RS_FAIL row carrying reason. The device and version tables are not
	 * written.
	 */
	@Override
	public void setStatus(String version, ContentInfo meta
			, String repository, String location, String reason, String addOnStatusInfo, String reportingTags, String trackingId, String deviceId) {
		String statusInfo = "Repository: " + repository + "; " + "Location: " + location;
		if(addOnStatusInfo != null){
			statusInfo = statusInfo +"; " + "AddOnInfo: " + addOnStatusInfo;
		}
		if (!insert_status(getTime(), meta, State.Notified.toString(), "RS_TEMP_OK", statusInfo, repository, reportingTags, trackingId, deviceId)) {
			Logger.error(TAG, "DataBaseImpl.setStatus failed to set Notify.");
		} else if (!insert_status(getTime(), meta, State.Result.toString(), "RS_FAIL",
					reason, repository, reportingTags, trackingId, deviceId)) {
				Logger.error(TAG, "DataBaseImpl.setStatus failed to set Result.");
		}
	}

	/**
	 * Core status-log writer. The device row must exist, because its DeviceInfo software version
	 * fills the dev column; without it, the method logs and returns false. NULL for _id lets
	 * SQLite assign the next id, and time is formatted in as milliseconds.
	 */
	private boolean insert_status(long time, String srcVersion, String destVersion, String state, String status, String info, String repository, String reportTag, String trackId, String deviceId) {
		boolean result = false;
		Device device = getDevice(deviceId);
		if(null ==  device){
			Logger.error(TAG,"DataBaseImpl.insert_status failed: no device for deviceId " + deviceId);
		} else {
			result = exec(String.format("insert into %s (_id, time, dev, src, dest, state, status, info, Repository, reportingTag, trackingId, DeviceId) values (NULL, %s, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", STATUS_TABLE_NAME, time),
					new Object[] { device.getDeviceInfo().getSoftwareVersionVersion(), srcVersion, destVersion, state, status, info, repository, reportTag, trackId, deviceId });
		}
		return result;
	}

	/**
	 * Fills the src column with the content's minimum version and the dest column with its
	 * version.
	 */
	private boolean insert_status(long time, ContentInfo meta, String state, String status, String info, String repository, String reportingTag, String trackingId, String deviceId) {
		return insert_status(time, meta.getMinVersion(), meta.getVersion(), state, status, info, repository, reportingTag, trackingId, deviceId);
	}

	/**
	 * Variant used by setState. It looks up the version row to recover its ContentInfo and
	 * Repository, so that row must still exist; otherwise nothing is appended and the method
	 * returns false.
	 */
	private boolean insert_status(long time, String version, String state, String status, String info, String reportingTags, String trackingId, String deviceId) {
		boolean result = false;
		Descriptor description = getDescription(version);
		if(null ==  description){
			Logger.error(TAG,"DataBaseImpl.insert_status failed: no description for version " + version);
		} else {
			result = insert_status(time, description.getContentInfo(), state, status, info, description.getRepository(), reportingTags, trackingId, deviceId);
		}
		return result;
	}

	/**
	 * Pairs with get_status: deleting the id it returned makes the next call return the following
	 * entry.
	 */
	@Override
	public void remove_status(int id) {
		exec(String.format("delete from %s where _id=%s",STATUS_TABLE_NAME, id));
	}

	@Override
	public void clear_status() {
		exec(String.format("delete from %s", STATUS_TABLE_NAME));
	}

	/**
	 * Returns the oldest status entry (smallest _id) across all devices, or null when the log is
	 * empty or reading fails. The row is not removed.
	 */
	@Override
	public Status get_status() {
		Status result = null;

		Cursor c = null;
		try {
			String statement = String.format("select * from %s ORDER BY _id LIMIT 1", STATUS_TABLE_NAME);
			c = _db.rawQuery(statement, null);

			if (c.getCount() == 0) {
				c.close();
				return null;
			}

			c.moveToNext();
			final int id = c.getInt(c.getColumnIndex("_id"));
			final long time = c.getLong(c.getColumnIndex("time"));
			final String deviceVersion = c.getString(c.getColumnIndex("dev"));
			final String srcVersion = c.getString(c.getColumnIndex("src"));
			final String destVersion = c.getString(c.getColumnIndex("dest"));
			final String state = c.getString(c.getColumnIndex("state"));
			final String status = c.getString(c.getColumnIndex("status"));
			final String info = c.getString(c.getColumnIndex("info"));
			final String repo = c.getString(c.getColumnIndex("Repository"));
			final String reportingTag = c.getString(c.getColumnIndex("reportingTag"));
			final String trackingId = c.getString(c.getColumnIndex("trackingId"));
			final String deviceId = c.getString(c.getColumnIndex("DeviceId"));
			c.close();

			result = new Status() {
				@Override public int getId() { return id; }
				@Override public long getTime() { return time; }
				@Override public String getDeviceVersion() { return deviceVersion; }
				@Override public String getSrcVersion() { return srcVersion; }
				@Override public String getDestVersion() { return destVersion; }
				@Override public String getState() { return state; }
				@Override public String getStatus() { return status; }
				@Override public String getInfo() { return info; }
				@Override public String getRepository() { return repo; }
				@Override public String getReportingTag() { return reportingTag; }
				@Override public String getTrackingID() { return trackingId; }
				@Override public String getDeviceId() { return deviceId; }
			};
		} catch (Exception e) {
			Logger.error(TAG, "DataBaseImpl.getStatus, exception : " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Like get_status() but limited to one device. SQLite column names are case-insensitive, so
	 * deviceId in the WHERE clause matches the DeviceId column. The returned object reports the
	 * argument as its device id.
	 */
	@Override
	public Status get_status(String deviceId) {
		Status result = null;

		Cursor c = null;
		try {
			String statement = String.format("select * from %s where deviceId=? ORDER BY _id LIMIT 1", STATUS_TABLE_NAME);
			c = _db.rawQuery(statement, new String[] { deviceId });

			if (c.getCount() == 0) {
				c.close();
				return null;
			}

			c.moveToNext();
			final int id = c.getInt(c.getColumnIndex("_id"));
			final long time = c.getLong(c.getColumnIndex("time"));
			final String deviceVersion = c.getString(c.getColumnIndex("dev"));
			final String srcVersion = c.getString(c.getColumnIndex("src"));
			final String destVersion = c.getString(c.getColumnIndex("dest"));
			final String state = c.getString(c.getColumnIndex("state"));
			final String status = c.getString(c.getColumnIndex("status"));
			final String info = c.getString(c.getColumnIndex("info"));
			final String repo = c.getString(c.getColumnIndex("Repository"));
			final String reportingTag = c.getString(c.getColumnIndex("reportingTag"));
			final String trackingId = c.getString(c.getColumnIndex("trackingId"));
			c.close();

			result = new Status() {
				@Override public int getId() { return id; }
				@Override public long getTime() { return time; }
				@Override public String getDeviceVersion() { return deviceVersion; }
				@Override public String getSrcVersion() { return srcVersion; }
				@Override public String getDestVersion() { return destVersion; }
				@Override public String getState() { return state; }
				@Override public String getStatus() { return status; }
				@Override public String getInfo() { return info; }
				@Override public String getRepository() { return repo; }
				@Override public String getReportingTag() { return reportingTag; }
				@Override public String getTrackingID() { return trackingId; }
				@Override public String getDeviceId() { return deviceId; }
			};
		} catch (Exception e) {
			Logger.error(TAG, "DataBaseImpl.getStatus, exception : " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	@Override
	public Status[] getAllStatus() {
		return null;
	}

	/**
	 * Inserts a device row in Idle state with PollingTime one interval from now. Status, Version,
	 * ReportingTags and TrackingId start as NULL and ContentTimestamp as 0. Reusing an existing id
	 * breaks the primary key, so exec returns false.
	 */
	@Override
	public boolean addDevice(String deviceId, String Ctx,String ctxKey ,DeviceInfo deviceInfo, ExtraInfo extraInfo, String idType, long pollingInterval) {
		Logger.debug(TAG,"DataBaseImpl.addDevice");

		// Quotes are doubled to match the reversal in getDevice.
		String DeviceInfoString = deviceInfo.toJsonString(false).replaceAll("'","''");
		String ExtraInfoString = extraInfo.toJsonString(false).replaceAll("'","''");
		long initalPollingTime = System.currentTimeMillis() + pollingInterval;
		String initialState = State.Idle.name();

		String statement = String.format("insert into %s values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", DEVICE_TABLE_NAME);
		return exec(statement,new Object[]{deviceId, Ctx, ctxKey, DeviceInfoString, ExtraInfoString, idType, pollingInterval, initalPollingTime,
			initialState, null, null, null, null, 0L});
	}

	/**
	 * Rewrites a device's context, info blobs, id type and polling schedule, restarting
	 * PollingTime at now plus the interval. The JSON is stored without quote doubling.
	 */
	@Override
	public boolean updateDevice(String deviceId, String ctx, String ctxKey, DeviceInfo deviceInfo, ExtraInfo extraInfo, String idType, long pollingInterval){
		Logger.debug(TAG,"DataBaseImpl.updateDevice");

		String DeviceInfoString = deviceInfo.toJsonString(false);
		String ExtraInfoString = extraInfo.toJsonString(false);
		long pollingTime = System.currentTimeMillis() + pollingInterval;

		String statement = String.format("update %s set Ctx=?, CtxKey=?, DeviceInfo=?, ExtraInfo=?, IdType=?, PollingInterval=?, PollingTime=? where DeviceId=?",
			DEVICE_TABLE_NAME);
		return exec(statement, new Object[] { ctx, ctxKey, DeviceInfoString, ExtraInfoString, idType, pollingInterval, pollingTime, deviceId });
	}

	/**
	 * Sets only the reporting tags, tracking id and content timestamp; state and status are
	 * untouched.
	 */
	@Override
	public boolean updateDevice(String deviceId, String reporting_tags, String tracking_id, long content_timestamp) {
		Logger.debug(TAG,"DataBaseImpl.updateDevice");
		String statement = String.format("update %s set ReportingTags=?, TrackingId=?, ContentTimestamp=? where DeviceId=?",
				DEVICE_TABLE_NAME);
		return exec(statement, new Object[] { reporting_tags, tracking_id, content_timestamp, deviceId });
	}

	/**
	 * Updates State and Status only. An id with no row still counts as success, since execSQL does
	 * not report how many rows changed.
	 */
	private boolean update_device(String deviceId, String state, String status) {
		return exec(String.format("update %s set State=?, Status=? where DeviceId=?", DEVICE_TABLE_NAME), new Object[] { state, status, deviceId });
	}

	/**
	 * String.valueOf turns a null version, tags or tracking id into the text "null" before
	 * binding, as happens on setState's Result path.
	 */
	private boolean update_device(String deviceId, String state, String status, String version, String reportingTags, String trackingId, long timestamp) {
		return exec(String.format("update %s set State=?, Status=?, Version=?, ReportingTags=?, TrackingId=?, ContentTimestamp=? where DeviceId=?", DEVICE_TABLE_NAME),
				new Object[] { state, status, String.valueOf(version), String.valueOf(reportingTags), String.valueOf(trackingId), timestamp, deviceId });
	}

	/**
	 * The info argument is written into the device's Status column.
	 */
	@Override
	public boolean setDeviceState(String deviceId, State state, String info) {
		boolean result = true;

		if (!update_device(deviceId, state.toString(), info)) {
			result = false;
			Logger.error(TAG, "DataBaseImpl.setDeviceState failed: update_device");
		}

		return result;
	}

	/**
	 * Loads one device row into a snapshot object, parsing DeviceInfo and ExtraInfo with classes
	 * from the plugin registered for the row's Ctx. Returns null when no row matches, no plugin
	 * exists, or any read or parse throws.
	 */
	@Override
	public Device getDevice(final String Id){
		Device result = null;

		Cursor c = null;

		try {
			String statement = String.format("select * from %s where DeviceId=?", DEVICE_TABLE_NAME);
			c = _db.rawQuery(statement, new String[] { Id });
			if (c.getCount() == 0) {
				c.close();
				// c is set to null after each explicit close, so the finally block closes only a
				// cursor that is still open.
				c = null;
				return null;
			}
			c.moveToNext();

			final String Ctx = c.getString(c.getColumnIndex("Ctx"));
			final String ctxKey = c.getString(c.getColumnIndex("CtxKey"));

			String rawDeviceInfo = c.getString(c.getColumnIndex("DeviceInfo"));
		    rawDeviceInfo = rawDeviceInfo.replaceAll("''","'");

			ContextPlugin plugin = ContextPlugins.get(Ctx);
			if(null ==  plugin){
				Logger.error(TAG,"DataBaseImpl.getDevice, no plugin found for context: " + Ctx);
				if(c !=null){
					c.close();
				}
				return null;
			}

			final DeviceInfo deviceInfo = DeviceInfo.fromJsonString(rawDeviceInfo, plugin.getDeviceInfoClass());

			String rawExtraInfoString = c.getString(c.getColumnIndex("ExtraInfo"));
			rawExtraInfoString = rawExtraInfoString.replaceAll("''","'");

			final ExtraInfo extraInfo = ExtraInfo.fromJsonString(rawExtraInfoString, plugin.getExtraInfoClass());

			final String idType = c.getString(c.getColumnIndex("IdType"));

			final long pollingInterval = c.getLong(c.getColumnIndex("PollingInterval"));
			final long pollingTime = c.getLong(c.getColumnIndex("PollingTime"));

			String state = c.getString(c.getColumnIndex("State"));

			// A NULL State, possible in rows that predate the column added by onUpgrade, reads as
			// Idle. An unrecognised name throws, and the method then returns null.
			final State deviceState = (state != null) ? State.valueOf(state) : State.Idle;

			final String status = c.getString(c.getColumnIndex("Status"));
			final String version = c.getString(c.getColumnIndex("Version"));
			final String reportingTags = c.getString(c.getColumnIndex("ReportingTags"));
			final String trackingId = c.getString(c.getColumnIndex("TrackingId"));
			final long contentTimestamp = c.getLong(c.getColumnIndex("ContentTimestamp"));

			c.close();
			c = null;

			result = new Device() {
				@Override public String getCdsContext() { return Ctx; }
				@Override public String getCdsContextKey() { return ctxKey; }
				@Override public DeviceInfo getDeviceInfo(){ return deviceInfo; }
				@Override public ExtraInfo getExtraInfo(){ return extraInfo; }
				@Override public String getId() { return Id; }
				@Override public String getIdType() { return idType; }
				@Override public long getPollingInterval() { return pollingInterval; }
				@Override public long getPollingTime() { return pollingTime; }
				@Override public State getState() { return deviceState; }
				@Override public String getStatus(){ return status; }
				@Override public String getVersion(){ return version; }
				@Override public String getReportingTags(){ return reportingTags; }
				@Override public String getTrackingId(){ return trackingId; }
				@Override public long getContentTimestamp(){ return contentTimestamp; }
			};
			return result;
		} catch (Exception e) {
			Logger.error(TAG, "DataBaseImpl.getDevice, exception : " + e);
		} finally {
			if (c != null) {
				Logger.info(TAG, "DataBaseImpl.getDevice, close cursor");
				c.close();
			}
		}
		Logger.info(TAG, "DataBaseImpl.getDevice, returns null");
		return null;
	}

	/**
	 * Loads every device by passing each DeviceId to getDevice, so a row that getDevice cannot
	 * build adds a null entry. Returns an empty list, not null, when there are no rows or the
	 * query fails.
	 */
	@Override
	public List<Device> getAllDevices() {
		List<Device> result = new ArrayList<Device>();

		Cursor c = null;

		try {
			String statement = String.format("select * from %s", DEVICE_TABLE_NAME);
			c = _db.rawQuery(statement, null);
			int devCounts = c.getCount();
			Logger.debug(TAG,"DataBaseImpl.getAllDevices, found " + devCounts + " device records");
			if (c.getCount() == 0) {
				c.close();
			} else {
				while (c.moveToNext()) {
					String deviceId = c.getString(c.getColumnIndex("DeviceId"));
					result.add(getDevice(deviceId));
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, "DataBaseImpl.getAllDevice, exception : " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Same as getAllDevices, restricted to devices whose Version column equals the argument.
	 */
	@Override
	public List<Device> getDevices(String version) {
		List<Device> result = new ArrayList<Device>();

		Cursor c = null;

		try {
			String statement = String.format("select * from %s where Version=?", DEVICE_TABLE_NAME);
			c = _db.rawQuery(statement, new String[] { version });
			int devCounts = c.getCount();
			Logger.debug(TAG,"DataBaseImpl.getDevices, found " + devCounts + " device records");
			if (c.getCount() == 0) {
				c.close();
			} else {
				while (c.moveToNext()) {
					String deviceId = c.getString(c.getColumnIndex("DeviceId"));
					result.add(getDevice(deviceId));
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, "DataBaseImpl.getDevices, exception : " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Deleting an id that has no row still returns true.
	 */
	@Override
	public boolean removeDevice(String deviceId) {
		boolean result = true;
		if (!exec(String.format("delete from %s where DeviceId=?", DEVICE_TABLE_NAME), new Object[] { deviceId })) {
			result = false;
		}
		return result;
	}

	/**
	 * Builds an UPDATE from name/value pairs and binds every value as text. Entries with an empty
	 * name or value are skipped. An unknown column name throws IllegalArgumentException before
	 * anything is written.
	 */
	@Override
	public boolean updateDevice(String deviceId, Map<String,String> keyPair) {

		String statement = "";
		List<Object> args = new ArrayList<Object>();

		for (Map.Entry<String, String> column : keyPair.entrySet()) {
			String columnName = column.getKey();
			String columnValue = column.getValue();

			if (columnName.length() > 0 && columnValue.length() > 0) {
				if (!DEVICE_TABLE_TYPE_MAP.containsKey(columnName)) {
					throw new IllegalArgumentException("Unknown column: " + columnName);
				}
				// Example: {PollingInterval=60000, Status=""} gives "update dt set
				// PollingInterval=? where DeviceId=?" with the arguments [60000, id]. The SET
				// order follows the map's iteration order.
				if (statement.length() == 0) {
					statement = columnName + "=?";
				} else {
					statement = statement + ", " + columnName + "=?";
				}
				args.add(columnValue);
			}
		}

		boolean result = false;
		if (statement.length() == 0) {
			// treat no columns to update as a no-op and declare
			// success.
			result = true;
		} else {
			statement = String.format("update %s set %s where DeviceId=?", DEVICE_TABLE_NAME, statement);
			args.add(deviceId);
			result = exec(statement, args.toArray());
		}
		return result;
	}

	/**
	 * Returns false without writing when the device is absent. Example: an interval of 3600000
	 * sets PollingTime to the current time plus one hour.
	 */
	@Override
	public boolean setPollingInterval(String deviceId, long pollinginterval) {
		boolean result = true;

		Logger.debug(TAG, "DataBaseImpl.setPollingInterval - " + pollinginterval);
		long pollingTime = System.currentTimeMillis() + pollinginterval;

		if(doesDeviceExist(deviceId)) {
			Map<String, String> keyPair =  new HashMap<String, String>();
			keyPair.put("PollingInterval", String.valueOf(pollinginterval));
			keyPair.put("PollingTime", String.valueOf(pollingTime));
			result = updateDevice(deviceId, keyPair);
		} else{
			result = false;
		}

		return result;
	}

	/**
	 * Falls back to 86400000 ms (24 × 60 × 60 × 1000, one day) when the device cannot be loaded.
	 */
	@Override
	public long getPollingInterval(String deviceId) {
		Device dev = getDevice(deviceId);
		long interval = (dev != null) ? dev.getPollingInterval() : 86400000L;
		return interval;
	}

	/**
	 * Without a loadable device, reports the next poll as one day from now.
	 */
	@Override
	public long getPollingTime(String deviceId) {
		Device dev = getDevice(deviceId);
		long pollingTime = (dev != null) ? dev.getPollingTime() : System.currentTimeMillis() + 86400000L;
		return pollingTime;
	}

	/**
	 * Same existence test as doesVersionExist, run against the device table.
	 */
	@Override
	public boolean doesDeviceExist( String deviceId) {
		boolean result = true;

		Cursor c = null;
		try {
			c = _db.rawQuery( String.format("select * from %s where DeviceId=?", DEVICE_TABLE_NAME ), new String[] { deviceId } );

			if ( c.getCount() > 0 )
				c.close();
			else {
				result = false;
				c.close();
			}
		} catch ( Exception e ) {
			Logger.error( TAG, "DataBaseImpl.doesDeviceExist - exception : " + e );
			result = false;
		} finally {
			if ( c != null )
				c.close();
		}
		return result;
	}
}
