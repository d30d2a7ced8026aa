/*
 * Wraps every request the app sends to its web service and its photo-sync server as static
 * methods, and turns each reply into model objects, local database changes or files. Each request
 * builds a map of named parameters and hands it to a NetworkBackGroundTask on the shared thread
 * pool, then waits for the reply with get(), so every call is synchronous for its caller.
 * checkResponse turns empty or failure replies into exceptions before parsing. The static cataster
 * name, control item and sync-license holder carry state from one call to the next.
 * getLicenseSyncDocu must succeed before the photo methods have a usable sync URL and size.
 */
package com.evnoren.arbokatapp.control;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.asynctasks.NetworkBackGroundTask;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.LicenseException;
import com.evnoren.arbokatapp.model.MediaStoreItem;
import com.evnoren.arbokatapp.model.ServiceItems.Control_MobileCreate;
import com.evnoren.arbokatapp.model.ServiceItems.Control_MobileInput;
import com.evnoren.arbokatapp.model.ServiceItems.Control_MobileOutput;
import com.evnoren.arbokatapp.model.ServiceItems.Control_MobileOutputControl;
import com.evnoren.arbokatapp.model.ServiceItems.Control_UserCloud;
import com.evnoren.arbokatapp.model.ServiceItems.FotoSyncInfo;
import com.evnoren.arbokatapp.model.ServiceItems.KontrollvorgangItem;
import com.evnoren.arbokatapp.model.ServiceItems.LicenseServiceDataItem;
import com.evnoren.arbokatapp.model.ServiceItems.LicenseSyncDocu;
import com.evnoren.arbokatapp.model.ServiceItems.ServiceItem;
import com.evnoren.arbokatapp.model.item.MapItem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all Functions from the interface-gateway (Web-Service)
 */
public class igService {

    /**
     * Cancel flag for the photo transfer loops. downloadImage and uploadImage reset it to false
     * when they start and check it after each file, so setting it stops a running transfer only
     * after the current file has finished.
     */
    public static boolean cancelAction = false;

    /**
     * Cataster name that is sent with most requests, as Parameter7 or Parameter3. It must be set
     * before those methods are called.
     */
    public static String KATASTERNAME;
    /**
     * Current control item. Its getName() result is sent as Parameter9, and downloadKV,
     * downloadKVComplete and uploadKV call getName() on it without a null check.
     */
    public static KontrollvorgangItem KONTROLLVORGANGITEM;
    /**
     * Placeholder holder for the sync URL and storage size until getLicenseSyncDocu replaces it
     * with values from the server. isFotoSyncEnabled and every photo request read it.
     */
    private static LicenseSyncDocu licenseSyncDocu = new LicenseSyncDocu("", 0);


    /**
     * Checks the license and returns the flag together with the cataster names. When the request
     * fails and a local database exists, only the two known server texts are rethrown, as
     * LicenseException with a localized text. Any other error is swallowed and null is returned.
     * Without a local database the original exception is rethrown.
     */
    public static LicenseServiceDataItem getLicenseAndKatasternamen(
            String kundenNr, String cloudId, String father, String user) throws Exception {
        LicenseServiceDataItem result = null;

        try {
            String operationType;

            Map<String, String> parameters = new HashMap<>();

            // Demo users get a different operation code and send no user in Parameter5.
            if (CurrentUser.getInstance().isDemoUser()) {
                operationType = "CHDU";
            } else {
                operationType = "AL1";
                parameters.put("Parameter5", user);
            }
            parameters.put("OperationType", operationType);
            parameters.put("Parameter1", kundenNr);
            parameters.put("Parameter2", cloudId);
            parameters.put("Parameter3", RP.string(R.string.product_name));
            parameters.put("Parameter4", father);
            // The control item name is only sent when a local database exists and an item is
            // selected.
            if (LocalDBHandler.getInstance().checkIfDatabaseExist() && KONTROLLVORGANGITEM != null) {
                parameters.put("Parameter9", KONTROLLVORGANGITEM.getName());
            }
            parameters.put("Parameter15", CUtil.getVersionName());

            String url = RP.string(R.string.interface_url);
            // get() blocks the calling thread until the background task has produced the reply
            // string.
            NetworkBackGroundTask serviceRequestTask = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_license).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, parameters);
            String response = serviceRequestTask.get();
            checkResponse(response);

            // A reply without the "-#-" separator counts as an error reply. Its text is embedded
            // in the exception message.
            if (response.contains("-#-")) {
                String[] dataArray = response.split("-#-");

                // The first field is the license flag. A value that is not numeric throws
                // NumberFormatException, which goes through the catch below.
                int licensedUser = Integer.parseInt(dataArray[0]);

                List<String> listKatasternamen = new ArrayList<>();
                // Cataster names are only read when the flag is 1. Any other flag gives an empty
                // list.
                if (licensedUser == 1) {
                    if (dataArray.length > 1) {
                        // Arrays.asList returns a fixed-size list, so it is copied into an
                        // ArrayList before remove(0) is called. For example, the reply "1-#-#A#B"
                        // splits into "1" and "#A#B", then into "", "A", "B", and dropping index 0
                        // leaves A and B.
                        List<String> listener = Arrays.asList(dataArray[1].split("#"));
                        listKatasternamen.addAll(listener);
                        listKatasternamen.remove(0);
                    }
                }
                result = new LicenseServiceDataItem(licensedUser, listKatasternamen);
            } else {
                throw new Exception(RP.string(R.string.hinweis_server_1) + ": " + RP.string(R.string.hinweis_server_2) + " " + response + ")");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (LocalDBHandler.getInstance().checkIfDatabaseExist()) {
                // Only these two server texts are translated. Each one is swapped for its
                // localized text inside the original message, so any surrounding text is kept.
                if (e.getMessage() != null && (e.getMessage().contains("Die angegebene Kundennummer existiert nicht") || e.getMessage().contains("Der angegebene Nutzer ist nicht lizenziert"))) {
                    if (e.getMessage().contains("Die angegebene Kundennummer existiert nicht")) {
                        throw new LicenseException(e.getMessage().replace("Die angegebene Kundennummer existiert nicht", RP.string(R.string.hinweis_server_3)));
                    } else {
                        throw new LicenseException(e.getMessage().replace("Der angegebene Nutzer ist nicht lizenziert", RP.string(R.string.hinweis_server_4)));
                    }
                }
            } else {
                throw e;
            }
        }
        return result;
    }

    /**
     * fragt SyncDocu vom Server ab.
     **/
    public static void getLicenseSyncDocu(String kundenNr, String cloudId) {
        // Loads the sync URL and the storage size from the server. Any failure is only logged and
        // leaves the previous licenseSyncDocu in place.
        try {
            String operationType = "SyncDocu";
            Map<String, String> parameters = new HashMap<>();
            parameters.put("OperationType", operationType);
            parameters.put("Parameter1", kundenNr);
            parameters.put("Parameter2", cloudId);
            parameters.put("Parameter3", RP.string(R.string.product_name));

            String url = RP.string(R.string.interface_url);
            NetworkBackGroundTask task = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_license).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, parameters);
            String response = task.get();
            checkResponse(response);

            // The expected reply is "url-#-size", for example "u-#-1024", which gives
            // LicenseSyncDocu("u", 1024). A reply with only one field leaves the holder unchanged.
            if (response.contains("-#-")) {
                String[] dataArray = response.split("-#-");
                if (dataArray.length > 1) {
                    licenseSyncDocu = new LicenseSyncDocu(dataArray[0], Long.parseLong(dataArray[1]));
                }
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Fetches the control items for the cloud. Only the entry with table_id "1" is deserialized.
     * If no such entry exists the result is null, and if there are several the last one wins. All
     * errors are printed and rethrown unchanged.
     */
    public static List<KontrollvorgangItem> getKVs(String cloudId, String demoUser, String pruefungsnummer) throws Exception {
        List<KontrollvorgangItem> kvs = null;
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("OperationType", "D1");
            parameters.put("Parameter2", cloudId);
            parameters.put("Parameter3", RP.string(R.string.product_name));
            parameters.put("Parameter4", demoUser);
            parameters.put("Parameter5", pruefungsnummer);
            parameters.put("Parameter7", KATASTERNAME);
            parameters.put("Parameter15", CUtil.getVersionName());

            // This task type gets only the parameter map and no URL, unlike the post_license
            // calls.
            NetworkBackGroundTask task = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_zip_string).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
            String response = task.get();
            checkResponse(response);

            // The reply is a JSON array of objects, each with a "table_id" and a "data" string
            // that holds its own JSON list.
            JSONArray serviceResponse = new JSONArray(response);
            for (int i = 0; i < serviceResponse.length(); i++) {
                JSONObject content = serviceResponse.getJSONObject(i);
                String tableNumber = content.getString("table_id");

                if (tableNumber.equals("1")) {
                    String json = content.getString("data");

                    Gson gson = new GsonBuilder().serializeNulls().create();
                    Type type = new TypeToken<List<KontrollvorgangItem>>() {
                    }.getType();
                    kvs = gson.fromJson(json, type);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return kvs;
    }


    /**
     * Fetches the map layers for the current cataster and cloud. Parsing works the same way as in
     * getKVs, so it returns null when no table "1" is present. Errors are rethrown as a plain
     * Exception that carries only the message.
     */
    public static List<MapItem> getAppdataServices() throws Exception {
        List<MapItem> mapItemList = null;
        try {

            Map<String, String> parameters = new HashMap<>();
            parameters.put("OperationType", "MD1");
            parameters.put("Parameter2", CProperties.CLOUDID);
            parameters.put("Parameter7", KATASTERNAME);
            parameters.put("Parameter15", CUtil.getVersionName());

            NetworkBackGroundTask task = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_zip_string).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
            String response = task.get();
            checkResponse(response);

            JSONArray serviceResponse = new JSONArray(response);
            for (int i = 0; i < serviceResponse.length(); i++) {
                JSONObject content = serviceResponse.getJSONObject(i);
                String tableNumber = content.getString("table_id");

                if (tableNumber.equals("1")) {
                    String json = content.getString("data");

                    Gson gson = new GsonBuilder().serializeNulls().create();
                    Type type = new TypeToken<List<MapItem>>() {
                    }.getType();
                    mapItemList = gson.fromJson(json, type);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
        return mapItemList;
    }


    /**
     * Downloads the tables of one control item and wraps each one in a ServiceItem that holds its
     * table id and its typed list. Table ids 2 to 6 each map to their own model type, and any
     * other id is skipped. An OutOfMemoryError while parsing is turned into an Exception that
     * names the control item.
     */
    public static List<ServiceItem> downloadKV(String Nr_Kontrollvorgang) throws Exception {
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("OperationType", "AD1");
            parameters.put("Parameter2", Nr_Kontrollvorgang);
            parameters.put("Parameter3", RP.string(R.string.product_name));
            parameters.put("Parameter7", KATASTERNAME);
            parameters.put("Parameter9", KONTROLLVORGANGITEM.getName());
            parameters.put("Parameter15", CUtil.getVersionName());

            NetworkBackGroundTask task = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_zip_string).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
            String response = task.get();
            checkResponse(response);

            // A single Gson instance is used for all tables. Only the target Type changes from one
            // entry to the next.
            Gson gson = new GsonBuilder().serializeNulls().create();

            List<ServiceItem> serviceItems = new ArrayList<>();
            JSONArray serviceResponse = new JSONArray(response);
            for (int i = 0; i < serviceResponse.length(); i++) {
                JSONObject content = serviceResponse.getJSONObject(i);
                String tableNumber = content.getString("table_id");
                String json = content.getString("data");

                ServiceItem item = new ServiceItem();
                Type type = null;

                switch (tableNumber) {
                    case "3":
                        type = new TypeToken<List<Control_MobileCreate>>() {
                        }.getType();
                        break;
                    case "4":
                        type = new TypeToken<List<Control_MobileInput>>() {
                        }.getType();
                        break;
                    case "5":
                        type = new TypeToken<List<Control_MobileOutputControl>>() {
                        }.getType();
                        break;
                    case "6":
                        type = new TypeToken<List<Control_MobileOutput>>() {
                        }.getType();
                        break;
                    case "2":
                        type = new TypeToken<List<Control_UserCloud>>() {
                        }.getType();
                        break;
                }

                // A null type means the table id had no case above, so that entry is dropped from
                // the result.
                if (type != null) {
                    item.table_id = tableNumber;
                    item.data = gson.fromJson(json, type);
                    serviceItems.add(item);
                }
            }
            return serviceItems;

        } catch (OutOfMemoryError me) {
            throw new Exception(KONTROLLVORGANGITEM.getName() + ": " + RP.string(R.string.hinweis_server_5));
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(RP.string(R.string.hinweis_server_6) + " " + RP.string(R.string.hinweis_fehlermeldung) + ": " + e.getMessage());
        }
    }


    /**
     * Asks the server to finish the download of the current control item. The reply must contain
     * "Ok". On any failure the local database is deleted before the wrapped exception is thrown,
     * so a partly downloaded control item does not stay on the device.
     */
    public static void downloadKVComplete(String cloudId, String father) throws Exception {
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("OperationType", "AD2");
            parameters.put("Parameter1", CProperties.KUNDENNR);
            parameters.put("Parameter2", cloudId);
            parameters.put("Parameter3", RP.string(R.string.product_name));
            parameters.put("Parameter4", father);
            parameters.put("Parameter7", KATASTERNAME);
            parameters.put("Parameter9", KONTROLLVORGANGITEM.getName());
            parameters.put("Parameter15", CUtil.getVersionName());

            String url = RP.string(R.string.interface_url);
            NetworkBackGroundTask task = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_license).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, parameters);
            String response = task.get();
            checkResponse(response);

            if (!response.contains("Ok")) {
                throw new Exception(RP.string(R.string.hinweis_server_1));
            }

        } catch (Exception e) {
            e.printStackTrace();
            LocalDBHandler.getInstance().deleteArbokatDatabase();
            throw new Exception(RP.string(R.string.hinweis_server_6) + " " + RP.string(R.string.hinweis_fehlermeldung) + ": " + e.getMessage());
        }

    }


    /**
     * Requests a vector data file by its URL file name and map name. Apart from the checkResponse
     * call, the reply is not used here.
     */
    public static void downloadVectordata(MapItem mapItem) throws Exception {
        try {
            TimeSetter.start();
            Map<String, String> parameters = new HashMap<>();
            parameters.put("OperationType", "VD1");
            parameters.put("Parameter13", mapItem.getURL_Filename());
            parameters.put("name", mapItem.getName());

            NetworkBackGroundTask task = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_zip).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
            String response = task.get();
            checkResponse(response);
            TimeSetter.stop("download Vectordata");
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(RP.string(R.string.hinweis_server_6) + " " + RP.string(R.string.hinweis_fehlermeldung) + ": " + e.getMessage());
        }

    }


    /**
     * Uploads all pending local data for the current control item as one zipped JSON text file.
     * The given row index is sent as Parameter11. The local rows are only marked as uploaded after
     * checkResponse has accepted the reply.
     */
    public static void uploadKV(int doubleDatabase_row_index) throws Exception {
        try {
            // Uses the app's external files directory as the folder for the temporary upload file.
            // It is created if it is missing.
            File sharedFolder = new File(CContext.getContext().getExternalFilesDir(null).getAbsolutePath());
            if (!sharedFolder.exists()) sharedFolder.mkdirs();
            TimeSetter.start();

            Map<String, String> parameters = new HashMap<>();
            parameters.put("OperationType", "AU1");
            parameters.put("Parameter1", CProperties.KUNDENNR);
            parameters.put("Parameter2", CProperties.CLOUDID);
            parameters.put("Parameter3", RP.string(R.string.product_name));
            parameters.put("Parameter4", CurrentUser.getInstance().getBearbeiter());
            parameters.put("Parameter7", KATASTERNAME);
            parameters.put("Parameter9", KONTROLLVORGANGITEM.getName());
            parameters.put("Parameter11", String.valueOf(doubleDatabase_row_index));
            parameters.put("Parameter15", CUtil.getVersionName());

            // The progress steps 1, 2 and 3 mark: data read from the database, reply received, and
            // upload status written.
            List<ServiceItem> listForUpload = LocalDBHandler.getInstance().getDataForUpload();
            Progress.setProgress(1);

            Gson gson = new Gson();
            String json = gson.toJson(listForUpload);
            // createTempFile gives each upload a unique name, so two runs do not overwrite each
            // other's text file.
            File txtFile = File.createTempFile("uploadKV", ".txt", sharedFolder);
            try {
                FileWriter fileWriter = new FileWriter(txtFile);
                fileWriter.append(json);

                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                ExceptionController.logException(e);
                throw e;
            }

            // The text file is zipped, and the zip is what gets posted. The last argument false is
            // passed to the post_file task, while photo uploads pass true.
            File zipFile = FileController.createZipFileFromFile(txtFile);
            NetworkBackGroundTask task = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RP.string(R.string.interface_url), parameters, zipFile, false);
            String response = task.get();
            Progress.setProgress(2);

            checkResponse(response);

            // The status is only set after checkResponse, so a failed upload leaves the rows
            // pending and they are sent again on the next upload.
            LocalDBHandler.getInstance().setUploadStatus();
            Progress.setProgress(3);
            //Del filess
            txtFile.delete();
            zipFile.delete();
            TimeSetter.stop("post");
        } catch (Exception e) {
            // The error is logged, and written to the app log file with the method name, before it
            // is rethrown with a localized prefix.
            ExceptionController.logException(e);
            ArbokatLog.createOrWriteLogFile("igInterface: uploadKV: " + e.getMessage());

            throw new Exception(RP.string(R.string.hinweis_server_7) + " " + RP.string(R.string.hinweis_fehlermeldung) + ": " + e.getMessage());
        }

    }


    /**
     * Funktion aus Demo-Version
     */
    public static String sendEmail(String username, String usermail, String telefon, String cloud_id, String kundenname) {
        // Sends the demo registration data and returns the raw reply. The reply is not passed
        // through checkResponse. On failure the exception is shown to the user and an empty string
        // is returned.
        String result = "";
        try {
            String url = RP.string(R.string.interface_url);

            Network.checkInternetAccessAndConnection();
            Map<String, String> parameters = new HashMap<>();
            parameters.put("OperationType", "CRDU");
            parameters.put("Parameter3", RP.string(R.string.product_name));
            parameters.put("ParameterDemo1", usermail);
            parameters.put("ParameterDemo2", username);
            parameters.put("ParameterDemo3", telefon);
            parameters.put("ParameterDemo4", cloud_id);
            parameters.put("ParameterDemo5", kundenname);

            NetworkBackGroundTask serviceRequestTask = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_license).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, parameters);
            result = serviceRequestTask.get();

        } catch (Exception e) {
            ExceptionController.showException(e);
        }
        return result;
    }


    /**
     * Reports the stored privacy consent date to the server once per cataster and e-mail pair. The
     * preferences file is named by joining the cataster and the e-mail. The method returns early
     * once the server flag has been stored as 1, and sends nothing while no date has been
     * recorded, which is marked by -1.
     */
    public static void sendDatenschutz(String customer, String email, String kataster) {
        try {
            Network.checkInternetAccessAndConnection(); // Just for omitting to start a task if there is no internet access.
            SharedPreferences sharedPref = CContext.getContext().getSharedPreferences(
                    kataster + email, Context.MODE_PRIVATE);
            if (sharedPref.getInt("datenschutz_server_updated", 0) == 1) return;
            long datenschutzDatum = sharedPref.getLong("datenschutz_datum", -1);
            if (datenschutzDatum != -1) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(datenschutzDatum);
                // The consent time in milliseconds is formatted with the shared MySQL date-time
                // format before it is sent.
                String timestamp = CProperties.DATETIMEFORMAT_DATE_TIME_MYSQL.format(calendar.getTime());
                String demo = CurrentUser.getInstance().isDemoUser() ? "1" : "0";

                String url = RP.string(R.string.license_url_datenschutz);
                Map<String, String> parameters = new HashMap<>();
                parameters.put("Parameter1", RP.string(R.string.product_name));
                parameters.put("Parameter2", customer);
                parameters.put("Parameter3", kataster);
                parameters.put("Parameter4", timestamp);
                parameters.put("Parameter5", demo);

                NetworkBackGroundTask serviceRequestTask = (NetworkBackGroundTask)
                        new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_license)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, parameters);
                String result = serviceRequestTask.get();
                if (result != null) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The reply must be an integer. It is stored as the flag, so a reply of 1
                    // stops later sends and any other number lets the next call try again. A reply
                    // that is not numeric throws, and the exception is only logged.
                    editor.putInt("datenschutz_server_updated", Integer.parseInt(result));
                    editor.apply();
                }
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    // fotoSync
    public static boolean isFotoSyncEnabled() {
        // Photo sync is offered only when the holder loaded by getLicenseSyncDocu reports a sync
        // license.
        return licenseSyncDocu.hasLicenseSyncDocu();
    }

    /**
     * Builds the download request for the current cataster. It collects document names from the
     * database, leaves out the ones already in the local photo folder, and asks the sync server
     * for their sizes. The result always holds exactly one FotoSyncInfo, the first element of the
     * reply. An empty reply list makes get(0) throw.
     */
    public static List<FotoSyncInfo> getDownloadInfo(Activity owner) throws Exception {
        // Local folders and map keys use the encoded cataster name, while the server receives
        // KATASTERNAME as it is.
        String kataster = CUtil.encodeKatasternamen(KATASTERNAME);
        List<FotoSyncInfo> result = new ArrayList<>();

        Map<String, List<MediaStoreItem>> katasternameFotoMap;
        katasternameFotoMap = FileController.getFotoNamesFromDirectory(owner, FileController.getPathFoto(owner), kataster);


        Set<MediaStoreItem> dokumenteNames = LocalDBHandler.getInstance().queryDokumenteNames(owner);
        List<MediaStoreItem> fotoNamesList = new ArrayList<>();


        if (katasternameFotoMap.containsKey(kataster)) {
            fotoNamesList = katasternameFotoMap.get(kataster);
            if (fotoNamesList != null) {
                // Removing files that already exist depends on how MediaStoreItem defines
                // equality. For example, documents {a, b, c} with a local {a} leave b and c to
                // request.
                dokumenteNames.removeAll(fotoNamesList);
            }
        }

        // The remaining names are joined with "-#-" using each item's toString(), for example
        // "b-#-c".
        String names = TextUtils.join("-#-", dokumenteNames);

        Map<String, String> parameters = new HashMap<>();
        parameters.put("OperationType", "DownloadSize1");
        parameters.put("Parameter1", CProperties.CLOUDID);
        parameters.put("Parameter2", RP.string(R.string.product_name));
        parameters.put("Parameter3", KATASTERNAME);
        parameters.put("Parameter4", names);

        NetworkBackGroundTask task = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_license).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, licenseSyncDocu.getUrl(), parameters);
        String response = task.get();

        Gson gson = new Gson();
        Type type = new TypeToken<List<FotoSyncInfo>>() {
        }.getType();
        List<FotoSyncInfo> fotoSyncInfoList = gson.fromJson(response, type);

        fotoSyncInfoList.get(0).setKataster_name(KATASTERNAME);
        // The stored items are the photos already on the device, not the ones still to download.
        // The list is empty when the folder has no entry for this cataster.
        fotoSyncInfoList.get(0).setMediaStoreItems(fotoNamesList);
        result.add(fotoSyncInfoList.get(0));

        return result;
    }

    /**
     * Creates one FotoSyncInfo for each cataster key that the sync folder scan returns, holding
     * that key's photos. This is the input for checkUploadImage.
     */
    public static List<FotoSyncInfo> getUploadInfo(Activity owner, String kataster) throws Exception {
        List<FotoSyncInfo> result = new ArrayList<>();
        Map<String, List<MediaStoreItem>> katasternameFotoMap = FileController.getFotoNamesFromDirectory(owner, FileController.getPathFotoSync(owner) + kataster, kataster);

        for (String key : katasternameFotoMap.keySet()) {
            FotoSyncInfo fotoSyncInfo = new FotoSyncInfo();
            fotoSyncInfo.setMediaStoreItems(katasternameFotoMap.get(key));
            fotoSyncInfo.setKataster_name(key);
            result.add(fotoSyncInfo);
        }

        return result;
    }

    /**
     * Checks whether an upload is possible and asks the user to confirm it. It stops with a
     * message when there is nothing to upload, or when the licensed size minus the size the server
     * reports as used is smaller than the upload size. Otherwise it shows a confirm dialog on the
     * UI thread, whose UPLOAD button starts uploadImage.
     */
    public static void checkUploadImage(Activity owner, List<FotoSyncInfo> fotoSyncInfoList) throws Exception {
        int[] countSize = getCountAndSizeFromSyncInfos(false, fotoSyncInfoList);

        if (countSize[0] == 0) {
            NotifyUser.showMessage(RP.string(R.string.hinweis_server_8));
            return;
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put("OperationType", "GetDiskSpace");
        parameters.put("Parameter1", CProperties.CLOUDID);
        parameters.put("Parameter2", RP.string(R.string.product_name));


        NetworkBackGroundTask task = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_license).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, licenseSyncDocu.getUrl(), parameters);
        String response = task.get();

        // Starts from the licensed size. For example, a size of 500 and the reply "120-#-..."
        // leave 380, so an upload of 400 is refused. If the reply is empty or has no separator,
        // the full size is used.
        double availableSize = licenseSyncDocu.getSize();
        if (!TextUtils.isEmpty(response) && response.contains("-#-")) {
            String saveUsedSize = response.split("-#-")[0];
            availableSize -= Double.parseDouble(saveUsedSize);
        }

        if (availableSize < countSize[1]) {
            NotifyUser.showMessage(RP.string(R.string.hinweis_server_9));
            return;
        }

        // Dialogs must be built on the UI thread. The count is passed on so the notification can
        // show progress against the total.
        owner.runOnUiThread(() -> new AlertDialog.Builder(owner)
                .setTitle(RP.string(R.string.hinweis_server_13))
                .setMessage(RP.string(R.string.hinweis_server_10) + ": " + countSize[0] + ". \n" + RP.string(R.string.hinweis_server_11) + ": " + countSize[1] + " MB. \n" + RP.string(R.string.hinweis_server_12))
                .setNegativeButton(RP.string(R.string.btn_abbrechen), null)
                .setPositiveButton("UPLOAD", (dialogInterface, i) -> uploadImage(owner, fotoSyncInfoList, countSize[0]))
                .show());
    }

    /**
     * Does all its work on a new thread, so the blocking server calls in getDownloadInfo do not
     * hold up the caller. The exceptions it throws are shown as a message rather than passed on.
     */
    public static void checkDownloadImage(Activity owner, List<FotoSyncInfo> fotoSyncInfoList) throws Exception {
        new Thread(() -> {
            try {
                // An empty list is filled in place, so the caller's list then holds the download
                // info that the later DOWNLOAD action uses.
                if (fotoSyncInfoList.isEmpty()) {
                    fotoSyncInfoList.addAll(igService.getDownloadInfo(owner));
                }

                int[] countSize = getCountAndSizeFromSyncInfos(true, fotoSyncInfoList);

                if (countSize[0] == 0) {
                    NotifyUser.showMessage(RP.string(R.string.hinweis_server_14));
                    return;
                }

                long availableSize = FileController.availableDiscSpace();
                // Refuses the download when the total size is equal to or larger than the free
                // disk space that FileController reports.
                if (countSize[1] >= availableSize) {
                    NotifyUser.showMessage(RP.string(R.string.hinweis_server_15));
                    return;
                }

                owner.runOnUiThread(() -> new AlertDialog.Builder(owner)
                        .setTitle(RP.string(R.string.hinweis_server_16))
                        .setMessage(RP.string(R.string.hinweis_server_17) + ": " + countSize[0] + ". \n" + RP.string(R.string.hinweis_server_18) + ": " + countSize[1] + " MB. \n" + RP.string(R.string.hinweis_server_19))
                        .setNegativeButton(RP.string(R.string.btn_abbrechen), null)
                        .setPositiveButton("DOWNLOAD", (dialogInterface, i) -> downloadImage(owner, fotoSyncInfoList, countSize[0]))
                        .show());

            } catch (Exception e) {
                NotifyUser.showMessage(e.getMessage());
            }
        }).start();
    }

    /**
     * Downloads each name from getDownloads() of the first FotoSyncInfo only, one image request at
     * a time on its own thread. The list's hashCode is used as the notification id, so every
     * update changes the same notification.
     */
    private static void downloadImage(Activity owner, List<FotoSyncInfo> fotoSyncInfoList, int count) {
        cancelAction = false;
        int hashcode = fotoSyncInfoList.hashCode();
        NotifyUser.showNotification(owner, "Foto-Download", RP.string(R.string.hinweis_server_20), "", hashcode, count, 0, true);

        new Thread(() -> {
            try {
                FotoSyncInfo fotoSyncInfo = fotoSyncInfoList.get(0);

                int countProgress = 0;
                for (String imageName : fotoSyncInfo.getDownloads()) {
                    // The progress value is the number of images already finished. It is updated
                    // before each request.
                    NotifyUser.updateNotification(owner, "Foto-Download", RP.string(R.string.hinweis_server_20), hashcode, countProgress++, count);

                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("OperationType", "GetImage");
                    parameters.put("Parameter1", CProperties.CLOUDID);
                    parameters.put("Parameter2", RP.string(R.string.product_name));
                    parameters.put("Parameter3", KATASTERNAME);
                    parameters.put("Parameter5", imageName);
                    NetworkBackGroundTask task = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_image).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, licenseSyncDocu.getUrl(), parameters, imageName);
                    String response = task.get();
                    checkResponse(response);

                    // A cancel returns before the final notification update, so the notification
                    // keeps its last progress value.
                    if (cancelAction) return;
                }
                NotifyUser.updateNotification(owner, "Foto-Download", RP.string(R.string.hinweis_server_21), hashcode, 0, 0);

            } catch (Exception e) {
                // Any failure stops the whole loop. Images that were already downloaded stay on
                // the device.
                NotifyUser.updateNotification(owner, "Foto-Download", RP.string(R.string.hinweis_server_22), hashcode, 0, 0);
                ExceptionController.showException(e);
            }
        }).start();
    }

    /**
     * Uploads every photo of every FotoSyncInfo. Each file is deleted from the sync folder right
     * after it has been sent, so after a cancel or a failure only the photos not yet sent remain
     * for the next run.
     */
    private static void uploadImage(Activity owner, List<FotoSyncInfo> fotoSyncInfoList, int count) {
        cancelAction = false;
        int hashcode = fotoSyncInfoList.hashCode();
        NotifyUser.showNotification(owner, "Foto-Upload", RP.string(R.string.hinweis_server_23), "", hashcode, count, 0, true);

        new Thread(() -> {
            try {
                int countProgress = 0;
                for (FotoSyncInfo fotoSyncInfo : fotoSyncInfoList) {
                    for (MediaStoreItem mediaStoreItem : fotoSyncInfo.getMediaStoreItems()) {
                        NotifyUser.updateNotification(owner, "Foto-Upload", RP.string(R.string.hinweis_server_23), hashcode, countProgress++, count);

                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("OperationType", "SetImage");
                        parameters.put("Parameter1", CProperties.CLOUDID);
                        parameters.put("Parameter2", RP.string(R.string.product_name));
                        // Each info stores the encoded cataster name, which is decoded for the
                        // server but used as it is for the local folder path.
                        parameters.put("Parameter3", CUtil.decodeKatasternamen(fotoSyncInfo.getKataster_name()));

                        File file = new File(FileController.getPathFotoUpload(owner, fotoSyncInfo.getKataster_name()), mediaStoreItem.getName());

                        NetworkBackGroundTask task = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, licenseSyncDocu.getUrl(), parameters, file, true);
                        String response = task.get();
                        // An empty reply counts as success here, and only non-empty replies are
                        // checked for failure text.
                        if (!response.isEmpty()) {
                            checkResponse(response);
                        }

                        FileController.deleteImageFromSyncFolder(owner, mediaStoreItem);

                        if (cancelAction) return;
                    }
                }
                NotifyUser.updateNotification(owner, "Foto-Upload", RP.string(R.string.hinweis_server_24), hashcode, 0, 0);
            } catch (Exception e) {
                NotifyUser.updateNotification(owner, "Foto-Upload", RP.string(R.string.hinweis_server_25), hashcode, 0, 0);
                ExceptionController.showException(e);
            }
        }).start();
    }

    /**
     * Removes local photos of the current cataster that are neither on the server nor waiting in
     * the sync folder. For example, server [a], sync [b] and local [a, b, c] delete only c. If the
     * server list cannot be fetched or parsed, the exception is logged and nothing is deleted.
     */
    public static void deleteImages(Activity owner) {
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("OperationType", "GetAllFiles");
            parameters.put("Parameter1", CProperties.CLOUDID);
            parameters.put("Parameter2", RP.string(R.string.product_name));
            parameters.put("Parameter3", KATASTERNAME);
            NetworkBackGroundTask task = (NetworkBackGroundTask) new NetworkBackGroundTask(NetworkBackGroundTask.InternetBackgroundType.post_license).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, licenseSyncDocu.getUrl(), parameters);
            String response = task.get();

            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>() {
            }.getType();
            // The reply is parsed as a JSON array of file names.
            List<String> remoteImageList = gson.fromJson(response, type);

            int countTotalServerImg = remoteImageList.size();

            String watchKataster_filename = CUtil.encodeKatasternamen(KATASTERNAME);

            // Get existing images in /sync folder
            Map<String, List<MediaStoreItem>> localImageMapSync = FileController.getFotoNamesFromDirectory(owner, FileController.getPathFotoSync(owner), watchKataster_filename);
            if (localImageMapSync.containsKey(watchKataster_filename)) {
                List<MediaStoreItem> syncImages = localImageMapSync.get(watchKataster_filename);
                if (syncImages != null) {
                    List<String> imageNames = new ArrayList<>();
                    for (MediaStoreItem it : syncImages) {
                        imageNames.add(it.getName());
                    }
                    // Sync-folder names are added to the keep list, so photos that are not yet
                    // uploaded are not deleted from the photo folder.
                    remoteImageList.addAll(imageNames);
                }
            }


            // Get existing images in /foto folder
            Map<String, List<MediaStoreItem>> localImageMap = FileController.getFotoNamesFromDirectory(owner, FileController.getPathFoto(owner), watchKataster_filename);
            if (localImageMap.containsKey(watchKataster_filename)) {
                List<MediaStoreItem> localImages = localImageMap.get(watchKataster_filename);
                if (localImages != null && localImages.size() != 0) {

                    List<String> imageNames = new ArrayList<>();
                    for (MediaStoreItem it : localImages) {
                        imageNames.add(it.getName());
                    }
                    // What remains are the local photos missing from both the server and the sync
                    // folder.
                    imageNames.removeAll(remoteImageList);

                    for (String name : imageNames) {
                        // The third argument false is passed to deleteDokumentFile for each of
                        // these names.
                        FileController.deleteDokumentFile(owner, name, false);
                    }
                }
            }

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Index 0 holds the count and index 1 the size, each summed over all entries. An empty list
     * gives {0, 0}.
     */
    public static int[] getCountAndSizeFromSyncInfos(boolean isDownload, List<FotoSyncInfo> fotoSyncInfoList) {
        int sizeCount = 0;
        int countCount = 0;

        for (FotoSyncInfo fotoSyncInfo : fotoSyncInfoList) {
            sizeCount += fotoSyncInfo.getSize(isDownload);
            countCount += fotoSyncInfo.getCount(isDownload);
        }

        return new int[]{countCount, sizeCount};
    }


    /**
     * Turns failure replies into exceptions. An empty or null reply throws. A reply containing
     * "Failed" throws with the "Failed: " prefix removed, so "Failed: no data" becomes "no data".
     * A reply equal to " not set" throws with a localized prefix. Any other reply passes.
     */
    private static void checkResponse(String response) throws Exception {
        if (TextUtils.isEmpty(response)) {
            throw new Exception(RP.string(R.string.hinweis_server_1) + ": response is empty or null.");
        }
        String err = "Failed";
        // The match is a substring test, so "Failed" anywhere in the reply, even inside data, is
        // treated as an error.
        if (response.contains(err)) {
            String message = response.replace(err + ": ", "");
            throw new Exception(message);
        } else if (response.equals(" not set")) {
            throw new Exception(RP.string(R.string.hinweis_server_1) + ": " + response + ".");
        }

    }

}
