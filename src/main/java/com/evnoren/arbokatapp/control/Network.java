/*
 * Static HTTP and connectivity helpers. A GET and a form-encoded POST return the response body as
 * one string. A multipart POST uploads a file with extra text fields. Two POSTs expect a zip
 * response: one reads the first entry as text, the other writes it to a map file. Another POST
 * saves the response body as an image entry. Every form-encoded POST builds its body with
 * getPostData. The reachability checks start background tasks and block the calling thread on
 * their get() results.
 */
package com.evnoren.arbokatapp.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.asynctasks.InternetAddressTask;
import com.evnoren.arbokatapp.control.asynctasks.ServerReachableTask;
import com.evnoren.arbokatapp.model.MediaStoreItem;
import com.evnoren.arbokatapp.model.NetworkConnectionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p>Hilfsklasse für alles, was sich auf Internet bezieht
 */
public class Network {
    /**
     * Sends a GET with 15 s connect and read timeouts and caching off. On status 200 the body
     * lines are joined without line breaks, so a body "a\nb" comes back as "ab". Any other status
     * gives an empty string rather than an exception. A malformed URL is logged with Log.e and
     * rethrown; any other exception goes to ExceptionController and is rethrown.
     */
    static String performGetCall(String strUrl) throws Exception {
        StringBuilder dataBuilder = new StringBuilder();
        URL url = null;

        try {
            url = new URL(strUrl);
        } catch (MalformedURLException ex) {
            Log.e("Arbokat", "Network: performGetCall():" + ex.getMessage());
            throw ex;
        }
        try {
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setRequestProperty("User-Agent", "Arbokat");

            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setDefaultUseCaches(false);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setReadTimeout(15000);
            httpUrlConnection.setConnectTimeout(15000);
            // getResponseCode sends the request and waits for the status line, so the timeouts
            // above apply from here.
            int resCode = httpUrlConnection.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                BufferedReader buffReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                String currLine;
                while ((currLine = buffReader.readLine()) != null) {
                    dataBuilder.append(currLine);
                }
                buffReader.close();
            } else {
                dataBuilder.append("");
            }
            httpUrlConnection.disconnect();
        } catch (Exception ex) {
            ExceptionController.logException(ex);
            throw ex;
        }

        return dataBuilder.toString();
    }

    /**
     * führt PostRequest mit Java durch
     *
     * @param strUrl     Url des Requests
     * @param eigenDaten die herauszuschickenden Daten, welche in einer Hashtabelle gespeichert sind.
     * @return Rückgabedaten als String
     * @throws Exception Exception bei ResponseCode != 200
     */
    public static String performPostCall(String strUrl, HashMap<String, String> eigenDaten) throws Exception {
        StringBuilder dataBuilder = new StringBuilder();
        URL url = null;
        try {
            url = new URL(strUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the URL could not be parsed, url stays null and the method returns "" without sending
        // anything.
        if (url != null) {

            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            // A chunk length of 0 picks the default chunk size, so the body is streamed without a
            // Content-Length header.
            httpUrlConnection.setChunkedStreamingMode(0);
            httpUrlConnection.setRequestProperty("User-Agent", "Arbokat");
            // A timeout of 0 means the connection waits without limit for connecting and reading.
            httpUrlConnection.setReadTimeout(0);
            httpUrlConnection.setConnectTimeout(0);
            httpUrlConnection.setRequestMethod("POST");

            OutputStream out = httpUrlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(out, StandardCharsets.UTF_8));
            // The body is the form-encoded string from getPostData, written as UTF-8.
            writer.write(getPostData(eigenDaten));
            writer.flush();

            writer.close();
            out.close();

            // The status is read only after the writer and stream are closed, so the request body
            // is complete.
            int resCode = httpUrlConnection.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                BufferedReader buffReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                String currLine;
                while ((currLine = buffReader.readLine()) != null) {
                    dataBuilder.append(currLine);
                }
                // Request fehlgeschlagen
            } else {

                // On a non-200 status, the server's response message is written to the app log
                // before the exception with the hinweis_server_reachable text is thrown.
                ArbokatLog.createOrWriteLogFile("Network: performPostCall(): ResponseCode: " + httpUrlConnection.getResponseMessage());
                throw new Exception(RP.string(R.string.hinweis_server_reachable));
            }
        }

        return dataBuilder.toString();
    }


    /**
     * Builds a multipart/form-data body. It holds one part named "File" with the raw file bytes,
     * then one text/plain part for each map entry. On 200 the response lines are joined without
     * line breaks; any other status throws with the code appended. It returns "" if the URL cannot
     * be parsed or no input stream is obtained for the file.
     */
    public static String performPostCallWithFile(String strUrl, HashMap<String, String> eigenDaten, File sourceFile,
                                                 boolean statistik) throws Exception {

        StringBuilder dataBuilder = new StringBuilder();
        URL url = null;
        try {
            url = new URL(strUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (url != null) {
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            // The boundary embeds the current time in milliseconds, for example
            // "*****1700000000000*****", and must match the Content-Type header below.
            String boundary = "*****" + System.currentTimeMillis() + "*****";
            InputStream fis = null;
            // The file is opened directly when its path lies under the app's external files
            // directory, or when the SDK is below Q (API 29). Otherwise it is looked up in the
            // MediaStore by file name and the statistik flag, and read through its content URI.
            if (sourceFile.getAbsolutePath().contains(CContext.getContext().getExternalFilesDir(null).getAbsolutePath()) ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (sourceFile.exists()) {
                    fis = new FileInputStream(sourceFile);
                }
            } else {
                MediaStoreItem mediaStoreFileItem = FileController.getMediaStoreItemByFileName(CContext.getContext(),
                        sourceFile.getName(), statistik);
                fis = FileController.getInputStream(CContext.getContext(), mediaStoreFileItem.getContentUri());
            }
            // A missing file or an unresolved stream leaves fis null, and the method returns ""
            // before opening a connection.
            if (fis == null) {
                return "";
            }
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(httpUrlConnection.getOutputStream());

            // Each part starts with "--" plus the boundary and CRLF, then its headers, then an
            // empty line before the content.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"File\"; filename=\"" + sourceFile.getName() + "\"" + lineEnd);
            // The content type is guessed from the file extension; if no type is known, the
            // generic application/octet-stream is sent.
            String ct = URLConnection.guessContentTypeFromName(sourceFile.getName());
            if (ct == null) ct = "application/octet-stream";
            dos.writeBytes("Content-Type: " + ct + lineEnd);
            dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            dos.writeBytes(lineEnd);

            // Each read asks for at most min(available(), 1048576) bytes, so chunks never exceed 1
            // MiB. The loop stops as soon as a read returns 0 or -1.
            int bytesAvailable = fis.available();
            int maxBufferSize = 1048576;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            int bytesRead = fis.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bytesAvailable = fis.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fis.read(buffer, 0, bufferSize);
            }
            // This CRLF ends the file content before the next boundary line.
            dos.writeBytes(lineEnd);

            // Keys go into the header through writeBytes, which keeps only the low byte of each
            // char. Values are sent as full UTF-8 bytes.
            for (Map.Entry<String, String> entry : eigenDaten.entrySet()) {
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd);
                dos.writeBytes("Content-Type: text/plain" + lineEnd);
                dos.writeBytes(lineEnd);
                dos.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                dos.writeBytes(lineEnd);
            }
            // The closing delimiter is the boundary with "--" on both sides; the server treats
            // anything after it as outside the form.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Reading the status completes the upload and waits for the server's answer.
            int serverResponseCode = httpUrlConnection.getResponseCode();
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader buffReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                String currLine;
                while ((currLine = buffReader.readLine()) != null) {
                    dataBuilder.append(currLine);
                }
            } else {
                throw new Exception(RP.string(R.string.hinweis_server_reachable) + " HTTP response code = " + serverResponseCode);
            }

            fis.close();

            dos.flush();
            dos.close();

        }

        return dataBuilder.toString();
    }

    /**
     * Posts the form-encoded map to the interface_url resource. It treats a 200 response as a zip
     * and reads only the first entry as text, ending each line with '\n' so the line structure is
     * kept. A non-200 status throws. An OutOfMemoryError while reading becomes an Exception with
     * the hinweis_speicherfehler text. The finally block disconnects in every case once a
     * connection was opened.
     */
    public static String postRequestJSONStringFromZip(HashMap<String, String> eigenDaten) throws Exception {
        StringBuilder dataBuilder = new StringBuilder();
        URL url = null;
        try {
            url = new URL(RP.string(R.string.interface_url));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (url != null) {

            HttpURLConnection httpUrlConnection = null;
            try {
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setChunkedStreamingMode(0);
                httpUrlConnection.setRequestProperty("User-Agent", "Arbokat");
                httpUrlConnection.setReadTimeout(0);
                httpUrlConnection.setConnectTimeout(0);
                httpUrlConnection.setRequestMethod("POST");

                OutputStream out = httpUrlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                writer.write(getPostData(eigenDaten));
                writer.flush();

                writer.close();
                out.close();

                int resCode = httpUrlConnection.getResponseCode();
                if (resCode == HttpURLConnection.HTTP_OK) {
                    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(httpUrlConnection.getInputStream()));

                    ZipEntry zipEntry = zis.getNextEntry();
                    if (zipEntry != null) {
                        // The entry size is checked against free storage before any content is
                        // read. ZipInputStream can report -1 when the local header has no size,
                        // and that value is passed on unchanged.
                        if (!FileController.checkMemorySpace(zipEntry.getSize())) {
                            throw new Exception(igService.KONTROLLVORGANGITEM.getName() + ": " + RP.string(R.string.hinweis_kv));
                        }
                    }

                    // A reader over the ZipInputStream sees only the current entry's bytes, so
                    // reading stops at the end of the first entry.
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(zis));
                    if (zipEntry != null) {
                        if (!zipEntry.isDirectory()) {
                            String currLine;
                            // A directory entry or a missing entry leaves the result empty.
                            while ((currLine = buffReader.readLine()) != null) {
                                dataBuilder.append(currLine);
                                dataBuilder.append('\n');
                            }
                        }
                    }
                    zis.closeEntry();
                    buffReader.close();
                } else {
                    // Request fehlgeschlagen

                    ArbokatLog.createOrWriteLogFile("Network: postRequestJSONStringFromZip(): ResponseCode: " + httpUrlConnection.getResponseMessage());
                    throw new Exception(RP.string(R.string.hinweis_server_reachable));
                }
            } catch (OutOfMemoryError ex) {
                throw new Exception(RP.string(R.string.hinweis_speicherfehler) + " " + ex.getMessage());
            } finally {
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }
        }
        return dataBuilder.toString();
    }

    /**
     * Fetches a geodatabase as a zip and stores its first entry as
     * MAP_DIRECTORY/Nutzerdaten/<name>.geodatabase. For example, name "wald" becomes
     * Nutzerdaten/wald.geodatabase. The "name" key is removed from the caller's map before
     * encoding, so it is not posted and the map stays changed afterwards. It returns response text
     * or "Ok" on success, a failure text when the zip has no entry, and throws on a non-200
     * status.
     */
    public static String postRequestJSONFileFromZip(HashMap<String, String> eigenDaten) throws Exception {
        StringBuilder dataBuilder = new StringBuilder();
        String map = eigenDaten.get("name");
        File geoFile = new File(MapController.MAP_DIRECTORY, "Nutzerdaten" + File.separator + map + ".geodatabase");
        eigenDaten.remove("name");
        if (!geoFile.getParentFile().exists()) {
            // The Nutzerdaten folder is created when missing so that the FileOutputStream below
            // can create the file.
            geoFile.getParentFile().mkdirs();
        }
        URL url = null;
        try {
            url = new URL(RP.string(R.string.interface_url));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (url != null) {

            HttpURLConnection httpUrlConnection = null;
            try {
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setChunkedStreamingMode(0);
                httpUrlConnection.setRequestProperty("User-Agent", "Arbokat");
                httpUrlConnection.setReadTimeout(0);
                httpUrlConnection.setConnectTimeout(0);
                httpUrlConnection.setRequestMethod("POST");

                OutputStream out = httpUrlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                writer.write(getPostData(eigenDaten));
                writer.flush();

                writer.close();
                out.close();

                int resCode = httpUrlConnection.getResponseCode();
                if (resCode == HttpURLConnection.HTTP_OK) {
                    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(httpUrlConnection.getInputStream()));
                    ZipEntry zipEntry = zis.getNextEntry();
                    if (zipEntry != null) {
                        // The output file is opened before the directory check, so an existing
                        // file is truncated even for a directory entry. Try-with-resources closes
                        // it even if a write fails.
                        try (OutputStream outStream = new FileOutputStream(geoFile.getAbsolutePath())) {
                            if (!zipEntry.isDirectory()) {
                                byte[] buffer = new byte[4096];
                                int len;
                                while ((len = zis.read(buffer)) != -1) {
                                    outStream.write(buffer, 0, len);
                                }
                            }
                        }
                        BufferedReader buffReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                        String currLine;
                        while ((currLine = buffReader.readLine()) != null) {
                            dataBuilder.append(currLine);
                        }
                        // An empty result is replaced by "Ok", so a successful download always
                        // returns a non-empty string.
                        if (dataBuilder.toString().isEmpty()) {
                            dataBuilder.append("Ok");
                        }
                    } else {
                        // With no zip entry, nothing is written, and a message made of the
                        // message_failed and hinweis_zip texts is returned instead of throwing.
                        dataBuilder.append(RP.string(R.string.message_failed)).append(" ").append(RP.string(R.string.hinweis_zip));
                    }
                    zis.closeEntry();
                    zis.close();

                } else {
                    throw new Exception(RP.string(R.string.hinweis_server_reachable));
                }
            } finally {
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }
        }
        return dataBuilder.toString();
    }

    /**
     * Posts the form-encoded map and copies the response body in 1 KiB chunks into a new media
     * entry under the photo path, named targetFileName. Unlike performPostCall, a malformed URL is
     * rethrown here instead of yielding "". A non-200 status throws with the code appended. On
     * success it returns "ok", and the connection is disconnected in the finally block.
     */
    public static String postRequestImageFile(String strUrl, HashMap<String, String> eigenDaten, String targetFileName) throws Exception {
        URL url = null;
        try {
            url = new URL(strUrl);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        HttpURLConnection httpUrlConnection = null;
        try {
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setChunkedStreamingMode(0);
            httpUrlConnection.setRequestProperty("User-Agent", "Kasper");
            httpUrlConnection.setReadTimeout(0);
            httpUrlConnection.setConnectTimeout(0);
            httpUrlConnection.setRequestMethod("POST");

            OutputStream out = httpUrlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            writer.write(getPostData(eigenDaten));
            writer.flush();

            writer.close();
            out.close();

            int serverResponseCode = httpUrlConnection.getResponseCode();
            if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception(RP.string(R.string.hinweis_server_reachable) + " HTTP response code = " + serverResponseCode);
            }
            InputStream is = httpUrlConnection.getInputStream();

            // The target entry is created only after a 200 status, so a failed request leaves no
            // new media entry.
            Uri targetUri = FileController.getInsertUri(CContext.getContext(), FileController.getPathFoto(CContext.getContext()), targetFileName, true);
            OutputStream outputStream = FileController.getOutputstream(CContext.getContext(), targetUri);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.close();
            is.close();

            return "ok";
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded body: key=value pairs joined by '&', with both
     * sides URL-encoded as UTF-8. For example, {"a b": "x&y"} gives "a+b=x%26y". Pair order
     * follows HashMap iteration, not insertion order. An empty map gives "", and a null key or
     * value makes URLEncoder.encode throw a NullPointerException.
     */
    private static String getPostData(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Überprüft, ob Netzverbindung und Hardwarezugriff auf Netz vorliegen
     *
     * @throws Exception Exception bei fehlendem Zugriff
     */
    public static void checkInternetAccessAndConnection() throws Exception {
        // With no context available, the method returns without checking anything. Otherwise the
        // NetworkConnectionInfo check runs first, and only then the host lookup.
        if (CContext.getContext() != null) {
            NetworkConnectionInfo connInfo = getNetworkConnectionInfo();
            if (!connInfo.hasConnection()) {
                throw new Exception(RP.string(R.string.hinweis_internet_conn));
            }
            if (!isInternetAvailable()) {
                throw new Exception(RP.string(R.string.hinweis_conn));
            }
        }
    }

    /**
     * Überprüft Netzinformationen wie Wifi- oder Mobil-Verfügbarkeit
     *
     * @return Netzwerkinformation
     */
    public static NetworkConnectionInfo getNetworkConnectionInfo() {
        // The active network's type name is compared case-insensitively with "wifi" and "mobile"
        // and must also be connected. Any other type, a null manager, or no active network leaves
        // both flags false.
        ConnectivityManager conManager = (ConnectivityManager) CContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifiConnected = false;
        boolean isMobileConnected = false;
        if (conManager != null) {
            NetworkInfo currConn = conManager.getActiveNetworkInfo();
            if (currConn != null) {
                isWifiConnected = currConn.getTypeName().equalsIgnoreCase("wifi") && currConn.isConnected();
                isMobileConnected = currConn.getTypeName().equalsIgnoreCase("mobile") && currConn.isConnected();
            }
        }

        return new NetworkConnectionInfo(isWifiConnected, isMobileConnected);
    }

    /**
     * Überprüft, ob "google.com" erreichbar ist
     *
     * @return true bei Verfügbarkeit
     */
    private static boolean isInternetAvailable() {
        // Starts InternetAddressTask for a fixed host name and blocks until it finishes. A
        // non-empty result string counts as available. Any exception, including a null result
        // failing on toString(), gives false.
        try {
            InternetAddressTask getInternetAddress = new InternetAddressTask();

            String address = "google.com";
            String adr = getInternetAddress.execute(address).get().toString();
            return !adr.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Überprüft, ob Server erreichbar ist
     * @param server Server, welcher angepingt wird
     * @return true bei Erreichbarkeit
     */
    public static boolean isServerReachable(String server) {
        // Blocks on the ServerReachableTask result. A failure, including a null result that fails
        // when unboxed to boolean, is logged and reported as false.
        try {
            ServerReachableTask serverReachable = new ServerReachableTask();
            return serverReachable.execute(server).get();
        } catch (Exception ex) {
            Log.e("Arbokat", "Network: isServerReachable()" + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * Unlike isServerReachable, exceptions from the task propagate to the caller. A false result
     * throws with the hinweis_reach_license text when license is true, and the hinweis_reach_map
     * text otherwise.
     */
    public static void reachServer(boolean license, String server) throws Exception {
        ServerReachableTask serverReachable = new ServerReachableTask();
        if (!serverReachable.execute(server).get()) {
            if (license) {
                throw new Exception(RP.string(R.string.hinweis_reach_license));
            } else {
                throw new Exception(RP.string(R.string.hinweis_reach_map));
            }
        }
    }
}
