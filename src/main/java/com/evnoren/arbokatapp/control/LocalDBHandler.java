/*
 * Wraps one on-device SQLite database behind a lazily created singleton: it turns map graphics and
 * measure, control and photo items into hand-built SQL, and reads rows back into model objects and
 * count maps. Each method that runs SQL opens the database into the shared database field inside
 * synchronized(lock), does its work and closes it again, so no connection stays open between
 * calls. Writes go through executeNonQueryStatements as one transaction. When that succeeds,
 * saveDBTransactions records the same statement list in control_MobileOutputControl and
 * control_MobileOutput, where getDataForUpload later collects it and setUploadStatus flags it as
 * sent. createDB has to run first, because it builds the control tables and the _METADATA rows
 * that the metadata queries read.
 */
package com.evnoren.arbokatapp.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.esri.arcgisruntime.mapping.view.Graphic;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.model.ArbokatTableNamesEnum;
import com.evnoren.arbokatapp.model.Baum;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.CodeRelation;
import com.evnoren.arbokatapp.model.ControlFeld;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.DBIncorrectException;
import com.evnoren.arbokatapp.model.Drawable;
import com.evnoren.arbokatapp.model.Field;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.Geometrie;
import com.evnoren.arbokatapp.model.MediaStoreItem;
import com.evnoren.arbokatapp.model.Metadata;
import com.evnoren.arbokatapp.model.ServiceItems.Control_MobileCreate;
import com.evnoren.arbokatapp.model.ServiceItems.Control_MobileInput;
import com.evnoren.arbokatapp.model.ServiceItems.Control_MobileOutput;
import com.evnoren.arbokatapp.model.ServiceItems.Control_MobileOutputControl;
import com.evnoren.arbokatapp.model.ServiceItems.Control_UserCloud;
import com.evnoren.arbokatapp.model.ServiceItems.ServiceItem;
import com.evnoren.arbokatapp.model.Table;
import com.evnoren.arbokatapp.model.TableParams;
import com.evnoren.arbokatapp.model.item.Art;
import com.evnoren.arbokatapp.model.item.BaumPropertyItem;
import com.evnoren.arbokatapp.model.item.FotoItem;
import com.evnoren.arbokatapp.model.item.KVSItem;
import com.evnoren.arbokatapp.model.item.MassnahmeExecuteItem;
import com.evnoren.arbokatapp.model.item.MassnahmenItem;
import com.evnoren.arbokatapp.model.item.StatisticItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class LocalDBHandler {

    /**
     * Created on the first getInstance call and kept for the life of the process; the constructor
     * is private, so this is the only way to obtain the handler.
     */
    private static LocalDBHandler instance;
    /**
     * Shared handle that every query and write method reassigns with openOrCreateDatabase and
     * releases through closeDatabase. Because all methods reuse this one field, each access to it
     * is wrapped in synchronized(lock), so one method cannot close a handle that another is still
     * reading.
     */
    private SQLiteDatabase database = null;
    /**
     * Monitor guarding the database field. Java monitors are reentrant, so a method already
     * holding it (for example calculatePropertiesFromControlMobileOutput) can still call
     * executeNonQueryStatements, which locks it again.
     */
    private final Object lock = new Object();
    /**
     * Name passed to getDatabasePath, openOrCreateDatabase and deleteDatabase, so all of them
     * address the same file.
     */
    public final String dbName = "Arbokat";
    /**
     * Row count above which queryBaeume splits its read into LIMIT pages; getQueryLimitStrings
     * uses it for both the page size and the split threshold.
     */
    private final int cursor_size = 1000;

    //singleton
    private LocalDBHandler() {
    }

    /**
     * The null check and assignment are not synchronized, so the first call is expected to come
     * from a single thread before any concurrent use.
     */
    public static LocalDBHandler getInstance() {
        if (instance == null) {
            instance = new LocalDBHandler();
        }
        return instance;
    }

    /**
     * Checks only that the file exists at the context's database path; it does not open the file
     * or check any tables.
     */
    public boolean checkIfDatabaseExist() {
        return CContext.getContext().getDatabasePath(dbName).exists();
    }

    /**
     * prove, if db exists, and if there are all tables (babo, code, control)
     *
     * @throws Exception if db is not ok
     */
    public void checkIfDatabaseIsOK() throws Exception {
        // Collects one text entry per problem found; the exception at the end is thrown only when
        // this list is non-empty.
        List<String> liste = new ArrayList<>();
        synchronized (lock) {
            try {
                if (checkIfDatabaseExist()) {
                    List<String> tablenames = new ArrayList<>();
                    database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                    // Lists the tables that exist in sqlite_master. The result is compared against
                    // every ArbokatTableNamesEnum value by its toString form.
                    Cursor t = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table';", null);
                    // the first table name is not read
                    if (t.moveToFirst()) {
                        while (t.moveToNext()) {
                            tablenames.add(t.getString(0));
                        }
                    }
                    t.close();
                    // Each enum constant whose name is missing from the file is added, so the
                    // error message names all missing tables at once rather than only the first.
                    for (ArbokatTableNamesEnum atne : ArbokatTableNamesEnum.values()) {
                        if (!tablenames.contains(atne.toString())) liste.add(atne.toString());
                    }
                } else {
                    // A file that does not exist counts as one problem, and its text comes from
                    // the hinweis_db string resource.
                    liste.add(RP.string(R.string.hinweis_db));
                }
            } catch (Exception e) {
                ExceptionController.logException(e);
                // Adds an empty entry so that a failed check still leaves the list non-empty and
                // ends in DBIncorrectException instead of passing silently.
                liste.add("");
            } finally {
                closeDatabase();
            }
        }
        // Joins the problems with ", " and no trailing separator. Example: missing tables A and B
        // give the hinweis_db_error text followed by ": A, B".
        if (liste.size() > 0) {
            StringBuilder tb = new StringBuilder();
            for (int i = 0; i < liste.size(); i++) {
                tb.append(liste.get(i));
                if (i < liste.size() - 1) tb.append(", ");
            }
            throw new DBIncorrectException(RP.string(R.string.hinweis_db_error) + ": " + tb.toString());
        }
    }

    /**
     * Check, if there are all tables (tbl_Baum_App, tbl_Foto) from Arbokat 4.
     *
     * @return true if tables exist
     */
    public boolean checkIfArbokat4DBexists() {
        // Holds the lock for the whole check. The early returns below still run the finally block,
        // so the database is closed on every path.
        synchronized (lock) {
            boolean exists = true;
            try {
                if (checkIfDatabaseExist()) {
                    List<String> tablenames = new ArrayList<>();
                    database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                    Cursor t = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table';", null);
                    // the first table name is not read
                    if (t.moveToFirst()) {
                        while (t.moveToNext()) {
                            tablenames.add(t.getString(0));
                        }
                    }
                    t.close();
                    // Both tables must be present. A file that exists without either one returns
                    // false just as a missing file does.
                    if (!tablenames.contains("tbl_Baum_App")) return false;
                    if (!tablenames.contains("tbl_Foto")) return false;
                } else {
                    exists = false;
                }
            } catch (Exception e) {
                ExceptionController.logException(e);
                exists = false;
            } finally {
                closeDatabase();
            }
            return exists;
        }
    }

    /**
     * Closes the handle but leaves the field set, so the next method always opens a fresh handle
     * instead of reusing this one.
     */
    private void closeDatabase() {
        if (database != null) database.close();
    }

    /**
     * create the control tables, execute the downloaded statements (babo, code and control tables)
     * and fill '_METADATA' with the table and field names.
     *
     * @param itemlist is the downloaded control data
     * @throws Exception is thrown from creating the process
     */
    void createDB(List<ServiceItem> itemlist) throws Exception {
        // Does nothing when the file already exists, so calling it twice neither rebuilds nor
        // duplicates the control tables.
        if (!checkIfDatabaseExist()) { //create db
            synchronized (lock) {
                try {
                    database = null;
                    database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                    // Everything below, from the CREATE TABLE steps to the _METADATA rows, runs in
                    // one transaction and is committed together at the end.
                    database.beginTransaction();
                    // _METADATA holds one row per table and column pair. It is filled at the end
                    // of this method, after all downloaded CREATE statements have run.
                    database.execSQL("CREATE TABLE [_METADATA] " +
                            "([TABLE_NAME] nvarchar(255) NOT NULL, " +
                            "[FIELD_NAME] nvarchar(255) NOT NULL" +
                            ");");
                    // control_MobileOutput stores the raw SQL text of each change, grouped by
                    // GUID_Output; control_MobileOutputControl holds one header row per change
                    // set. saveDBTransactions and getDataForUpload both work with this pair.
                    database.execSQL("CREATE TABLE [control_MobileOutput] " +
                            "([Id] int NOT NULL, " +
                            "[GUID_Output] nvarchar(36) NOT NULL, " +
                            "[Statement] TEXT NOT NULL" +
                            ");");
                    database.execSQL("CREATE TABLE [control_MobileOutputControl] " +
                            "([Id] int NOT NULL, " +
                            "[GUID_Output] nvarchar(36) NOT NULL, " +
                            "[GUID_Baum] nvarchar(36) NOT NULL, " +
                            "[Status] nvarchar(10) NOT NULL, " +
                            "[Datum] datetime NOT NULL, " +
                            "[Bearbeiter] nvarchar(50) NOT NULL, " +
                            "[Type] nvarchar(10) NOT NULL, " +
                            "[Upload] smallint, " +
                            "CONSTRAINT [control_MobileOutputControl$Primary_Key] PRIMARY KEY ([Id], [GUID_Output])" +
                            ");");
                    database.execSQL("CREATE TABLE [control_UserCloud] " +
                            "([UserId] nvarchar(256) NOT NULL, " +
                            "[Password] nvarchar(256), " +
                            "[Type] nvarchar(50) NOT NULL" +
                            ");");
                    // Each downloaded ServiceItem is dispatched by its table_id string. An unknown
                    // id matches no case and is skipped without error.
                    for (ServiceItem item : itemlist) {
                        switch (item.table_id) {
                            // Id "2" holds user rows, inserted with escapeSql on all three values
                            // so that quotes in a password or user id survive.
                            case "2":
                                List<Control_UserCloud> control_user = (ArrayList) item.data;
                                for (Control_UserCloud data : control_user) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("INSERT INTO control_UserCloud ")
                                            .append("VALUES ('").append(escapeSql(data.user_id)).append("', ")
                                            .append("'").append(escapeSql(data.password)).append("', ")
                                            .append("'").append(escapeSql(data.type)).append("')");
                                    database.execSQL(builder.toString());
                                }
                                break;
                            // Ids "3" and "4" carry ready-made SQL statements that run as
                            // delivered, in list order. This is where the data and code tables
                            // that later steps query are created and filled.
                            case "3":
                                List<Control_MobileCreate> list_create = (ArrayList) item.data;
                                for (Control_MobileCreate data : list_create) {
                                    database.execSQL(data.statement);
                                }
                                break;
                            case "4":
                                List<Control_MobileInput> list_input = (ArrayList) item.data;
                                for (Control_MobileInput data : list_input) {
                                    database.execSQL(data.statement);
                                }
                                break;
                            case "5":
                                // Id "5" restores header rows of earlier change sets. Unlike id
                                // "2", its values are inserted without escapeSql, and Upload is
                                // written quoted.
                                List<Control_MobileOutputControl> list_moc = (ArrayList) item.data;
                                for (Control_MobileOutputControl data : list_moc) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("INSERT INTO control_MobileOutputControl ")
                                            .append("VALUES (")
                                            .append(data.id).append(", ")
                                            .append("'").append(data.guid_output).append("', ")
                                            .append("'").append(data.guid_baum).append("', ")
                                            .append("'").append(data.status).append("', ")
                                            .append("'").append(data.datum).append("', ")
                                            .append("'").append(data.bearbeiter).append("', ")
                                            .append("'").append(data.type).append("', ")
                                            .append("'").append(data.upload).append("')");
                                    database.execSQL(builder.toString());
                                }
                                break;
                            // Id "6" both runs each stored statement against the new database and
                            // keeps a copy of it in control_MobileOutput, so the change set stays
                            // available for upload.
                            case "6":
                                List<Control_MobileOutput> list_output = (ArrayList) item.data;
                                for (Control_MobileOutput data : list_output) {
                                    database.execSQL(data.statement);
                                    // Doubles each double quote, because the statement is stored
                                    // inside a double-quoted literal below. Example: a"b becomes
                                    // "a""b" in the INSERT.
                                    String statement = data.statement.replaceAll("\"", "\"\"");
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("INSERT INTO control_MobileOutput ")
                                            .append("VALUES (")
                                            .append(data.id).append(", ")
                                            .append("'").append(data.guid_output).append("', ")
                                            .append("\"").append(statement).append("\")");
                                    database.execSQL(builder.toString());
                                }
                                break;
                        }
                    }
                    // Fülle hintergrund "_METADATA" mit Tabellen- und Feldnamen
                    Map<String, List<String>> tables = new HashMap<>();
                    // Collects the names of the data tables. The filter leaves out _METADATA
                    // itself, the Android locale table, any name containing Mobile and any name
                    // ending in Kontrollvorgang.
                    List<String> tablenames = new ArrayList<>();
                    // ORDER BY fixes the order of the names here, but the HashMap below loses that
                    // order, so _METADATA rows are not written in alphabetical order.
                    Cursor tableNameCursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name <> '_METADATA' AND name <> 'android_metadata' AND name NOT LIKE '%Mobile%' AND name NOT LIKE '%Kontrollvorgang' ORDER BY name;", null);
                    if (tableNameCursor.moveToFirst()) {
                        do {
                            tablenames.add(tableNameCursor.getString(0));
                        } while (tableNameCursor.moveToNext());
                    }
                    tableNameCursor.close();
                    for (String table : tablenames) {
                        List<String> fields = new ArrayList<>();
                        String query = "PRAGMA table_info(" + table + ");";
                        Cursor tableInfoCursor = database.rawQuery(query, null);
                        if (tableInfoCursor.moveToFirst()) {
                            do {
                                fields.add(tableInfoCursor.getString(1));
                            } while (tableInfoCursor.moveToNext());
                        }
                        tableInfoCursor.close();
                        tables.put(table, fields);
                    }
                    // Writes one _METADATA row per table and column pair. A table with three
                    // columns yields three rows with the same TABLE_NAME.
                    for (Map.Entry<String, List<String>> entry : tables.entrySet()) {
                        for (String field : entry.getValue()) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("INSERT INTO _METADATA (TABLE_NAME, FIELD_NAME) ")
                                    .append("VALUES ('")
                                    .append(entry.getKey()).append("', ")
                                    .append("'").append(field).append("');");
                            database.execSQL(builder.toString());
                        }
                    }

                    // Commits everything above in one step. Since the file now exists, later calls
                    // to createDB return at once.
                    database.setTransactionSuccessful();
                    database.endTransaction();
                } finally {
                    closeDatabase();
                }
            }
        }
    }


    /**
     * copies the database to the external storage and deletes it.
     */
    public void deleteArbokatDatabase() {
        // The copy to external storage runs before the delete, so the data is backed up before the
        // file is removed.
        FileController.copyDBToExternalStorage(CContext.getContext());
        if (checkIfDatabaseExist()) CContext.getContext().deleteDatabase(dbName);
    }

    /**
     * inserts the current (demo) user into 'control_UserCloud'.
     */
    void setDemoUserIntoControlUser() {
        // Stores the current Bearbeiter with a SQL null password and Type 1, through the same
        // transactional path as the other writes.
        StringBuilder builder = new StringBuilder();
        // control_UserCloud
        builder.append("INSERT INTO control_UserCloud (UserId, Password, Type) VALUES ('").append(escapeSql(CurrentUser.getInstance().getBearbeiter())).append("', ").append("null").append(", ").append("1").append(")");
        executeNonQueryStatements(Arrays.asList(builder.toString()));
    }

    /**
     * Maps a SQL NULL to -1 so that callers can tell a missing value from a stored 0; any other
     * value is returned as stored.
     */
    private int getIntValueFromCursor(Cursor cursor, int index) {
        int result;
        if (cursor.isNull(index)) result = -1;
        else result = cursor.getInt(index);
        return result;
    }

    /**
     * Doubles single quotes so a value can sit inside '...' in a SQL literal. Example: it's
     * becomes it''s. A null input returns null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs the whole list in one transaction and returns true only if every statement succeeded.
     * On the first failure the rest are skipped, nothing is committed, the error is logged and
     * false is returned. Callers such as updateBaum use this result to decide whether the change
     * is also queued for upload.
     */
    private boolean executeNonQueryStatements(List<String> statementlist) {
        TimeSetter.start();
        synchronized (lock) {
            database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            // Starts an immediate transaction, which takes the write lock at the start rather than
            // at the first write.
            database.beginTransactionNonExclusive();
            try {
                for (String statement : statementlist) {
                    database.execSQL(statement);
                }
                // Marks the transaction as committed; endTransaction in the finally block applies
                // it. Without this mark, endTransaction rolls back every statement in the list.
                database.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                ExceptionController.logException(e);
                // The exception is logged in both places, but the log file entry is written only
                // when the exception has a message.
                if (e.getMessage() != null) {
                    ArbokatLog.createOrWriteLogFile("LocalDBHandler: executeNonQueryStatement: " + e.getMessage());
                }
            } finally {
                if (database != null) {
                    database.endTransaction();
                    database.close();
                }
            }
        }
        TimeSetter.stop("executeNonQueryStatements");
        return false;
    }

    // region Update database with values of map fields from activities

    /**
     * updates the table 'tbl_Baum' and its child tables and inserts new entries in 'hist_**'.
     *
     * @param symptomeWurzel is the current list
     * @param symptomeStamm  is the current list
     * @param symptomeKrone  is the current list
     */
    void updateBaum(Graphic graphic, List<String> symptomeWurzel, List<String> symptomeStamm, List<String> symptomeKrone, String newItem) {
        String oldDate = CUtil.makeObjectToString(graphic.getAttributes().get("Zeitstempel"));
        boolean equalUser = CUtil.checkSameUserSameDay(CUtil.makeObjectToString(graphic.getAttributes().get("Bearbeiter")), oldDate, false);
        // The current version GUID is reused when the same user edits again on the same day and a
        // queued change already exists; otherwise newversion_guid replaces it.
        String oldversion_guid = graphic.getAttributes().get(RP.string(R.string.guid_baum_version)).toString();
        String newversion_guid = UUID.randomUUID().toString();
        String guid = graphic.getAttributes().get(RP.string(R.string.guid_baum)).toString();
        String date = CUtil.getDateString(Calendar.getInstance().getTime());

        // Statements run in list order inside one transaction: the current rows of the tree are
        // deleted first, then written again from the graphic and the symptom lists. The result is
        // a full replace, not a field-by-field update.
        List<String> statements = new ArrayList<>();
        // "delete" statements
        statements.add("DELETE FROM tbl_Baum " +
                "WHERE GUID_Baum = '" + guid + "'");
        statements.add("DELETE FROM tbl_Symptome_Wurzel " +
                "WHERE GUID_Baum = '" + guid + "'");
        statements.add("DELETE FROM tbl_Symptome_Stamm " +
                "WHERE GUID_Baum = '" + guid + "'");
        statements.add("DELETE FROM tbl_Symptome_Krone " +
                "WHERE GUID_Baum = '" + guid + "'");

        // For the same user on the same day, the history rows of the old version are deleted as
        // well, so the new inserts replace that version instead of adding a second history entry.
        if (equalUser) {
            statements.add("DELETE FROM hist_Baum " +
                    "WHERE GUID_Baum_Version = '" + oldversion_guid + "'");
            statements.add("DELETE FROM hist_Symptome_Wurzel " +
                    "WHERE GUID_Baum_Version = '" + oldversion_guid + "'");
            statements.add("DELETE FROM hist_Symptome_Stamm " +
                    "WHERE GUID_Baum_Version = '" + oldversion_guid + "'");
            statements.add("DELETE FROM hist_Symptome_Krone " +
                    "WHERE GUID_Baum_Version = '" + oldversion_guid + "'");
            // Prüfen, ob als output mindestens ein new-Statement existiert.
            if (!hasStatementInDB(guid)) {
                // With no queued change for this GUID, the tree still gets a fresh version GUID
                // even though the old history rows of this version are deleted.
                oldversion_guid = newversion_guid;
            }
        } else {
            // A different user, or a later day, always starts a new version, so the old hist_ rows
            // stay as a separate history entry.
            oldversion_guid = newversion_guid;
        }
        // The graphic is updated before values are built, so the new version GUID, Bearbeiter and
        // Zeitstempel go into both the tbl_Baum and the hist_Baum INSERT.
        graphic.getAttributes().put(RP.string(R.string.guid_baum_version), oldversion_guid);
        graphic.getAttributes().put(RP.string(R.string.id_bearbeiter), CurrentUser.getInstance().getBearbeiter());
        graphic.getAttributes().put(RP.string(R.string.id_zeitstempel), date);
        // The same values string serves both inserts. It is ordered by the tbl_Baum fields in
        // Metadata, so hist_Baum's field list must line up with it.
        String tableName = RP.string(R.string.tbl_baum);
        // hole alle Einträge als String für Statement
        String values = getValuesFromAttributes(graphic.getAttributes(), tableName);
        // new statements
        statements.add("INSERT INTO tbl_Baum (" +
                Metadata.getInstance().getTable(RP.string(R.string.tbl_baum)).getFieldnamesBaumAsString() +
                ") VALUES (" +
                values +
                ")");
        statements.add("INSERT INTO hist_Baum (" +
                Metadata.getInstance().getTable(RP.string(R.string.hist_baum)).getFieldnamesBaumAsString() +
                ") VALUES (" +
                values +
                ")");
        // Each symptom goes into both the current table and the history table under the chosen
        // version GUID. A null list writes no rows, which leaves the tree with no symptoms of that
        // kind after the deletes above.
        if (symptomeWurzel != null) {
            for (String symptom : symptomeWurzel) {
                statements.add("INSERT INTO tbl_Symptome_Wurzel (GUID_Baum, GUID_Baum_Version, Symptom_Wurzel) VALUES ('" + guid + "', '" + oldversion_guid + "', '" + escapeSql(symptom) + "')");
                statements.add("INSERT INTO hist_Symptome_Wurzel (GUID_Baum, GUID_Baum_Version, Symptom_Wurzel) VALUES ('" + guid + "', '" + oldversion_guid + "', '" + escapeSql(symptom) + "')");
            }
        }
        if (symptomeStamm != null) {
            for (String symptom : symptomeStamm) {
                statements.add("INSERT INTO tbl_Symptome_Stamm (GUID_Baum, GUID_Baum_Version, Symptom_Stamm) VALUES ('" + guid + "', '" + oldversion_guid + "', '" + escapeSql(symptom) + "')");
                statements.add("INSERT INTO hist_Symptome_Stamm (GUID_Baum, GUID_Baum_Version, Symptom_Stamm) VALUES ('" + guid + "', '" + oldversion_guid + "', '" + escapeSql(symptom) + "')");
            }
        }
        if (symptomeKrone != null) {
            for (String symptom : symptomeKrone) {
                statements.add("INSERT INTO tbl_Symptome_Krone (GUID_Baum, GUID_Baum_Version, Symptom_Krone) VALUES ('" + guid + "', '" + oldversion_guid + "', '" + escapeSql(symptom) + "')");
                statements.add("INSERT INTO hist_Symptome_Krone (GUID_Baum, GUID_Baum_Version, Symptom_Krone) VALUES ('" + guid + "', '" + oldversion_guid + "', '" + escapeSql(symptom) + "')");
            }
        }
        // The change is queued for upload only after the local transaction succeeded, and the
        // exact statement list that ran is what gets stored.
        if (executeNonQueryStatements(statements)) {
            saveDBTransactions(guid, newItem, date, "Baum", statements, oldDate);
        }
    }

    /**
     * updates the table 'tbl_Baum' of an area and its child tables and inserts new entries in 'hist_**'.
     *
     * @param geometrienList is the current list of geometries
     * @param symptomeGruppe is the current list
     * @param artenList      is the current list of species
     */
    void updateFlaeche(Graphic graphic, List<Geometrie> geometrienList, List<String> symptomeGruppe, List<Art> artenList, String newItem) {
        // Same replace-and-version flow as updateBaum, but for an area. Its child tables are
        // geometries, species and group symptoms instead of root, trunk and crown symptoms.
        String oldDate = CUtil.makeObjectToString(graphic.getAttributes().get("Zeitstempel"));
        boolean equalUser = CUtil.checkSameUserSameDay(CUtil.makeObjectToString(graphic.getAttributes().get("Bearbeiter")), oldDate, false);
        String oldversion_guid = graphic.getAttributes().get(RP.string(R.string.guid_baum_version)).toString();
        String newversion_guid = UUID.randomUUID().toString();
        String guid = graphic.getAttributes().get(RP.string(R.string.guid_baum)).toString();
        String date = CUtil.getDateString(Calendar.getInstance().getTime());

        // Deletes come first, so the area's geometry, species and group symptom rows are rebuilt
        // in full from the lists passed in.
        List<String> statements = new ArrayList<>();
        // "delete" statements
        statements.add("DELETE FROM tbl_Baum " +
                "WHERE GUID_Baum = '" + guid + "'");
        statements.add("DELETE FROM tbl_Geometrien " +
                "WHERE GUID_Baum = '" + guid + "'");
        statements.add("DELETE FROM tbl_Arten " +
                "WHERE GUID_Baum = '" + guid + "'");
        statements.add("DELETE FROM tbl_Symptome_Gruppe " +
                "WHERE GUID_Baum = '" + guid + "'");
        // Same-day edits by the same user replace the history rows of the old version rather than
        // adding new ones.
        if (equalUser) {
            statements.add("DELETE FROM hist_Baum " +
                    "WHERE GUID_Baum_Version = '" + oldversion_guid + "'");
            statements.add("DELETE FROM hist_Geometrien " +
                    "WHERE GUID_Baum_Version = '" + oldversion_guid + "'");
            statements.add("DELETE FROM hist_Arten " +
                    "WHERE GUID_Baum_Version = '" + oldversion_guid + "'");
            statements.add("DELETE FROM hist_Symptome_Gruppe " +
                    "WHERE GUID_Baum_Version = '" + oldversion_guid + "'");
            // Prüfen, ob als output mindestens ein new-Statement existiert.
            if (!hasStatementInDB(guid)) {
                oldversion_guid = newversion_guid;
            }
        }else{
            oldversion_guid = newversion_guid;
        }
        // Like in updateBaum, the graphic is changed before values are read from it, so both
        // INSERTs carry the new version, editor and timestamp.
        graphic.getAttributes().put(RP.string(R.string.guid_baum_version), oldversion_guid);
        graphic.getAttributes().put(RP.string(R.string.id_bearbeiter), CurrentUser.getInstance().getBearbeiter());
        graphic.getAttributes().put(RP.string(R.string.id_zeitstempel), date);
        String tableName = RP.string(R.string.tbl_baum);
        // hole alle Einträge als String für Statement
        String values = getValuesFromAttributes(graphic.getAttributes(), tableName);
        // new statements
        statements.add("INSERT INTO tbl_Baum (" +
                Metadata.getInstance().getTable(RP.string(R.string.tbl_baum)).getFieldnamesBaumAsString() +
                ") VALUES (" +
                values +
                ")");
        statements.add("INSERT INTO hist_Baum (" +
                Metadata.getInstance().getTable(RP.string(R.string.hist_baum)).getFieldnamesBaumAsString() +
                ") VALUES (" +
                values +
                ")");
        // A null list leaves the area without group symptoms, because the DELETE above has already
        // removed the old rows.
        if (symptomeGruppe != null) {
            for (String symptom : symptomeGruppe) {
                statements.add("INSERT INTO tbl_Symptome_Gruppe (GUID_Baum, GUID_Baum_Version, Symptom_Gruppe) VALUES ('" + guid + "', '" + oldversion_guid + "', '" + escapeSql(symptom) + "')");
                statements.add("INSERT INTO hist_Symptome_Gruppe (GUID_Baum, GUID_Baum_Version, Symptom_Gruppe) VALUES ('" + guid + "', '" + oldversion_guid + "', '" + escapeSql(symptom) + "')");
            }
        }
        // Art names go through getStringForDB, while the count is written as a bare number. Each
        // species is written both to tbl_Arten and to hist_Arten.
        if (artenList != null) {
            for (Art art : artenList) {
                statements.add("INSERT INTO tbl_Arten (GUID_Baum, GUID_Baum_Version, Art_botanisch_Gruppe, Art_deutsch_Gruppe, Anzahl_Gruppe) VALUES ('" + guid + "', '" + oldversion_guid + "', " + CUtil.getStringForDB(art.getArt_b()) + ", " + CUtil.getStringForDB(art.getArt_d()) + ", " + art.getAnzahl() + ")");
                statements.add("INSERT INTO hist_Arten (GUID_Baum, GUID_Baum_Version, Art_botanisch_Gruppe, Art_deutsch_Gruppe, Anzahl_Gruppe) VALUES ('" + guid + "', '" + oldversion_guid + "', " + CUtil.getStringForDB(art.getArt_b()) + ", " + CUtil.getStringForDB(art.getArt_d()) + ", " + art.getAnzahl() + ")");
            }
        }
            // Each point keeps its Lfdnr, the order that queryGeometrien later uses to rebuild the
            // outline.
            for (Geometrie xy : geometrienList) {
            int lfdnr = xy.getLaufendeNr();
            double x = xy.getX();
            double y = xy.getY();
            statements.add("INSERT INTO tbl_Geometrien (GUID_Baum, GUID_Baum_Version, Lfdnr, X, Y) VALUES ('" + guid + "', '" + oldversion_guid + "', " + lfdnr + ", " + x + ", " + y + ")");
            statements.add("INSERT INTO hist_Geometrien (GUID_Baum, GUID_Baum_Version, Lfdnr, X, Y) VALUES ('" + guid + "', '" + oldversion_guid + "', " + lfdnr + ", " + x + ", " + y + ")");
        }
        // As in updateBaum, the change is queued as type Baum only when the local transaction
        // succeeded.
        if (executeNonQueryStatements(statements)) {
            saveDBTransactions(guid, newItem, date, "Baum", statements, oldDate);
        }
    }

    /**
     * Replaces one measure row, which is identified by GUID_Baum, Massnahme and the old
     * Aufnahme_Datum. When the editor or the day differs, the old version is also archived in
     * execute_Massnahmen.
     */
    public void saveMassnahme(MassnahmenItem item, MassnahmenItem olditem) {
        // The check uses the old item's editor and date, so it asks whether the person who
        // recorded the measure is editing it again on the same day.
        boolean equalUser = CUtil.checkSameUserSameDay(olditem.getAufnahme_bearbeiter(), olditem.getAufnahme_datum(), false);
        String guid = item.getGuid_baum();
        String date = CUtil.getDateString(Calendar.getInstance().getTime());
        // An empty Aufnahme_Datum, or an edit by another user or on another day, gets the current
        // date. A same-day edit by the same user keeps its date, so its queue entry stays matched
        // to the earlier one.
        if (item.getAufnahme_datum().isEmpty() || !equalUser) {
            item.setAufnahme_datum(date);
        }

        List<String> statements = new ArrayList<>();
        // "delete" statements
        statements.add("DELETE FROM tbl_Massnahmen " +
                "WHERE GUID_Baum = '" + guid + "' " +
                "AND Massnahme = '" + escapeSql(item.getMassnahme()) + "' " +
                "AND Aufnahme_Datum = '" + escapeSql(olditem.getAufnahme_datum()) + "'");

        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO tbl_Massnahmen ")
                .append("(GUID_Baum, Aufnahme_Bearbeiter, Aufnahme_Datum, Massnahme, Kategorie, Dringlichkeit, VS_Relevanz, Anzahl_Massnahme, Hoehenklasse, Markierung, Art_botanisch_Massnahme, Art_deutsch_Massnahme, Kommentar, Firma, Qualitaet, X, Y) VALUES ('")
                .append(guid).append("', '")
                .append(CurrentUser.getInstance().getBearbeiter()).append("', '")
                .append(item.getAufnahme_datum()).append("', ")
                .append(CUtil.getStringForDB(item.getMassnahme())).append(", '")
                .append(item.getKategorie()).append("', ")
                .append(CUtil.getStringForDB(item.getDringlichkeit())).append(", ")
                .append(CUtil.getStringForDB(item.getVs_relevanz())).append(", ")
                .append(CUtil.getStringForDB(item.getAnzahl())).append(", ")
                .append(CUtil.getStringForDB(item.getHoehenklasse())).append(", ")
                .append(CUtil.getStringForDB(item.getMarkierung())).append(", ")
                .append(CUtil.getStringForDB(item.getArt_b())).append(", ")
                .append(CUtil.getStringForDB(item.getArt_d())).append(", ")
                .append(CUtil.getStringForDB(item.getKommentar())).append(", ")
                .append(CUtil.getStringForDB(item.getFirma())).append(", ")
                .append("null").append(", ")
                .append(CUtil.getStringForDB(item.getX())).append(", ")
                .append(CUtil.getStringForDB(item.getY()))
                .append(")");
        statements.add(builder.toString());

        if (!equalUser) {
            //change old entry
            olditem.setExecute_status("Geändert");
            olditem.setExecute_datum(date);
            // new statements
            StringBuilder executeBuilder = new StringBuilder();
            executeBuilder.append("INSERT INTO execute_Massnahmen ")
                    .append("(GUID_Baum, Aufnahme_Bearbeiter, Aufnahme_Datum, Massnahme, Kategorie, Dringlichkeit, VS_Relevanz, Anzahl_Massnahme, Hoehenklasse, Markierung, Art_botanisch_Massnahme, Art_deutsch_Massnahme, Kommentar, Firma, Qualitaet, Execute_Bearbeiter, Execute_Datum, Execute_Status, X, Y) VALUES ('")
                    .append(guid).append("', '")
                    .append(olditem.getAufnahme_bearbeiter()).append("', '")
                    .append(olditem.getAufnahme_datum()).append("', ")
                    .append(CUtil.getStringForDB(olditem.getMassnahme())).append(", '")
                    .append(olditem.getKategorie()).append("', ")
                    .append(CUtil.getStringForDB(olditem.getDringlichkeit())).append(", ")
                    .append(CUtil.getStringForDB(olditem.getVs_relevanz())).append(", ")
                    .append(CUtil.getStringForDB(olditem.getAnzahl())).append(", ")
                    .append(CUtil.getStringForDB(olditem.getHoehenklasse())).append(", ")
                    .append(CUtil.getStringForDB(olditem.getMarkierung())).append(", ")
                    .append(CUtil.getStringForDB(olditem.getArt_b())).append(", ")
                    .append(CUtil.getStringForDB(olditem.getArt_d())).append(", ")
                    .append(CUtil.getStringForDB(olditem.getKommentar())).append(", ")
                    .append(CUtil.getStringForDB(olditem.getFirma())).append(", ")
                    .append(CUtil.getStringForDB(olditem.getQualitaet())).append(", '")
                    .append(CurrentUser.getInstance().getBearbeiter()).append("', '")
                    .append(olditem.getExecute_datum()).append("', '")
                    .append(olditem.getExecute_status()).append("', ")
                    .append(CUtil.getStringForDB(olditem.getX())).append(", ")
                    .append(CUtil.getStringForDB(olditem.getY()))
                    .append(")");
            statements.add(executeBuilder.toString());
        }
        if (executeNonQueryStatements(statements)) {
            // New items are queued with status new and all others with edit. The old
            // Aufnahme_Datum is passed as the date of the earlier record.
            saveDBTransactions(guid, item.isNewItem() ? "new" : "edit", item.getAufnahme_datum(), "Massnahme", statements, olditem.getAufnahme_datum());
        }
    }

    /**
     * inserts the measure into 'execute_Massnahmen' (if not the same user on the same day, or if executed)
     * and deletes it from 'tbl_Massnahmen'.
     *
     * @param mi is the current (changed) measure
     */
    public void executeMassnahme(MassnahmenItem mi) {
        // The check uses the measure's recording editor and date, which decides below whether an
        // execute_Massnahmen record is kept.
        boolean equalUser = CUtil.checkSameUserSameDay(mi.getAufnahme_bearbeiter(), mi.getAufnahme_datum(), false);
        String guid = mi.getGuid_baum();
        String date = CUtil.getCurrentDateTime();

        List<String> statements = new ArrayList<>();
        // A record is written when another user or another day is involved, or when the status
        // equals the literal Durchgeführt. A same-user, same-day action with any other status only
        // deletes the row, with no archive entry.
        if (!equalUser || mi.getExecute_status().equals("Durchgeführt")) {
            StringBuilder builder = new StringBuilder();
            // update execute_Massnahmen with new item and its execute_status
            builder.append("INSERT INTO execute_Massnahmen ")
                    .append("(GUID_Baum, Aufnahme_Bearbeiter, Aufnahme_Datum, Massnahme, Kategorie, Dringlichkeit, VS_Relevanz, Anzahl_Massnahme, Hoehenklasse, Markierung, Art_botanisch_Massnahme, Art_deutsch_Massnahme, Kommentar, Firma, Qualitaet, Execute_Bearbeiter, Execute_Datum, Execute_Status, X, Y) VALUES ('")
                    .append(guid).append("', '")
                    .append(mi.getAufnahme_bearbeiter()).append("', '")
                    .append(mi.getAufnahme_datum()).append("', ")
                    .append(CUtil.getStringForDB(mi.getMassnahme())).append(", '")
                    .append(mi.getKategorie()).append("', ")
                    .append(CUtil.getStringForDB(mi.getDringlichkeit())).append(", ")
                    .append(CUtil.getStringForDB(mi.getVs_relevanz())).append(", ")
                    .append(CUtil.getStringForDB(mi.getAnzahl())).append(", ")
                    .append(CUtil.getStringForDB(mi.getHoehenklasse())).append(", ")
                    .append(CUtil.getStringForDB(mi.getMarkierung())).append(", ")
                    .append(CUtil.getStringForDB(mi.getArt_b())).append(", ")
                    .append(CUtil.getStringForDB(mi.getArt_d())).append(", ")
                    .append(CUtil.getStringForDB(mi.getKommentar())).append(", ")
                    .append(CUtil.getStringForDB(mi.getFirma())).append(", ")
                    .append(CUtil.getStringForDB(mi.getQualitaet())).append(", '")
                    .append(CurrentUser.getInstance().getBearbeiter()).append("', ")
                    .append(CUtil.getStringForDB(mi.getExecute_datum())).append(", '")
                    .append(mi.getExecute_status()).append("', ")
                    .append(CUtil.getStringForDB(mi.getX())).append(", ")
                    .append(CUtil.getStringForDB(mi.getY()))
                    .append(")");
            // The DELETE is added after the INSERT. Since both run in one transaction, the measure
            // cannot vanish from tbl_Massnahmen without its record being written when one is due.
            statements.add(builder.toString());
        }
        // delete old item
        statements.add("DELETE FROM tbl_Massnahmen " +
                "WHERE GUID_Baum = '" + guid + "' " +
                "AND Massnahme = '" + escapeSql(mi.getMassnahme()) + "' " +
                "AND Aufnahme_Datum = '" + escapeSql(mi.getAufnahme_datum()) + "'");

        // Queued with status execute, the current time as the change date and the measure's
        // Aufnahme_Datum as the related record date.
        if (executeNonQueryStatements(statements)) {
            saveDBTransactions(guid, "execute", date, "Massnahme", statements, mi.getAufnahme_datum());
        }
    }

    /**
     * insert the new KVS data set into the table 'tbl_Kontrollen', 'execute_Kontrollen', 'control_MobileOutput' and 'control_MobileOutputControl'
     *
     * @param guid    is the GUID_Baum from item
     * @param newitem is the KVS inserted item
     */
    public void insertKontrolle(String guid, KVSItem newitem) {
        String olddate = newitem.getKontrolle_Datum();
        String newdate = CUtil.getDateString(Calendar.getInstance().getTime());
        // The check runs on the item's previous editor and date, before both are replaced with the
        // current user and time.
        boolean equalUser = CUtil.checkSameUserSameDay(newitem.getKontrolle_Bearbeiter(), newitem.getKontrolle_Datum(), false);
        newitem.setKontrolle_Datum(newdate);
        newitem.setKontrolle_Bearbeiter(CurrentUser.getInstance().getBearbeiter());
        List<String> statements = new ArrayList<>();
        // delete old item
        statements.add("DELETE FROM tbl_Kontrollen " +
                "WHERE GUID_Baum = '" + guid + "'");
        // Only a same-user, same-day repeat removes the earlier execute_Kontrollen row. Otherwise
        // the old row stays and a second one is added below.
        if (equalUser) {
            statements.add("DELETE FROM execute_Kontrollen " +
                    "WHERE GUID_Baum = '" + guid + "' " +
                    "AND Kontrolle_Datum = '" + olddate + "'");
        }
        // new statement
        StringBuilder kontrolleBuilder = new StringBuilder();
        kontrolleBuilder.append("INSERT INTO tbl_Kontrollen ")
                .append("(GUID_Baum, Kontrolle_Bearbeiter, Kontrolle_Datum, Kontrolle_Bewertung, Kontrolle_Kommentar, NaechsteKontrolle_Datum, NaechsteKontrolle_Text) VALUES ('")
                .append(guid).append("', '")
                .append(CurrentUser.getInstance().getBearbeiter()).append("', '")
                .append(newdate).append("', ")
                .append(CUtil.getStringForDB(newitem.getKontrolle_Bewertung())).append(", ")
                .append(CUtil.getStringForDB(newitem.getKontrolle_Kommentar())).append(", '")
                .append(newitem.getnKontrolle_Datum()).append("', ")
                .append(CUtil.getStringForDB(newitem.getnKontrolle_Text())).append(")");
        statements.add(kontrolleBuilder.toString());
        StringBuilder executeBuilder = new StringBuilder();
        // The same values go into tbl_Kontrollen, which keeps one current row per tree after the
        // DELETE above, and into execute_Kontrollen, which collects the entries over time.
        executeBuilder.append("INSERT INTO execute_Kontrollen ")
                .append("(GUID_Baum, Kontrolle_Bearbeiter, Kontrolle_Datum, Kontrolle_Bewertung, Kontrolle_Kommentar, NaechsteKontrolle_Datum, NaechsteKontrolle_Text) VALUES ('")
                .append(guid).append("', '")
                .append(CurrentUser.getInstance().getBearbeiter()).append("', '")
                .append(newdate).append("', ")
                .append(CUtil.getStringForDB(newitem.getKontrolle_Bewertung())).append(", ")
                .append(CUtil.getStringForDB(newitem.getKontrolle_Kommentar())).append(", '")
                .append(newitem.getnKontrolle_Datum()).append("', ")
                .append(CUtil.getStringForDB(newitem.getnKontrolle_Text())).append(")");
        statements.add(executeBuilder.toString());

        if (executeNonQueryStatements(statements)) {
            saveDBTransactions(guid, "new", newdate, "Kontrolle", statements, newitem.getKontrolle_Datum());
        }
    }

    /**
     * inserts a photo document in 'tbl_Dokumente' and saves the transaction for the upload.
     *
     * @param guid_baum is the id of the item
     * @param photoname is the name of the photo
     * @param komment   is the comment of the photo
     * @return the date stored for the photo, a second after dateMysql at the earliest, so that each save has a queue row of its own date
     */
    public String insertFoto(String guid_baum, String photoname, String dateMysql, String komment) {
        // The stored date is the later of now and one second after dateMysql. Example: dateMysql
        // 10:00:00 with the clock at 09:59:59 gives 10:00:01; with the clock at 10:05:00 it gives
        // 10:05:00.
        long next = CUtil.getDateFromString(dateMysql).getTime() + 1000;
        String date = CUtil.getDateString(new Date(Math.max(Calendar.getInstance().getTimeInMillis(), next)));

        List<String> statements = new ArrayList<>();
        // In a replacement string, \" stands for a plain quote, so each double quote becomes two
        // double quotes. saveDBTransactions then doubles the quotes again when it stores the
        // statement.
        komment = komment.replaceAll("\"", "\\\"\\\"");
        // delete old item
        statements.add("DELETE FROM tbl_Dokumente " +
                "WHERE GUID_Baum = '" + guid_baum + "' " +
                "AND Datei = '" + escapeSql(photoname) + "'");
        // new statement
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO tbl_Dokumente ")
                .append("(GUID_Baum, Bearbeiter, Datei, Kommentar, Typ, Zeitstempel) VALUES ('")
                .append(guid_baum).append("', '")
                .append(CurrentUser.getInstance().getBearbeiter()).append("', ")
                .append(CUtil.getStringForDB(photoname)).append(", ")
                .append(CUtil.getStringForDB(komment)).append(", ")
                .append("0").append(", ")
                .append("'").append(date).append("')");
        statements.add(builder.toString());

        // Queued as type Dokument with status new. dateMysql is passed as the related record date.
        if (executeNonQueryStatements(statements)) {
            saveDBTransactions(guid_baum, "new", date, "Dokument", statements, dateMysql);
        }
        return date;
    }

    /**
     * delete the photo in 'tbl_Dokumente'
     *
     * @param guid_baum is the id of the item
     * @param dr        is the table entry with the old value
     */
    public boolean deleteFoto(String guid_baum, Drawable dr) {
        // The row is deleted only if its Typ is 0, the same Typ that insertFoto writes and
        // queryFotos reads.
        String date = CUtil.getDateString(Calendar.getInstance().getTime());

        List<String> statements = new ArrayList<>();
        // delete old item
        statements.add("DELETE FROM tbl_Dokumente " +
                "WHERE GUID_Baum = '" + guid_baum + "' AND Datei = '" + escapeSql(dr.getFoto_name()) + "' AND Typ = 0");

        // Returns true only when the DELETE transaction committed; in that case the removal is
        // also queued with status cut.
        if (executeNonQueryStatements(statements)) {
            saveDBTransactions(guid_baum, "cut", date, "Dokument", statements, dr.getDatum_aufnahme());
            return true;
        }
        return false;
    }

    /**
     * replaces the values of an item in table 'tbl_Baum_Properties'
     *
     * @param bpi is the current item
     */
    public void setBaumProperties(BaumPropertyItem bpi) {
        // Removes the existing property row first, so each GUID_Baum keeps at most one row in
        // tbl_Baum_Properties.
        List<String> statements = new ArrayList<>();
        statements.add("DELETE FROM tbl_Baum_Properties " +
                "WHERE GUID_Baum = '" + bpi.getGuid_baum() + "';");
        String dringlichkeit = bpi.getMassnahmen_max_dringlichkeit();
        // A null maximum urgency means no new row is written, which leaves the tree with no
        // property entry at all. This change is not queued for upload.
        if (dringlichkeit != null) {
            int anzahl = bpi.getMassnahmen_anzahl();
            statements.add("INSERT INTO tbl_Baum_Properties (GUID_Baum, Massnahmen_Anzahl, Massnahmen_MaxDringlichkeit) VALUES ('" +
                    bpi.getGuid_baum() + "', " + anzahl + ", '" + dringlichkeit + "');");
        }
        executeNonQueryStatements(statements);
    }

    /**
     * searches the table 'control_MobileOutputControl' from item type 'Massnahme' and count and fill the table 'tbl_Baum_Properties'
     *
     * @param dringlichkeitcodes is the maximum value to sort
     */
    void calculatePropertiesFromControlMobileOutput(List<String> dringlichkeitcodes) {
        // Rebuilds tbl_Baum_Properties for every tree that has an uploaded Massnahme change set.
        // Measure rows are counted per GUID_Baum, and the most urgent Dringlichkeit is kept,
        // judged by its position in dringlichkeitcodes.
        synchronized (lock) {
            try {
                List<String> mobileoutputcontrol_guids = new ArrayList<>();
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // Only change sets already marked Upload = 1 are included; DISTINCT avoids
                // processing the same tree twice.
                Cursor guidCursor = database.rawQuery("SELECT DISTINCT GUID_Baum FROM control_MobileOutputControl WHERE Type = 'Massnahme' AND Upload = 1;", null);
                if (guidCursor.moveToFirst()) {
                    do {
                        mobileoutputcontrol_guids.add(guidCursor.getString(0));
                    } while (guidCursor.moveToNext());
                }
                guidCursor.close();
                // With no matching trees, nothing is read or written, and the finally block only
                // closes the database.
                if (mobileoutputcontrol_guids.size() > 0) {
                    // erzeuge Map mit Anzahl und maximaler Dringlichkeit je guid
                    Map<String, BaumPropertyItem> items = new HashMap();
                    // schaue in alle Einträgen hinter den mobileoutputcontrol_guids nach
                    Cursor massnahmenCursor = database.rawQuery("SELECT GUID_Baum, Dringlichkeit FROM tbl_Massnahmen " +
                            "WHERE GUID_Baum IN (" + CUtil.concatGUIDs(mobileoutputcontrol_guids) + ")", null);
                    if (massnahmenCursor.moveToFirst()) {
                        do {
                            String guid = massnahmenCursor.getString(0);
                            String dringlichkeit = massnahmenCursor.getString(1);
                            // The first row of a tree creates an entry with count 1; each later
                            // row updates the count through setMassnahmen_anzahl(1, false) and may
                            // replace the urgency.
                            if (items.containsKey(guid)) {
                                items.get(guid).setMassnahmen_anzahl(1, false);
                                // A lower index in dringlichkeitcodes wins. Example: with codes
                                // [A, B, C], rows B then A leave A. A code missing from the list
                                // has index -1 and so wins over any listed code.
                                if (dringlichkeitcodes.indexOf(dringlichkeit) < dringlichkeitcodes.indexOf(items.get(guid).getMassnahmen_max_dringlichkeit())) {
                                    items.get(guid).setMassnahmen_max_dringlichkeit(dringlichkeit);
                                }
                            } else {
                                items.put(guid, new BaumPropertyItem(guid, 1, dringlichkeit));
                            }
                        } while (massnahmenCursor.moveToNext());
                    }
                    massnahmenCursor.close();
                    // lösche zunächst alle Einträge von mobileoutputcontrol_guids
                    List<String> statements = new ArrayList<>();
                    // Every collected tree is deleted first, so a tree whose measures are all gone
                    // ends up with no property row, since items has no entry for it.
                    for (String guid : mobileoutputcontrol_guids) {
                        statements.add("DELETE FROM tbl_Baum_Properties WHERE GUID_Baum = '" + guid + "';");
                    }
                    // schreibe dann die Werte aus items
                    for (BaumPropertyItem bpi : items.values()) {
                        statements.add("INSERT INTO tbl_Baum_Properties (GUID_Baum, Massnahmen_Anzahl, Massnahmen_MaxDringlichkeit) VALUES ('" +
                                bpi.getGuid_baum() + "', " + bpi.getMassnahmen_anzahl() + ", '" +
                                bpi.getMassnahmen_max_dringlichkeit() + "');");
                    }
                    // Closes this method's handle before executeNonQueryStatements opens its own
                    // on the same field; the lock is reentrant, so that call does not block.
                    closeDatabase();
                    executeNonQueryStatements(statements);
                }
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * moves all entries of a POI into the 'cut_**' tables, deletes them from the 'tbl_**' tables
     * and saves the transaction.
     *
     * @param graphic is the current POI
     */
    void cutTree(Graphic graphic, String cutDatum) {
        // Old and new timestamps are both taken before the graphic is changed. The old one becomes
        // the related record date of the queued cut.
        String guid_baum = graphic.getAttributes().get(RP.string(R.string.guid_baum)).toString();
        String old_date = graphic.getAttributes().get(RP.string(R.string.id_zeitstempel)).toString();
        String new_date = CUtil.getDateString(Calendar.getInstance().getTime());
        Date cut_date = CUtil.getDateFromString(cutDatum);

        graphic.getAttributes().put(RP.string(R.string.id_bearbeiter), CurrentUser.getInstance().getBearbeiter());
        graphic.getAttributes().put(RP.string(R.string.id_zeitstempel), new_date);
        // The cut date is written in FORMAT_DATE into the graphic, so that getValuesFromAttributes
        // places it in the cut_Baum row.
        graphic.getAttributes().put(RP.string(R.string.date_cut), CProperties.FORMAT_DATE.format(cut_date));
        // hole alle Einträge als String für Statement
        String values = getValuesFromAttributes(graphic.getAttributes(), RP.string(R.string.cut_baum));

        // All INSERT ... SELECT copies are listed before the DELETEs, so each child row is copied
        // to its cut_ table before it is removed. SELECT * means each cut_ table must have the
        // same column order as its tbl_ source.
        String[] statements = {
                "INSERT INTO cut_Baum (" +
                        Metadata.getInstance().getTable(RP.string(R.string.cut_baum)).getFieldnamesBaumAsString() +
                        ") VALUES (" +
                        values +
                        ")",
                "INSERT INTO cut_Symptome_Wurzel " +
                        "SELECT * FROM tbl_Symptome_Wurzel " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Symptome_Stamm " +
                        "SELECT * FROM tbl_Symptome_Stamm " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Symptome_Krone " +
                        "SELECT * FROM tbl_Symptome_Krone " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Symptome_Gruppe " +
                        "SELECT * FROM tbl_Symptome_Gruppe " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Massnahmen " +
                        "SELECT * FROM tbl_Massnahmen " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Kontrollen " +
                        "SELECT * FROM tbl_Kontrollen " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Dokumente " +
                        "SELECT * FROM tbl_Dokumente " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Arten " +
                        "SELECT * FROM tbl_Arten " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Geometrien " +
                        "SELECT * FROM tbl_Geometrien " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "INSERT INTO cut_Baum_Properties " +
                        "SELECT * FROM tbl_Baum_Properties " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Baum " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Symptome_Wurzel " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Symptome_Stamm " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Symptome_Krone " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Symptome_Gruppe " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Massnahmen " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Kontrollen " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Dokumente " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Arten " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Geometrien " +
                        "WHERE GUID_Baum = '" + guid_baum + "'",
                "DELETE FROM tbl_Baum_Properties " +
                        "WHERE GUID_Baum = '" + guid_baum + "'"};

        // The same array runs locally and is queued as type Baum with status cut, so the upload
        // repeats the copy-then-delete sequence.
        if (executeNonQueryStatements(Arrays.asList(statements))) {
            saveDBTransactions(guid_baum, "cut", new_date, "Baum", Arrays.asList(statements), old_date);
        }
    }

    /**
     * delete all entries of an POI from all tables.
     *
     * @param graphic is the current POI
     */
    void deleteAddedBaum(Graphic graphic) {
        // Removes every trace of the tree, including its history, execute and queue rows. Nothing
        // is queued for upload, so the deletion stays local.
        List<String> statements = new ArrayList();
        String guid_baum = CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.guid_baum)));
        // Reads the tree's GUID_Output values before any DELETE runs. Once the
        // control_MobileOutputControl rows are gone, these values could no longer be looked up for
        // the last statement.
        String outputs = CUtil.concatGUIDs(queryGUID_OutputsByGUID_Baum(guid_baum));

        statements.add("DELETE FROM tbl_Baum WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM tbl_Symptome_Wurzel WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM tbl_Symptome_Stamm WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM tbl_Symptome_Krone WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM tbl_Symptome_Gruppe WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM tbl_Massnahmen WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM tbl_Kontrollen WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM tbl_Dokumente WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM tbl_Arten WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM tbl_Geometrien WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM tbl_Baum_Properties WHERE GUID_Baum = '" + guid_baum + "';");

        statements.add("DELETE FROM hist_Baum WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM hist_Symptome_Wurzel WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM hist_Symptome_Stamm WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM hist_Symptome_Krone WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM hist_Symptome_Gruppe WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM hist_Arten WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM hist_Geometrien WHERE GUID_Baum = '" + guid_baum + "';");

        statements.add("DELETE FROM execute_Massnahmen WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM execute_Kontrollen WHERE GUID_Baum = '" + guid_baum + "';");

        statements.add("DELETE FROM control_MobileOutputControl WHERE GUID_Baum = '" + guid_baum + "';");
        statements.add("DELETE FROM control_MobileOutput WHERE GUID_Output IN (" + outputs + ");");
        executeNonQueryStatements(statements);
    }

    public void saveUserPassword(String password) {
        String date = CUtil.getDateString(Calendar.getInstance().getTime());
        // The password is written into control_UserCloud for the current user, with both values
        // escaped.
        String[] statements = {"UPDATE control_UserCloud SET Password = '" + escapeSql(password) + "' WHERE UserId = '" + escapeSql(CurrentUser.getInstance().getBearbeiter()) + "'"};
        if (executeNonQueryStatements(Arrays.asList(statements))) {
            // Queued as type Management with status edit and no tree GUID. String concatenation
            // turns the null GUID into the text null in the control row.
            saveDBTransactions(null, "edit", date, "Management", Arrays.asList(statements), "");
        }
    }

    /**
     * stores all transactions in 'control_MobileOutputControl' and 'control_MobileOutput' for the upload.
     *
     * @param guid_baum is the id of the POI
     * @param status    is the command (edit, new, execute)
     * @param date      is the date to save the transaction
     * @param type      is the item (object) type
     * @param aufnahmedate is the POI date
     */
    private void saveDBTransactions(String guid_baum, String status, String date, String type, List<String> commandlist, String aufnahmedate) {
        // saveStatus may be replaced by the status of an earlier pending change, so a tree that is
        // still pending as new stays new even after later edits.
        String saveStatus = status;
        String guid_output = UUID.randomUUID().toString();
        // Both dates are converted to the MySQL form, so they compare as text with the Datum
        // column read below.
        date = CUtil.getDateStringForMYSQL(CUtil.getDateFromString(date));
        if (!aufnahmedate.equals("")) aufnahmedate = CUtil.getDateStringForMYSQL(CUtil.getDateFromString(aufnahmedate));

        String old_guid_output = null;
        String old_bearbeiter = null;
        // this is only for trees (and not for the execution)
        if (type.equals("Baum") && !status.equals("cut")) {
            // Tree edits look for an earlier change set of the same tree that is not yet uploaded
            // and is not a cut, to reuse or follow it.
            synchronized (lock) {
                try {
                    database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                    // Rows come back in SQLite's own order, since there is no ORDER BY. The first
                    // row supplies the status used below.
                    Cursor cursor = database.rawQuery("SELECT GUID_Output, Bearbeiter, Datum, Status FROM control_MobileOutputControl WHERE GUID_Baum = '" + guid_baum + "' AND Type = 'Baum' AND Status != 'cut' AND Upload = 0;", null);
                    if (cursor.moveToFirst()) {
                        do {
                            // save status and change only for equal user and aufnahmetag, if existing record is 'new'
                            if (cursor.isFirst()) {
                                // From the first row, the status is always taken, but its
                                // GUID_Output is reused only when that row is a new record with
                                // the same date as the record date.
                                saveStatus = cursor.getString(3); // 'old' status
                                if (saveStatus.equals("new") && cursor.getString(2).equals(aufnahmedate)) { // check datum
                                    old_guid_output = cursor.getString(0);
                                    old_bearbeiter = cursor.getString(1);
                                }
                            } else {
                                // Later rows are matched on the date alone. The last matching row
                                // wins, because each match overwrites the earlier values.
                                if (cursor.getString(2).equals(aufnahmedate)) { // check datum
                                    old_guid_output = cursor.getString(0);
                                    old_bearbeiter = cursor.getString(1);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    ExceptionController.logException(e);
                } finally {
                    closeDatabase();
                }
            }
        }

        // With no earlier set found, a fresh header row is inserted, with Upload = 0 so that the
        // row is selected for the next upload.
        List<String> outputlist = new ArrayList<>();
        // save overall table entries
        if (old_guid_output == null) {
            outputlist.add("INSERT INTO control_MobileOutputControl (Id, GUID_Output, GUID_Baum, Status, Datum, Bearbeiter, Type, Upload) VALUES (" +
                    igService.KONTROLLVORGANGITEM.getId() + ", '" +
                    guid_output + "', '" +
                    guid_baum + "', '" +
                    saveStatus + "', '" +
                    date + "', '" +
                    CurrentUser.getInstance().getBearbeiter() + "', '" +
                    type + "', " + 0 + ")");
            executeNonQueryStatements(outputlist);
        } else {
            // Gleiches Datum und erster Eintrag auf gleichem Tag und von gleichem User --> einfach Update
            if (status.equals("edit") && type.equals("Baum") && CUtil.checkSameUserSameDay(old_bearbeiter, aufnahmedate, true)) {
                // A same-day edit by the same user on a pending tree replaces the earlier change
                // set instead of adding one. Its stored SQL is deleted, and the header is moved to
                // the new GUID_Output and date. This works because each tree change list holds a
                // full delete-and-insert of the tree.
                outputlist.clear();
                // delete old
                outputlist.add("DELETE FROM control_MobileOutput WHERE GUID_Output = '" + old_guid_output + "';");
                // update new
                outputlist.add("UPDATE control_MobileOutputControl SET GUID_Output = '" + guid_output + "', Datum = '" + date + "' WHERE GUID_Output = '" + old_guid_output + "';");
                executeNonQueryStatements(outputlist);
            } else {
                // Any other combination still adds a separate header row, even though a matching
                // earlier set was found.
                outputlist.clear();
                outputlist.add("INSERT INTO control_MobileOutputControl (Id, GUID_Output, GUID_Baum, Status, Datum, Bearbeiter, Type, Upload) VALUES (" +
                        igService.KONTROLLVORGANGITEM.getId() + ", '" +
                        guid_output + "', '" +
                        guid_baum + "', '" +
                        saveStatus + "', '" +
                        date + "', '" +
                        CurrentUser.getInstance().getBearbeiter() + "', '" +
                        type + "', " + 0 + ")");
                executeNonQueryStatements(outputlist);
            }
        }
        // save every command
        outputlist.clear();
        for (String sql : commandlist) {
            // Doubles double quotes so that the statement fits inside the double-quoted literal
            // below. Example: Kommentar "x" is stored as Kommentar ""x"".
            String statement = sql.replaceAll("\"", "\"\"");
            outputlist.add("INSERT INTO control_MobileOutput (Id, GUID_Output, Statement) VALUES (" + igService.KONTROLLVORGANGITEM.getId() + ", '" +
                    guid_output + "', \"" +
                    statement + "\");");
        }
        // All statements are stored under guid_output in one transaction; getDataForUpload reads
        // them back in rowid order, which keeps the original order.
        executeNonQueryStatements(outputlist);
    }
    // endregion

    // region Read data from basedata to activities

    public double queryDoubleFromDB(String query) {
        // Returns the first column of the first row, or 0 when the query has no rows or fails.
        double result = 0;
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    result = cursor.getDouble(0);
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * select the current user from 'control_User'.
     */
    public void setCurrentUser() {
        // Reads the password and permission of the user named in CurrentUser, then replaces the
        // user's filter values with the rows from control_User_Filter.
        CurrentUser currentUser = CurrentUser.getInstance();
        synchronized (lock) {
            database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            // User
            try {
                // Only the first matching row is used; if none exists, the current password and
                // permission stay unchanged.
                Cursor cursor = database.rawQuery("SELECT Kennwort, Berechtigung FROM control_User WHERE Bearbeiter = '" + currentUser.getBearbeiter() + "';", null);
                if (cursor.moveToFirst()) {
                    currentUser.setKennwort(cursor.getString(cursor.getColumnIndex("Kennwort")));
                    currentUser.setBerechtigung_int(cursor.getInt(cursor.getColumnIndex("Berechtigung")));
                }
                cursor.close();
                // User Filter
                List<String> filterValues = new ArrayList<>();
                Cursor filterCursor = database.rawQuery("SELECT Wert FROM control_User_Filter WHERE Bearbeiter = '" + CurrentUser.getInstance().getBearbeiter() + "';", null);
                // moveToNext from the starting position reads from the first row on. An empty
                // result sets an empty filter list.
                while (filterCursor.moveToNext()) {
                    filterValues.add(filterCursor.getString(filterCursor.getColumnIndex("Wert")));
                }
                filterCursor.close();
                currentUser.setWerteFilter(filterValues);
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * query trees and area trees (in table 'tbl_Baum') with X and Y values from base data and set to a List.
     *
     * @return List of trees and area trees
     */
    public List<Baum> queryBaeume() {
        // Returns every tbl_Baum row that has both X and Y and passes the user filter, with all
        // columns copied as attributes.
        List<Baum> items = new ArrayList<>();
        String sqlquery = "SELECT * FROM tbl_Baum " + getWhereClause();
        // get multiple queries if baeume count > cursor_size
        List<String> limitlist = getQueryLimitStrings();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                List<String> attribute_fieldnames = new ArrayList<>();
                // The column names come from the table itself, so getAttributesFromCursor copies
                // every column, including ones that Metadata does not list.
                Cursor tableInfoCursor = database.rawQuery("PRAGMA table_info(tbl_Baum)", null);
                if (tableInfoCursor.moveToFirst()) {
                    do {
                        attribute_fieldnames.add(tableInfoCursor.getString(1));
                    } while (tableInfoCursor.moveToNext());
                }
                tableInfoCursor.close();
                // An empty limit list means at most cursor_size rows, so one query is enough.
                // Otherwise each page is run separately and the results are appended in order.
                if (limitlist.isEmpty()) {
                    Cursor cursor = database.rawQuery(sqlquery, null);
                    if (cursor.moveToFirst()) {
                        do {
                            Double x = cursor.getDouble(cursor.getColumnIndex("X"));
                            Double y = cursor.getDouble(cursor.getColumnIndex("Y"));
                            Map<String, Object> attributes = getAttributesFromCursor(cursor, attribute_fieldnames);
                            items.add(new Baum(x, y, attributes));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } else {
                    // Each page query reads as the query text, then " LIMIT offset, count;".
                    // Paging is consistent only while ORDER BY Baum_Kategorie gives a stable
                    // order.
                    for (String limit : limitlist) {
                        String limitquery = sqlquery + " " + limit + ";";
                        Cursor cursor = database.rawQuery(limitquery, null);
                        if (cursor.moveToFirst()) {
                            do {
                                Double x = cursor.getDouble(cursor.getColumnIndex("X"));
                                Double y = cursor.getDouble(cursor.getColumnIndex("Y"));
                                Map<String, Object> attributes = getAttributesFromCursor(cursor, attribute_fieldnames);
                                items.add(new Baum(x, y, attributes));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return items;
    }

    /**
     * Example: filter A = 1 gives WHERE (A = 1) AND (X IS NOT NULL AND Y IS NOT NULL) ORDER BY
     * Baum_Kategorie. With no filter, only the coordinate test remains.
     */
    private String getWhereClause() {
        StringBuilder builder = new StringBuilder();
        builder.append("WHERE").append(" ");
        String filters = CurrentUser.getInstance().getUserFilterAsQuery();
        if (!TextUtils.isEmpty(filters)) {
            builder.append("(").append(filters).append(")").append(" AND ");
        }
        builder.append(" (X IS NOT NULL AND Y IS NOT NULL)")
                .append(" ORDER BY Baum_Kategorie");
        return builder.toString();
    }

    /**
     * Splits the filtered row count into LIMIT pages of cursor_size. It returns an empty list when
     * the count is cursor_size or less.
     */
    private List<String> getQueryLimitStrings() {
        List<String> limitlist = new ArrayList<>();
        String sqlquery = "SELECT count(*) FROM tbl_Baum " + getWhereClause();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery(sqlquery, null);
                if (cursor.moveToFirst()) {
                    do {
                        int count = cursor.getInt(0);
                        // Example with 2500 rows: zahl is 2, giving LIMIT 0, 1000 and LIMIT 1000,
                        // 1000. The code below then adds LIMIT 2000, 500.
                        if (count > cursor_size) {
                            int zahl = count / cursor_size;
                            int i = 0;
                            for (int z = 0; z < zahl; z++) {
                                limitlist.add("LIMIT " + i + ", " + cursor_size);
                                i += cursor_size;
                            }
                            // count % (zahl * cursor_size) is the remainder after the full pages.
                            // With exactly 2000 rows it is 0, and the last page is LIMIT 2000, 0,
                            // which returns no rows.
                            zahl = count % (zahl * cursor_size);
                            limitlist.add("LIMIT " + i + ", " + zahl);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return limitlist;
    }

    /**
     * checks whether there are any saved operations for a point in 'control_MobileOutputControl'
     *
     * @param guid is the id of the point
     * @return true if a operation exists
     */
    public boolean hasStatementInDB(String guid) {
        // True when at least one change set of any type refers to this GUID, whether or not it is
        // uploaded. updateBaum and updateFlaeche use this to decide whether to keep the version
        // GUID.
        boolean result = false;
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // Counts rows regardless of Upload, Type or Status.
                Cursor cursor = database.rawQuery("SELECT count(*) FROM control_MobileOutputControl WHERE GUID_Baum = '" + guid + "';", null);
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(0) >= 1) {
                        result = true;
                    }
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return result;
    }

    public List<MassnahmenItem> queryMassnahmenXY() {
        List<MassnahmenItem> items = new ArrayList<>();
        synchronized (lock) {
            try {
                // Returns measures with their own coordinates that belong to trees whose category
                // is not Einzelbaum.
                String filters = CurrentUser.getInstance().getUserFilterAsQuery();
                // variant without filter
                String query = "SELECT tbl_Massnahmen.* " +
                        "FROM tbl_Massnahmen " +
                        "INNER JOIN tbl_Baum " +
                        "ON tbl_Massnahmen.GUID_Baum = tbl_Baum.GUID_Baum " +
                        "WHERE " +
                        "tbl_Massnahmen.X IS NOT NULL AND tbl_Massnahmen.Y IS NOT NULL " +
                        "AND tbl_Baum.Baum_Kategorie != 'Einzelbaum';";
                // With a filter, tbl_Baum. is put in front of the filter text, so the filter is
                // expected to start with a tbl_Baum column name.
                if (!filters.isEmpty()) {
                    query = "SELECT tbl_Massnahmen.* " +
                            "FROM tbl_Massnahmen " +
                            "INNER JOIN tbl_Baum " +
                            "ON tbl_Massnahmen.GUID_Baum = tbl_Baum.GUID_Baum " +
                            "WHERE " + "tbl_Baum." + filters + " AND " +
                            "tbl_Massnahmen.X IS NOT NULL AND tbl_Massnahmen.Y IS NOT NULL " +
                            "AND tbl_Baum.Baum_Kategorie != 'Einzelbaum';";
                }
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        MassnahmenItem item = new MassnahmenItem(cursor);
                        items.add(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return items;
    }

    public int queryBaeumeCount() {
        // The initial value is returned when the query fails. An empty table returns 0, since
        // COUNT(*) always yields one row.
        int count = 20;
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT COUNT(*) FROM tbl_Baum;";
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        count = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return count;
    }

    /**
     * Reads the first row of the table and converts each listed field by the type stored in its
     * Field. Types not handled below are stored as null.
     */
    public Map<String, Object> queryFirstRow(String table, ArrayList<Field> field_list) {
        Map<String, Object> result = new HashMap<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT * FROM " + table + " LIMIT 1;";
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    for (Field field : field_list) {
                        String key = field.getName();
                        int index = cursor.getColumnIndex(key);
                        Object value = null;
                        // FIELD_TYPE_NULL is read as text, which gives null for an empty column.
                        if (field.getFieldType() == Cursor.FIELD_TYPE_STRING || field.getFieldType() == Cursor.FIELD_TYPE_NULL) {
                            value = cursor.getString(index);
                        } else if (field.getFieldType() == Cursor.FIELD_TYPE_INTEGER) {
                            value = cursor.getInt(index);
                        } else if (field.getFieldType() == Cursor.FIELD_TYPE_FLOAT) {
                            value = cursor.getFloat(index);
                        }
                        result.put(key, value);
                    }
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * query the entries in table 'control_Felder' from the connected data base to a Map
     *
     * @return Map of ControlFeld by field name
     */
    public Map<String, ControlFeld> queryDataFromControlFelder() {
        // Map keyed by DBFeldname, so a duplicate field name keeps only its last row.
        Map<String, ControlFeld> controlFelder = new HashMap<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT * FROM control_Felder", null);
                if (cursor.moveToFirst()) {
                    do {
                        String feldName = cursor.getString(cursor.getColumnIndex("DBFeldname"));
                        String alias = cursor.getString(cursor.getColumnIndex("Alias"));
                        int required = cursor.getInt(cursor.getColumnIndex("Required"));
                        String defaultValue = cursor.getString(cursor.getColumnIndex("DefaultValue"));
                        // Aktiv, Typ and FieldWidth go through getIntValueFromCursor, so NULL
                        // becomes -1. Required is read with getInt directly.
                        int aktiv = getIntValueFromCursor(cursor, cursor.getColumnIndex("Aktiv"));
                        int typ = getIntValueFromCursor(cursor, cursor.getColumnIndex("Typ"));
                        int width = getIntValueFromCursor(cursor, cursor.getColumnIndex("FieldWidth"));
                        controlFelder.put(feldName, new ControlFeld(feldName, alias, required, defaultValue, aktiv, typ, width));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return controlFelder;
    }

    /**
     * Runs the caller's query and returns the first column of the first row as text, or null.
     */
    public String queryGUIDForRequiredField(String query) {
        String guid = null;
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    guid = cursor.getString(0);
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return guid;
    }

    /**
     * query a GUID_Baum of a tree from 'control_MobileOutputControl' that is not cut
     * and has no entry in 'tbl_Kontrollen'.
     *
     * @return the last found GUID_Baum or null
     */
    public String queryGuidFromKVS() {
        // EXCEPT removes trees that have a row in tbl_Kontrollen or in cut_Baum. The result is a
        // set of distinct GUIDs.
        String guid = null;
        String query = "SELECT GUID_Baum FROM control_MobileOutputControl WHERE Type = 'Baum' AND Status <> 'cut' " +
                "EXCEPT " +
                "SELECT GUID_Baum from tbl_Kontrollen " +
                "EXCEPT " +
                "SELECT cut_Baum.GUID_Baum from cut_Baum;";
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        // The loop keeps overwriting guid, so the last row of the result is
                        // returned.
                        guid = cursor.getString(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return guid;
    }

    /**
     * Returns one BaumPropertyItem per row of tbl_Baum_Properties, keyed by GUID_Baum. A later row
     * for the same GUID replaces the earlier one.
     */
    Map<String, BaumPropertyItem> queryAllGuidsFromMassnahmen() {
        Map<String, BaumPropertyItem> items = new HashMap<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT DISTINCT * FROM tbl_Baum_Properties;", null);
                if (cursor.moveToFirst()) {
                    do {
                        String guid = cursor.getString(cursor.getColumnIndex("GUID_Baum"));
                        int anzahl = CUtil.makeObjectToInt(cursor.getInt(cursor.getColumnIndex("Massnahmen_Anzahl")));
                        String dringlichkeit = CUtil.makeObjectToString(cursor.getString(cursor.getColumnIndex("Massnahmen_MaxDringlichkeit")));
                        items.put(guid, new BaumPropertyItem(guid, anzahl, dringlichkeit));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return items;
    }

    /**
     * query all guids and check, if they are in 'tbl_Kontrollen'
     *
     * @return set of GUID_Baum + bollean
     */
    Map<String, Boolean> queryAllGuidsFromKVS() {
        // Maps each listed tree to whether it has a control row. A tree without a control maps to
        // false; a tree rated differently from getFirstKVS maps to true.
        Map<String, Boolean> items = new HashMap<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // The LEFT JOIN keeps trees with no control. A tree whose rating equals the first
                // KVS code fails the WHERE and is left out of the map, as is a tree whose rating
                // is NULL, because the comparison <> is not true for NULL.
                String query = "SELECT DISTINCT tbl_Baum.GUID_Baum, tbl_Kontrollen.GUID_Baum " +
                        "FROM tbl_Baum " +
                        "LEFT JOIN tbl_Kontrollen " +
                        "ON tbl_Baum.GUID_Baum = tbl_Kontrollen.GUID_Baum " +
                        "WHERE (tbl_Kontrollen.Kontrolle_Bewertung <> '" + CodeTables.getInstance().getFirstKVS() + "' OR tbl_Kontrollen.GUID_Baum IS NULL);";
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        boolean hasKontrolle = true;
                        String guid = cursor.getString(0);
                        // The second column is NULL only when the LEFT JOIN found no control row.
                        if (cursor.isNull(1)) hasKontrolle = false;
                        items.put(guid, hasKontrolle);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return items;
    }

    /**
     * Maps GUID_Baum to NaechsteKontrolle_Text; if a tree has several rows, the last one read
     * wins.
     */
    Map<String, String> queryAllnKontrolleTexte() {
        Map<String, String> items = new HashMap<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT GUID_Baum, NaechsteKontrolle_Text FROM tbl_Kontrollen;";
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        items.put(cursor.getString(0), cursor.getString(1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return items;
    }

    /**
     * query items in 'table' with the same 'arbokat_guid' and return the values of the column 'entity_guid'
     *
     * @param table        is the table name
     * @param entity_guid  is the name of field_name
     * @param arbokat_guid is GUID_Baum
     * @return List of strings (values of the column)
     */
    List<String> querySymptome(String table, String entity_guid, String arbokat_guid) {
        // Returns the named column of every row for the tree, in the table's own order; a column
        // that does not exist makes getString fail, and the exception is logged.
        List<String> itemlist = new ArrayList<String>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT * FROM " + table + " WHERE GUID_Baum = '" + arbokat_guid + "';";
                Cursor cursor = database.rawQuery(query, null);
                // getColumnIndex reads the result's column names, so it can run before the cursor
                // is moved to the first row.
                int index = cursor.getColumnIndex(entity_guid);
                if (cursor.moveToFirst()) {
                    do {
                        itemlist.add(cursor.getString(index));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return itemlist;
    }

    /**
     * query items in 'tbl_Arten' with the same 'arbokat_guid' for an area tree and return List of Art
     *
     * @param arbokat_guid is GUID_Baum of the area tree
     * @return List of Art
     */
    List<Art> queryArten(String arbokat_guid) {
        // Reads the species of one area by column position: botanical name, German name, count.
        List<Art> arten = new ArrayList();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT Art_botanisch_Gruppe, Art_deutsch_Gruppe, Anzahl_Gruppe FROM tbl_Arten WHERE GUID_Baum = '" + arbokat_guid + "';";
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        String botanisch = cursor.getString(0);
                        String deutsch = cursor.getString(1);
                        // A NULL count becomes -1 through getIntValueFromCursor.
                        int anzahl = getIntValueFromCursor(cursor, 2);
                        arten.add(new Art(botanisch, deutsch, anzahl));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return arten;
    }

    /**
     * Returns the Datum of a pending new change set of the tree, or null if none exists.
     */
    String isNewBaum(String id_baum) {
        String aufnahmedatum = null;
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT Datum FROM control_MobileOutputControl WHERE GUID_Baum = '" + id_baum + "' AND Status = 'new' AND Upload = 0 AND Type = 'Baum';", null);
                if (cursor.moveToFirst()) {
                    aufnahmedatum = cursor.getString(0);
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return aufnahmedatum;
    }

    // region ARRAYS and MAPS of photo

    List<FotoItem> queryFotos(String id_baum) {
        // Returns the tree's Typ 0 documents, newest Zeitstempel first.
        List<FotoItem> list = new ArrayList<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT * FROM tbl_Dokumente WHERE GUID_Baum = '" + id_baum + "' AND Typ = 0;", null);
                if (cursor.moveToFirst()) {
                    do {
                        boolean loeschen = true;
                        String zeitstempel = cursor.getString(cursor.getColumnIndex("Zeitstempel"));
                        // A photo whose Zeitstempel is earlier than the export date of
                        // KONTROLLVORGANGITEM gets false as its last FotoItem argument. The
                        // comparison is plain text order, so both strings must use the same date
                        // format.
                        if (zeitstempel.compareTo(igService.KONTROLLVORGANGITEM.getDate_ExportString()) < 0) {
                            loeschen = false;
                        }
                        list.add(new FotoItem(cursor.getString(cursor.getColumnIndex("Datei")),
                                cursor.getString(cursor.getColumnIndex("Kommentar")),
                        zeitstempel, loeschen));
                    } while (cursor.moveToNext());
                }
                // The text comparison is multiplied by -1 to reverse the order, so later
                // timestamps come first.
                Collections.sort(list, (lhs, rhs) -> lhs.getZeitstempel().compareTo((rhs.getZeitstempel())) * (-1));
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return list;
    }

    /**
     * Uses the caller's context instead of CContext, but the same database name. Duplicate file
     * names collapse only as far as MediaStoreItem equality allows.
     */
    public Set<MediaStoreItem> queryDokumenteNames(Context context) {
        Set<MediaStoreItem> list = new HashSet<>();
        synchronized (lock) {
            try {
                database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT Datei FROM tbl_Dokumente WHERE Typ = 0;", null);
                if (cursor.moveToFirst()) {
                    do {
                        String file = cursor.getString(0);
                        list.add(new MediaStoreItem(file));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return list;
    }

    /**
     * check, if current item is in 'control_MobileOutputControl' once.
     *
     * @param dr is the current item
     * @return true if new
     */
    public boolean isFotoDeleteable(Context context, Drawable dr) {
        // True only when exactly one pending new Dokument change set has the photo's recording
        // date. insertFoto gives each save a date of its own, so that date identifies the change
        // set.
        synchronized (lock) {
            boolean result = false;
            try {
                // Converted to the MySQL form because saveDBTransactions stores Datum in that
                // form.
                String date = CUtil.getDateStringForMYSQL(CUtil.getDateFromString(dr.getDatum_aufnahme()));
                database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT count(*) FROM control_MobileOutputControl " +
                        "WHERE Datum = '" + date + "' " +
                        "AND Type = 'Dokument' " +
                        "AND Status = 'new' " +
                        "AND Upload = 0;", null);
                if (cursor.moveToFirst()) {
                    int anzahl = cursor.getInt(0);
                    // A count of 0 or more than 1 both give false.
                    if (anzahl == 1) {
                        result = true;
                    }
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
            return result;
        }
    }

    /**
     * Returns all measures of one tree through the MassnahmenItem(Cursor) constructor, with no
     * coordinate filter despite the method name.
     */
    List<MassnahmenItem> queryMassnahmenXY(String guid) {
        List<MassnahmenItem> itemlist = new ArrayList();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT * FROM tbl_Massnahmen WHERE GUID_Baum = '" + guid + "';", null);
                if (cursor.moveToFirst()) {
                    do {
                        MassnahmenItem item = new MassnahmenItem(cursor);
                        itemlist.add(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return itemlist;
    }

    /**
     * Builds each item from execute_Massnahmen using column names taken from string resources.
     * Anzahl is read as int, and X and Y as double.
     */
    List<MassnahmeExecuteItem> queryDurchgefuehrteMassnahmen(String guid) {
        List<MassnahmeExecuteItem> itemlist = new ArrayList<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT * FROM execute_Massnahmen WHERE GUID_Baum = '" + guid + "';", null);
                if (cursor.moveToFirst()) {
                    do {
                        MassnahmeExecuteItem item = new MassnahmeExecuteItem(cursor.getString(cursor.getColumnIndex(RP.string(R.string.guid_baum))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.aufnahme_bearbeiter))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.aufnahme_datum))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_massnahme))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_kategorie))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_dringlichkeit))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.vs_relevanz))),
                                cursor.getInt(cursor.getColumnIndex(RP.string(R.string.anzahl_massnahme))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.hoehenklasse))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_markierung))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.art_botanisch_massnahme))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.art_deutsch_massnahme))),
                                cursor.getDouble(cursor.getColumnIndex(RP.string(R.string.x))),
                                cursor.getDouble(cursor.getColumnIndex(RP.string(R.string.y))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_kommentar))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_firma))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.qualitaet))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.execute_bearbeiter))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.execute_datum))),
                                cursor.getString(cursor.getColumnIndex(RP.string(R.string.execute_status)))
                        );
                        itemlist.add(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return itemlist;
    }
    // endregion

    // region ARRAYS and MAPS

    /**
     * query items from 'tbl_Kontrollen' with arbokat_guid and return KVSItem.
     *
     * @param arbokat_guid is GUID_Baum
     * @return KVSItem ({@link KVSItem}) or an empty KVSItem
     */
    public KVSItem queryKVS(String arbokat_guid) {
        // Returns an empty KVSItem when the tree has no control row. If several rows exist, the
        // last one read wins.
        KVSItem item = new KVSItem();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT * FROM tbl_Kontrollen WHERE GUID_Baum = '" + arbokat_guid + "';";
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        // Column names come from string resources, so the resource values must
                        // match the tbl_Kontrollen column names.
                        item = new KVSItem(arbokat_guid,
                                cursor.getString(cursor.getColumnIndex(CContext.getContext().getResources().getString(R.string.kontrolle_bearbeiter))),
                                cursor.getString(cursor.getColumnIndex(CContext.getContext().getResources().getString(R.string.kontrolle_datum))),
                                cursor.getString(cursor.getColumnIndex(CContext.getContext().getResources().getString(R.string.kontrolle_bewertung))),
                                cursor.getString(cursor.getColumnIndex(CContext.getContext().getResources().getString(R.string.kontrolle_kommentar))),
                                cursor.getString(cursor.getColumnIndex(CContext.getContext().getResources().getString(R.string.nkontrolle_datum))),
                                cursor.getString(cursor.getColumnIndex(CContext.getContext().getResources().getString(R.string.nkontrolle_text)))
                        );
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return item;
    }

    /**
     * Groups all points by GUID_Baum in Lfdnr order; the query's ORDER BY makes the grouping below
     * work.
     */
    public Map<String, List<Geometrie>> queryGeometrien() {
        Map<String, List<Geometrie>> items = new HashMap<>();
        synchronized (lock) {
            try {
                List<Geometrie> geometrien = new ArrayList<>();
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT * FROM tbl_Geometrien ORDER BY GUID_Baum, Lfdnr ASC;", null);
                if (cursor.moveToFirst()) {
                    do {
                        String guid = cursor.getString(cursor.getColumnIndex(RP.string(R.string.guid_baum)));
                        int lfdnr = cursor.getInt(cursor.getColumnIndex(RP.string(R.string.lfdnr)));
                        // A Lfdnr of 0 starts the next outline, so each tree's points must begin
                        // at 0. Example: rows A0, A1, A2, B0, B1 give A with 3 points and B with
                        // 2. If B started at 1, A's points would carry over into B.
                        if (!cursor.isFirst() && lfdnr == 0) {
                            geometrien.clear();
                        }
                        geometrien.add(new Geometrie(
                                lfdnr,
                                cursor.getDouble(cursor.getColumnIndex(RP.string(R.string.x))),
                                cursor.getDouble(cursor.getColumnIndex(RP.string(R.string.y)))
                        ));
                        // A copy is stored after each point, so the entry of each tree ends up
                        // with all of its points, while clearing the shared list does not change
                        // lists already stored.
                        items.put(guid, new ArrayList<>(geometrien));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return items;
    }

    /**
     * Builds a nested map from Physiologie to a map of Sicherheitserwartung code to interval. A
     * repeated pair keeps the last interval.
     */
    public Map<String, Map<String, Integer>> queryKontrollintervalle() {
        Map<String, Map<String, Integer>> items = new HashMap<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT * FROM control_Kontrollintervall;", null);
                if (cursor.moveToFirst()) {
                    do {
                        String physio = cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_physiologie)));
                        String code = cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_sicherheitserwartung)));
                        int interval = cursor.getInt(cursor.getColumnIndex(RP.string(R.string.id_intervall)));
                        Map<String, Integer> temp = new HashMap<>();
                        temp.put(code, interval);
                        // A second code for the same Physiologie is merged into the inner map that
                        // already exists instead of replacing it.
                        if (items.containsKey(physio)) {
                            items.get(physio).putAll(temp);
                        } else {
                            items.put(physio, temp);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return items;
    }

    /**
     * query from 'code_' table and return a List<String>.
     *
     * @param params is the table name from {@link CodeTables}
     * @return List of strings
     */
    public List<String> queryCodes(TableParams params) {
        // Returns the code values as text, with null values dropped at the end.
        List<String> itemlist = new ArrayList();
        synchronized (lock) {
            database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            try {
                String query = "SELECT DISTINCT " + params.ValueColumn() + " FROM " + params.CodeTableName() + ";";
                // A value column whose name contains code_ is read in Id order without DISTINCT,
                // so duplicates are kept in table order. Other columns are distinct values in
                // SQLite's own order.
                if (params.ValueColumn().contains("code_")) {
                    query = "SELECT " + params.ValueColumn() + " FROM " + params.CodeTableName() + " ORDER BY Id ASC;";
                }
                Cursor cursor = database.rawQuery(query, null);
                // moveToNext from the start position also reads the first row, so no moveToFirst
                // is needed.
                while (cursor.moveToNext()) {
                    String value = cursor.getString(cursor.getColumnIndex(params.ValueColumn()));
                    itemlist.add(value);
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        // Removes every null entry, not just the first one.
        itemlist.removeAll(Collections.singleton(null));
        return itemlist;
    }

    /**
     * Groups the values by their code column; the TreeMap keeps the codes sorted in natural string
     * order.
     */
    public TreeMap<String, List<String>> queryCodes(CodeRelation params_relation) {
        TreeMap<String, List<String>> itemlist = new TreeMap<>();
        synchronized (lock) {
            database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            try {
                String query = "SELECT DISTINCT " + params_relation.CodeColumn() + ", " + params_relation.ValueColumn() + " FROM " + params_relation.CodeTableName() + ";";
                Cursor cursor = database.rawQuery(query, null);
                while (cursor.moveToNext()) {
                    int code_index = cursor.getColumnIndex(params_relation.CodeColumn());
                    int value_index = cursor.getColumnIndex(params_relation.ValueColumn());
                    String code = cursor.getString(code_index);
                    String value = cursor.getString(value_index);
                    List<String> temp = new ArrayList<>();
                    temp.add(value);
                    // Rows with a null code are dropped, while null values under a valid code are
                    // kept.
                    if (code != null) {
                        if (itemlist.containsKey(code)) {
                            itemlist.get(code).addAll(temp);
                        } else {
                            itemlist.put(code, temp);
                        }
                    }
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return itemlist;
    }

    /**
     * Returns the distinct values of one group. When filter is true, it also returns rows whose
     * Wert is among the current user's filter values.
     */
    public List<String> queryCodesAlg(TableParams params, String gruppe, boolean filter) {
        List<String> itemlist = new ArrayList();
        synchronized (lock) {
            database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            try {
                // Example: filter values [a, b] give OR Wert IN ('a','b'). An empty filter list
                // gives IN (''), which only matches empty Wert rows.
                String query_additional = filter ? " OR Wert IN ('" + TextUtils.join("','", CurrentUser.getInstance().getWerteFilter()) + "')" : "";
                String query = "SELECT DISTINCT " + params.ValueColumn() + " FROM " + params.CodeTableName() + " WHERE Gruppe = '" + gruppe + "'" + query_additional + ";";
                Cursor cursor = database.rawQuery(query, null);
                while (cursor.moveToNext()) {
                    String value = cursor.getString(cursor.getColumnIndex(params.ValueColumn()));
                    itemlist.add(value);
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return itemlist;
    }

    /**
     * query all outputs with same guid_baum from control_MobileOutputControl and return a List<String>.
     *
     * @param guid_baum is the id of the element.
     * @return List of strings
     */
    private List<String> queryGUID_OutputsByGUID_Baum(String guid_baum) {
        // Lists every GUID_Output of the tree, uploaded or not, so deleteAddedBaum can remove all
        // stored statements.
        List<String> itemlist = new ArrayList();
        synchronized (lock) {
            database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            try {
                String query = "SELECT GUID_Output FROM control_MobileOutputControl WHERE GUID_Baum = '" + guid_baum + "';";
                Cursor cursor = database.rawQuery(query, null);
                while (cursor.moveToNext()) {
                    String value = cursor.getString(0);
                    itemlist.add(value);
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return itemlist;
    }
    // endregion

    // region Metadata

    /**
     * query all tables from '_METADATA'
     *
     * @return List of Table
     */
    public List<Table> queryTablesFromMetadata() {
        // Returns one Table per distinct TABLE_NAME in _METADATA, the names that createDB wrote
        // there.
        List<Table> itemlist = new ArrayList();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT DISTINCT TABLE_NAME FROM _METADATA;", null);
                if (cursor.moveToFirst()) {
                    do {
                        String tablename = cursor.getString(0);
                        itemlist.add(new Table(tablename));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return itemlist;
    }

    /**
     * query all field names of a table from '_METADATA'
     *
     * @param tablename is the table name
     * @return List of Field
     */
    public List<Field> queryTableInfoFromMetadata(String tablename) {
        // Returns the column names of one table in the order _METADATA returns them.
        List<Field> itemlist = new ArrayList();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT FIELD_NAME FROM _METADATA WHERE TABLE_NAME = '" + tablename + "';", null);
                if (cursor.moveToFirst()) {
                    do {
                        String fieldname = cursor.getString(0);
                        // This is the type of the FIELD_NAME value itself, so a stored name gives
                        // FIELD_TYPE_STRING rather than the type of the data column.
                        int fieldtype = cursor.getType(0);
                        itemlist.add(new Field(fieldname, fieldtype));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return itemlist;
    }
    // endregion

    public void queryStatistics(StatisticItem statistic, String dateFrom, String dateTo, boolean isBearbeiterOnly) {
        // Fills the StatisticItem in place. The overall counts are skipped when isBearbeiterOnly
        // is true, while the per-user counts for the date range are always computed.
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // Overall counts cover the whole current data: single trees, areas with their
                // summed tree count, due controls, trees with open measures and the two rating
                // counts.
                if (!isBearbeiterOnly) {
                    // Einzelbäume aktiv
                    Cursor treeCountCursor = database.rawQuery("SELECT count(*) FROM tbl_Baum WHERE Baum_Kategorie = 'Einzelbaum';", null);
                    if (treeCountCursor.moveToFirst()) {
                        statistic.setCount_trees(treeCountCursor.getInt(0));
                    }
                    treeCountCursor.close();
                    // Flaechen und Einzelbäume in Flaechen aktiv
                    Cursor areaCountCursor = database.rawQuery("SELECT count(*), SUM(Baum_Anzahl) FROM tbl_Baum WHERE Baum_Kategorie <> 'Einzelbaum';", null);
                    if (areaCountCursor.moveToFirst()) {
                        statistic.setCount_areas(areaCountCursor.getInt(0));
                    }
                    statistic.setCount_trees_area(areaCountCursor.getInt(1));
                    areaCountCursor.close();
                    // Kontrollen
                    Cursor cursorKV = database.rawQuery("SELECT count(*) from tbl_Kontrollen WHERE NaechsteKontrolle_Datum <= '" + CProperties.FORMAT_DATE.format(Calendar.getInstance().getTime()) + "';", null);
                    if (cursorKV.moveToFirst()) {
                        statistic.setCount_controls_open(cursorKV.getInt(0));
                    }
                    cursorKV.close();
                    // Maßnahmen
                    Cursor measureCountCursor = database.rawQuery("SELECT count(DISTINCT GUID_Baum) from tbl_Massnahmen;", null);
                    if (measureCountCursor.moveToFirst()) {
                        statistic.setCount_measures_open(measureCountCursor.getInt(0));
                    }
                    measureCountCursor.close();
                    // keine VS
                    Cursor noVerkehrssicherheitCursor = database.rawQuery("SELECT count(*) from tbl_Kontrollen WHERE Kontrolle_Bewertung IS NULL OR Kontrolle_Bewertung <> '" + CodeTables.getInstance().getFirstKVS() + "';", null);
                    if (noVerkehrssicherheitCursor.moveToFirst()) {
                        statistic.setCount_no_verkehrssicherheit(noVerkehrssicherheitCursor.getInt(0));
                    }
                    noVerkehrssicherheitCursor.close();
                    // nicht VS
                    Cursor notVerkehrssicherCursor = database.rawQuery("SELECT count(*) from tbl_Kontrollen WHERE Kontrolle_Bewertung IS NOT NULL AND Kontrolle_Bewertung <> '" + CodeTables.getInstance().getFirstKVS() + "';", null);
                    if (notVerkehrssicherCursor.moveToFirst()) {
                        statistic.setCount_not_verkehrssicher(notVerkehrssicherCursor.getInt(0));
                    }
                    notVerkehrssicherCursor.close();
                }
                // new user
                Map<String, Integer> counts = new LinkedHashMap<>();
                // trees
                Cursor newTreesCursor = database.rawQuery("select Physiologie, count(*) from tbl_Baum WHERE GUID_Baum IN (SELECT DISTINCT GUID_Baum FROM control_MobileOutputControl WHERE (Type = 'Baum' AND Status = 'new') AND (Datum >= '" + dateFrom + "' AND Datum <= '" + dateTo + "') AND Bearbeiter = '" + CurrentUser.getInstance().getBearbeiter() + "') GROUP BY Physiologie;", null);
                if (newTreesCursor.moveToFirst()) {
                    do {
                        String physiologie = newTreesCursor.getString(0);
                        if (newTreesCursor.isNull(0)) physiologie = "kein Wert";
                        counts.put(physiologie, newTreesCursor.getInt(1));
                    } while (newTreesCursor.moveToNext());
                }
                newTreesCursor.close();
                // area trees
                Cursor newAreaTreesCursor = database.rawQuery("select count(*), SUM(Baum_Anzahl) from tbl_Baum WHERE GUID_Baum IN (SELECT DISTINCT GUID_Baum FROM control_MobileOutputControl WHERE (Type = 'Baum' AND Status = 'new') AND (Datum >= '" + dateFrom + "' AND Datum <= '" + dateTo + "') AND Bearbeiter = '" + CurrentUser.getInstance().getBearbeiter() + "') GROUP BY Physiologie;", null);
                if (newAreaTreesCursor.moveToFirst()) {
                    do {
                        // The second query uses the same grouping, so each Physiologie group adds
                        // a key that holds the number of rows in the group and maps it to the
                        // summed Baum_Anzahl. A later group with the same row count overwrites an
                        // earlier one.
                        counts.put("in Gruppen (" + newAreaTreesCursor.getInt(0) + ")", newAreaTreesCursor.getInt(1));
                    } while (newAreaTreesCursor.moveToNext());
                }
                statistic.setCounts_trees_new_user(counts);
                newAreaTreesCursor.close();
                // cut user
                counts = new LinkedHashMap<>();
                // trees
                Cursor cutTreesCursor = database.rawQuery("select Physiologie, count(*) from cut_Baum WHERE GUID_Baum IN (SELECT DISTINCT GUID_Baum FROM control_MobileOutputControl WHERE (Type = 'Baum' AND Status = 'new') AND (Datum >= '" + dateFrom + "' AND Datum <= '" + dateTo + "') AND Bearbeiter = '" + CurrentUser.getInstance().getBearbeiter() + "') GROUP BY Physiologie;", null);
                if (cutTreesCursor.moveToFirst()) {
                    do {
                        String physiologie = cutTreesCursor.getString(0);
                        if (cutTreesCursor.isNull(0)) physiologie = "kein Wert";
                        counts.put(physiologie, cutTreesCursor.getInt(1));
                    } while (cutTreesCursor.moveToNext());
                }
                cutTreesCursor.close();
                // area trees
                Cursor cutAreaTreesCursor = database.rawQuery("select count(*), SUM(Baum_Anzahl) from cut_Baum WHERE GUID_Baum IN (SELECT DISTINCT GUID_Baum FROM control_MobileOutputControl WHERE (Type = 'Baum' AND Status = 'new') AND (Datum >= '" + dateFrom + "' AND Datum <= '" + dateTo + "') AND Bearbeiter = '" + CurrentUser.getInstance().getBearbeiter() + "') GROUP BY Physiologie;", null);
                if (cutAreaTreesCursor.moveToFirst()) {
                    do {
                        counts.put("in Gruppen (" + cutAreaTreesCursor.getInt(0) + ")", cutAreaTreesCursor.getInt(1));
                    } while (cutAreaTreesCursor.moveToNext());
                }
                statistic.setCounts_trees_cut_user(counts);
                cutAreaTreesCursor.close();
                // controlled user
                counts = new LinkedHashMap<>();
                // trees
                Cursor controlledTreesCursor = database.rawQuery("select Physiologie, count(*) from tbl_Baum LEFT JOIN tbl_Kontrollen ON tbl_Baum.GUID_Baum = tbl_Kontrollen.GUID_Baum WHERE tbl_Kontrollen.GUID_Baum IN (SELECT DISTINCT GUID_Baum FROM control_MobileOutputControl WHERE Type = 'Kontrolle' AND (Datum >= '" + dateFrom + "' AND Datum <= '" + dateTo + "') AND Bearbeiter = '" + CurrentUser.getInstance().getBearbeiter() + "') GROUP BY Physiologie;", null);
                if (controlledTreesCursor.moveToFirst()) {
                    do {
                        String physiologie = controlledTreesCursor.getString(0);
                        if (controlledTreesCursor.isNull(0)) physiologie = "kein Wert";
                        counts.put(physiologie, controlledTreesCursor.getInt(1));
                    } while (controlledTreesCursor.moveToNext());
                }
                controlledTreesCursor.close();
                // area trees
                Cursor controlledAreaTreesCursor = database.rawQuery("select count(*), SUM(Baum_Anzahl) from tbl_Baum LEFT JOIN tbl_Kontrollen ON tbl_Baum.GUID_Baum = tbl_Kontrollen.GUID_Baum WHERE tbl_Kontrollen.GUID_Baum IN (SELECT DISTINCT GUID_Baum FROM control_MobileOutputControl WHERE Type = 'Kontrolle' AND (Datum >= '" + dateFrom + "' AND Datum <= '" + dateTo + "') AND Bearbeiter = '" + CurrentUser.getInstance().getBearbeiter() + "') GROUP BY Physiologie;", null);
                if (controlledAreaTreesCursor.moveToFirst()) {
                    do {
                        counts.put("in Gruppen (" + controlledAreaTreesCursor.getInt(0) + ")", controlledAreaTreesCursor.getInt(1));
                    } while (controlledAreaTreesCursor.moveToNext());
                }
                statistic.setCounts_trees_controlled_user(counts);
                controlledAreaTreesCursor.close();
                // Durchgefuehrt
                Map<String, Integer> executedCounts = new LinkedHashMap<>();
                // The three known statuses start at 0, so they appear in this order even without
                // matches. Any other status is added after them.
                executedCounts.put(RP.string(R.string.durchgefuehrt), 0);
                executedCounts.put(RP.string(R.string.verworfen), 0);
                executedCounts.put(RP.string(R.string.geaendert), 0);
                Cursor executedCursor = database.rawQuery("SELECT Execute_Status FROM execute_Massnahmen WHERE GUID_Baum IN (SELECT DISTINCT GUID_Baum FROM control_MobileOutputControl WHERE Type = 'Massnahme' AND Status = 'execute' AND (Datum >= '" + dateFrom + "' AND Datum <= '" + dateTo + "') AND Bearbeiter = '" + CurrentUser.getInstance().getBearbeiter() + "');", null);
                if (executedCursor.moveToFirst()) {
                    do {
                        String teil = executedCursor.getString(0);
                        int count = 1;
                        // Each row adds 1 to its status; a status not seen before starts at 1.
                        if (executedCounts.containsKey(teil)) {
                            count = executedCounts.get(teil) + 1;
                        }
                        executedCounts.put(teil, count);
                    } while (executedCursor.moveToNext());
                }
                statistic.setCounts_mn_executed_user(executedCounts);
                executedCursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
    }

    // region trees and area trees
    public HashMap<String, Integer> queryCountTreesNewUser(String datumStart, String datumEnd) {
        // Map keys are the empty string for the total, each physiology code for single trees,
        // count_area for the number of areas and count_trees_area for their summed Baum_Anzahl.
        List<String> physiologiecodes = CodeTables.getInstance().getAllStringValues(FieldNames.physiologie);

        HashMap<String, Integer> counts = new HashMap<>();

        synchronized (lock) {
            try {
                List<String> guids = new ArrayList<>();
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // Hole Anzahl alle Guids für diese erstellten Bäume
                int count_all = 0;
                // Selects trees that this user created in the date range. Datum is compared as
                // text, so the range bounds must use the same format.
                Cursor treeCursor = database.rawQuery("SELECT DISTINCT GUID_Baum, Baum_Kategorie, Baum_Anzahl FROM tbl_Baum WHERE GUID_Baum IN (SELECT GUID_Baum FROM control_MobileOutputControl WHERE (Type = 'Baum' AND Status = 'new') AND (Datum >= '" + datumStart + "' AND Datum <= '" + datumEnd + "') AND Bearbeiter = '" + CurrentUser.getInstance().getBearbeiter() + "');", null);
                if (treeCursor.moveToFirst()) {
                    do {
                        String guid = treeCursor.getString(0);
                        guids.add(guid);
                        String kategorie = treeCursor.getString(1);
                        // A single tree adds 1 to the total, and an area adds its Baum_Anzahl.
                        // Example: two single trees and one area of 5 give a total of 7. A
                        // category outside the enum throws, and the map keeps only what was filled
                        // up to then.
                        if (CSelectedBaum.Category.valueOf(kategorie) == CSelectedBaum.Category.Einzelbaum) {
                            count_all += 1;
                        } else {
                            count_all += treeCursor.getInt(2);
                        }
                    } while (treeCursor.moveToNext());
                }
                treeCursor.close();
                // Stored under the empty string key, separate from the per-code keys below.
                counts.put("", count_all);
                String guidstring = CUtil.concatGUIDs(guids);
                // Anzahl Einzelbäume
                for (String code : physiologiecodes) {
                    // One count query per physiology code, restricted to the GUIDs found above, so
                    // a code with no trees maps to 0.
                    String query = "SELECT count(*) FROM tbl_Baum WHERE Baum_Kategorie = 'Einzelbaum' AND Physiologie = '" + code + "' AND GUID_Baum IN (" + guidstring + ");";
                    Cursor cursor = database.rawQuery(query, null);
                    if (cursor.moveToFirst()) {
                        counts.put(code, cursor.getInt(0));
                    } else {
                        counts.put(code, 0);
                    }
                    cursor.close();
                }
                // Anzahl Flaechen
                int count_area = 0;
                int count_tree_area = 0;
                // Each area adds 1 to count_area and its Baum_Anzahl to count_trees_area. Example:
                // areas of 5 and 3 give 2 and 8.
                Cursor areaCursor = database.rawQuery("SELECT Baum_Anzahl FROM tbl_Baum WHERE Baum_Kategorie <> 'Einzelbaum' AND GUID_Baum IN (" + guidstring + ");", null);
                if (areaCursor.moveToFirst()) {
                    do {
                        count_area += 1;
                        count_tree_area += areaCursor.getInt(0);
                    } while (areaCursor.moveToNext());
                }
                areaCursor.close();
                counts.put("count_area", count_area);
                counts.put("count_trees_area", count_tree_area);
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return counts;
    }

    /**
     * Same counts as queryCountTreesNewUser, but for trees this user cut in the range, read from
     * cut_Baum.
     */
    public HashMap<String, Integer> queryCountTreesCutUser(String datumStart, String datumEnd) {
        List<String> physiologiecodes = CodeTables.getInstance().getAllStringValues(FieldNames.physiologie);

        HashMap<String, Integer> counts = new HashMap<>();

        synchronized (lock) {
            try {
                List<String> guids = new ArrayList<>();
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // Hole Anzahl alle Guids für diese entfernten Bäume
                int count_all = 0;
                // Filters on Status cut instead of new. There is no DISTINCT, so a cut_Baum row is
                // read once per row that cut_Baum holds for that GUID.
                Cursor treeCursor = database.rawQuery("SELECT GUID_Baum, Baum_Kategorie, Baum_Anzahl FROM cut_Baum WHERE GUID_Baum IN (SELECT GUID_Baum FROM control_MobileOutputControl WHERE (Type = 'Baum' AND Status = 'cut') AND (Datum >= '" + datumStart + "' AND Datum <= '" + datumEnd + "') AND Bearbeiter = '" + CurrentUser.getInstance().getBearbeiter() + "');", null);
                if (treeCursor.moveToFirst()) {
                    do {
                        String guid = treeCursor.getString(0);
                        guids.add(guid);
                        String kategorie = treeCursor.getString(1);
                        if (CSelectedBaum.Category.valueOf(kategorie) == CSelectedBaum.Category.Einzelbaum) {
                            count_all += 1;
                        } else {
                            count_all += treeCursor.getInt(2);
                        }
                    } while (treeCursor.moveToNext());
                }
                treeCursor.close();
                counts.put("", count_all);
                String guidstring = CUtil.concatGUIDs(guids);
                // Anzahl Einzelbäume
                for (String code : physiologiecodes) {
                    String query = "SELECT count(*) FROM cut_Baum WHERE Baum_Kategorie = 'Einzelbaum' AND Physiologie = '" + code + "' AND GUID_Baum IN (" + guidstring + ");";
                    Cursor cursor = database.rawQuery(query, null);
                    if (cursor.moveToFirst()) {
                        counts.put(code, cursor.getInt(0));
                    } else {
                        counts.put(code, 0);
                    }
                    cursor.close();
                }
                // Anzahl Flaechen
                int count_area = 0;
                int count_tree_area = 0;
                Cursor areaCursor = database.rawQuery("SELECT Baum_Anzahl FROM cut_Baum WHERE Baum_Kategorie <> 'Einzelbaum' AND GUID_Baum IN (" + guidstring + ");", null);
                if (areaCursor.moveToFirst()) {
                    do {
                        count_area += 1;
                        count_tree_area += areaCursor.getInt(0);
                    } while (areaCursor.moveToNext());
                }
                areaCursor.close();
                counts.put("count_area", count_area);
                counts.put("count_trees_area", count_tree_area);
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return counts;
    }

    /**
     * Same counts as queryCountTreesNewUser, but for trees with control change sets by this user
     * in the range.
     */
    public HashMap<String, Integer> queryCountTreesControlledUser(String datumStart, String datumEnd) {
        List<String> physiologiecodes = CodeTables.getInstance().getAllStringValues(FieldNames.physiologie);

        HashMap<String, Integer> counts = new HashMap<>();

        synchronized (lock) {
            try {
                List<String> guids = new ArrayList<>();
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                // Hole Anzahl aller Guids für Kontrollen
                int count_all = 0;
                Cursor treeCursor = database.rawQuery("SELECT DISTINCT GUID_Baum, Baum_Kategorie, Baum_Anzahl FROM tbl_Baum WHERE GUID_Baum IN (SELECT DISTINCT GUID_Baum FROM control_MobileOutputControl WHERE Type = 'Kontrolle' AND (Datum >= '" + datumStart + "' AND Datum <= '" + datumEnd + "') AND Bearbeiter = '" + CurrentUser.getInstance().getBearbeiter() + "');", null);
                if (treeCursor.moveToFirst()) {
                    do {
                        String guid = treeCursor.getString(0);
                        guids.add(guid);
                        String kategorie = treeCursor.getString(1);
                        if (CSelectedBaum.Category.valueOf(kategorie) == CSelectedBaum.Category.Einzelbaum) {
                            count_all += 1;
                        } else {
                            count_all += treeCursor.getInt(2);
                        }
                    } while (treeCursor.moveToNext());
                }
                treeCursor.close();
                counts.put("", count_all);
                String guidstring = CUtil.concatGUIDs(guids);
                // Anzahl Einzelbäume
                for (String code : physiologiecodes) {
                    // Joins through tbl_Kontrollen, so a single tree with several control rows is
                    // counted once per row.
                    String query = "SELECT count(*) FROM tbl_Kontrollen " +
                            "INNER JOIN tbl_Baum ON tbl_Baum.Guid_Baum = tbl_Kontrollen.Guid_Baum " +
                            "WHERE tbl_Baum.Baum_Kategorie = 'Einzelbaum' AND tbl_Baum.Physiologie = '" + code + "' " +
                            "AND tbl_Kontrollen.GUID_Baum IN (" + guidstring + ");";
                    Cursor cursor = database.rawQuery(query, null);
                    if (cursor.moveToFirst()) {
                        counts.put(code, cursor.getInt(0));
                    } else {
                        counts.put(code, 0);
                    }
                    cursor.close();
                }
                // Anzahl Flaechen
                int count_area = 0;
                int count_tree_area = 0;
                Cursor areaCursor = database.rawQuery("SELECT Baum_Anzahl FROM tbl_Baum WHERE Baum_Kategorie <> 'Einzelbaum' AND GUID_Baum IN (" + guidstring + ");", null);
                if (areaCursor.moveToFirst()) {
                    do {
                        count_area += 1;
                        count_tree_area += areaCursor.getInt(0);
                    } while (areaCursor.moveToNext());
                }
                areaCursor.close();
                counts.put("count_area", count_area);
                counts.put("count_trees_area", count_tree_area);
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return counts;
    }

    // endregion

    public int queryCountMeasuresExecutedUser(String startString, String endString) {
        // Counts execute change sets of Massnahme type by this user in the range; 0 is returned on
        // failure.
        synchronized (lock) {
            int count = 0;
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT count(*) FROM control_MobileOutputControl WHERE Type = 'Massnahme' AND (Datum >= '" + startString + "' AND Datum <= '" + endString + "') AND Bearbeiter = '" + CurrentUser.getInstance().getBearbeiter() + "' AND Status = 'execute';";
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        count = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
            return count;
        }
    }

    /**
     * True when another tree, one with a different GUID_Baum, already uses this number. The tree
     * itself is left out, so re-saving it does not count as a duplicate.
     */
    public boolean hasDoubleNummer(String guid_baum, int baumnummer) {
        synchronized (lock) {
            int count = 0;
            boolean result = false;
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                String query = "SELECT count(*) FROM tbl_Baum WHERE Nummer = " + baumnummer + " AND GUID_Baum <> '" + guid_baum + "';";
                Cursor cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        count = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
            if (count > 0) {
                result = true;
            }
            return result;
        }
    }

    /**
     * Builds the comma-separated VALUES list for one row in the field order of the table's
     * Metadata. Empty or null values become the SQL literal null; other values go through
     * getStringForDB.
     */
    private String getValuesFromAttributes(Map<String, Object> map, String tableName) {
        StringBuilder values = new StringBuilder();
        String delimiter = "";
        Object nummer = null;
        for (Field field : Metadata.getInstance().getTable(tableName).getFields()) {
            String fieldname = field.getName();
            Object value = map.get(fieldname);
            switch (fieldname) {
                case "Nummer":
                    nummer = value; // merke Nummer für X (Verwende das Feld Nummer nicht direkt)
                    break;
                // Nummer is written just before X rather than at its own position. Example: fields
                // [G, Nummer, X, Y] with Nummer 12 give G, 12, X, Y. If X came before Nummer, null
                // would be written and Nummer would be lost.
                case "X": // bei X zuvor noch die Nummer ergänzen
                    values.append(delimiter);
                    if (nummer != null && !nummer.toString().isEmpty()) {
                        values.append(CUtil.getStringForDB(nummer));
                    } else {
                        values.append("null");
                    }
                    values.append(", ");
                    // An empty string counts as missing, so an empty X is stored as null, not as
                    // text.
                    if (value != null && !value.toString().isEmpty()) {
                        values.append(CUtil.getStringForDB(value));
                    } else {
                        values.append("null");
                    }
                    delimiter = ", ";
                    break;
                default:
                    values.append(delimiter);
                    if (value != null && !value.toString().isEmpty()) {
                        values.append(CUtil.getStringForDB(value));
                    } else {
                        values.append("null");
                    }
                    delimiter = ", ";
                    break;
            }
        }
        return values.toString();
    }

    /**
     * Copies each listed column into a map by the stored type of the current row. Integers become
     * Integer, floats become Double, and anything else becomes String. NULL columns map to null.
     */
    private Map<String, Object> getAttributesFromCursor(Cursor cursor, List<String> fieldnames) {
        Map<String, Object> result = new HashMap<>();
        try {
            for (String fieldname : fieldnames) {
                int index = cursor.getColumnIndex(fieldname);
                int field_type = cursor.getType(index);
                // On an error, the fields read so far are returned and the rest are missing from
                // the map.
                switch (field_type) { // Returned column data type
                    case Cursor.FIELD_TYPE_INTEGER:
                        if (cursor.isNull(index)) {
                            result.put(fieldname, null);
                        } else {
                            result.put(fieldname, cursor.getInt(index));
                        }
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        result.put(fieldname, cursor.getDouble(index));
                        break;
                    default: // 0, 3, 4
                        result.put(fieldname, cursor.getString(index));
                        break;
                }
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return result;
    }
    // endregion

    // region UPLOAD and MOBILE
    public List<String> queryGuidsFromMobileOutputControl() {
        // Returns every GUID_Output, whether or not it has already been uploaded.
        List<String> guids = new ArrayList<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                Cursor cursor = database.rawQuery("SELECT GUID_Output FROM control_MobileOutputControl", null);
                if (cursor.moveToFirst()) {
                    do {
                        guids.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return guids;
    }

    /**
     * Packages all header rows and stored statements as two ServiceItems with ids 5 and 6, the
     * same ids that createDB reads back.
     */
    List<ServiceItem> getDataForUpload() {
        // Collected before taking the lock; that call locks and closes on its own, so the handle
        // is not shared across the two steps.
        String concatguids = CUtil.concatGUIDs(getInstance().queryGuidsFromMobileOutputControl());
        List<ServiceItem> itemlist = new ArrayList<>();
        synchronized (lock) {
            try {
                database = CContext.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                StringBuilder statement = new StringBuilder();
                // ControlMobileOutput Control
                statement.append("SELECT * FROM control_MobileOutputControl WHERE GUID_Output IN (").append(concatguids).append(");");
                Cursor outputControlCursor = database.rawQuery(statement.toString(), null);
                List<Control_MobileOutputControl> items_moc = new ArrayList<>();
                if (outputControlCursor.moveToFirst()) {
                    do {
                        Control_MobileOutputControl item = new Control_MobileOutputControl();
                        item.id = outputControlCursor.getString(outputControlCursor.getColumnIndex("Id"));
                        item.guid_output = outputControlCursor.getString(outputControlCursor.getColumnIndex("GUID_Output"));
                        item.guid_baum = outputControlCursor.getString(outputControlCursor.getColumnIndex("GUID_Baum"));
                        item.status = outputControlCursor.getString(outputControlCursor.getColumnIndex("Status"));
                        item.datum = outputControlCursor.getString(outputControlCursor.getColumnIndex("Datum"));
                        item.bearbeiter = outputControlCursor.getString(outputControlCursor.getColumnIndex("Bearbeiter"));
                        item.type = outputControlCursor.getString(outputControlCursor.getColumnIndex("Type"));
                        item.upload = outputControlCursor.getString(outputControlCursor.getColumnIndex("Upload"));
                        items_moc.add(item);
                    } while (outputControlCursor.moveToNext());
                }
                ServiceItem service_item_moc = new ServiceItem();
                // Id 5 carries the header rows, with every column read as text.
                service_item_moc.table_id = "5";
                service_item_moc.data = items_moc;
                itemlist.add(service_item_moc);
                outputControlCursor.close();
                // ControlMobileOutput
                statement.setLength(0);
                // rowid order keeps the statements in the order they were stored. A change set's
                // DELETEs must run before its INSERTs, as they did locally.
                statement.append("SELECT * FROM control_MobileOutput WHERE GUID_Output IN (").append(concatguids).append(") ORDER BY rowid;");
                Cursor outputCursor = database.rawQuery(statement.toString(), null);
                List<Control_MobileOutput> items_mo = new ArrayList<>();
                if (outputCursor.moveToFirst()) {
                    do {
                        Control_MobileOutput item = new Control_MobileOutput();
                        item.id = outputCursor.getString(outputCursor.getColumnIndex("Id"));
                        item.guid_output = outputCursor.getString(outputCursor.getColumnIndex("GUID_Output"));
                        item.statement = outputCursor.getString(outputCursor.getColumnIndex("Statement"));
                        items_mo.add(item);
                    } while (outputCursor.moveToNext());
                }
                ServiceItem service_item_mo = new ServiceItem();
                // Id 6 carries the stored SQL text, grouped by GUID_Output.
                service_item_mo.table_id = "6";
                service_item_mo.data = items_mo;
                itemlist.add(service_item_mo);
                outputCursor.close();
            } catch (Exception e) {
                ExceptionController.logException(e);
            } finally {
                closeDatabase();
            }
        }
        return itemlist;
    }

    /**
     * Marks every pending change set as uploaded. saveDBTransactions only merges with rows where
     * Upload is 0, so later edits start new change sets.
     */
    void setUploadStatus() {
        StringBuilder commandMoc = new StringBuilder();
        commandMoc.append("UPDATE control_MobileOutputControl SET Upload = 1 WHERE Upload = 0;");
        executeNonQueryStatements(Arrays.asList(commandMoc.toString()));
    }
    // endregion

    public void copyDBToExternalStorage4() {
        // SQLite-Datei sichern und den Dateipfad merken
        try {
            // The backup runs only when external storage is mounted and writable; otherwise
            // nothing happens and no error is raised.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File exStorage = new File(CUtil.getExternalStorageDirectory());
                if (exStorage.canWrite()) {
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
                    // The time stamp in the file name gives each backup a name of its own.
                    // Example: a backup at 14:05:09 on a given day gets that day's yyyyMMdd
                    // followed by _140509.
                    String backupPath = "/Storage/abk4_db_sicherung_vom_" + timeStamp;

                    File currentDB = CContext.getContext().getDatabasePath(dbName);
                    File backupDB = new File(exStorage, backupPath);
                    // Erzeuge Storage-Ordner
                    File storage = new File(CUtil.getExternalStorageDirectory() + "/Storage");
                    // The Storage folder must exist before the FileOutputStream opens, since the
                    // backup file is created inside it.
                    if (!storage.exists()) {
                        storage.mkdir();
                    }

                    try (FileInputStream inStream = new FileInputStream(currentDB);
                         FileOutputStream outStream = new FileOutputStream(backupDB)) {
                        FileChannel inc = inStream.getChannel();
                        FileChannel outc = outStream.getChannel();
                        // Copies the whole file in one transferFrom call; both streams are closed
                        // by try-with-resources.
                        outc.transferFrom(inc, 0, inc.size());
                    }

                    FileController.scanFile(backupDB.getPath());

                    // Stores the backup path relative to the external storage directory, not the
                    // full path, under externalDBPath in UserSettings.
                    SharedPreferences.Editor editor = CContext.getContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit();
                    editor.putString("externalDBPath", backupPath);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

}
