/*
 * Manages the app's files on external storage, with separate handling for Android Q (API 29) and
 * newer versus older versions. From Q on, photos, backups and documents go through MediaStore rows
 * addressed by a relative path; before Q they are plain File paths under the shared storage root.
 * The getPath* methods build the folder for each kind of data, mostly keyed by the encoded name in
 * igService.KATASTERNAME, and the copy, list and delete methods combine them with getInsertUri,
 * getOutputstream, getInputStream and getMediaStoreItemByFileName. Database backups form a cycle:
 * copyDBToExternalStorage writes a timestamped copy, records it under "externalDBPath" in the
 * "UserSettings" preferences and prunes old copies, and copyDBToInternalStorage reads that key to
 * restore. Most methods log exceptions through ExceptionController instead of throwing them.
 */
package com.evnoren.arbokatapp.control;

import static android.content.Context.ACTIVITY_SERVICE;
import static android.content.Context.MODE_PRIVATE;
import static android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE;
import static android.os.Environment.MEDIA_MOUNTED;
import static com.evnoren.arbokatapp.control.RP.string;
import static java.util.Objects.requireNonNull;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.os.StatFs;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.MediaStoreItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileController {

    // Darf auf externem Speicher geschrieben werden
    public static boolean isExternalStorageWriteable() {
        // True only when the state is exactly MEDIA_MOUNTED, so read-only media count as not
        // writeable; Objects.equals also copes with a null state.
        return Objects.equals(Environment.getExternalStorageState(), MEDIA_MOUNTED);
    }

    // Hat man die Berechtigung auf externem Speicher zu schreiben
    public static boolean hasExternalStoragePermission(Context context) {
        // Checks only the runtime grant of WRITE_EXTERNAL_STORAGE; any result other than
        // PERMISSION_GRANTED yields false.
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 1. Es wird geschaut ob externen Speicher beschrieben werden darf
     * 2. Es wird geschaut ob man über externen Speicher schreiben/lesen darf
     * Wenn beides zutrifft, werden die für diese App benoetigte Ordner erstellt wenn diese nicht bereits exisitieren.
     * Ansonsten wird nichts gemacht.
     */
    public static void createArbokatFolders(Context context) {
        try {

            // Both checks gate all folder creation; if either fails the method returns without
            // creating anything and without any signal to the caller.
            if (isExternalStorageWriteable() && hasExternalStoragePermission(context)) {
                // On Q and newer only the two map-data folders are created, inside the
                // app-specific directory that getPathMapData returns; photo folders there are
                // MediaStore relative paths, which come into being on insert, so the return skips
                // the File-based branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    createFolder(getPathMapData() + "Basemaps" + File.separator);
                    createFolder(getPathMapData() + "Nutzerdaten" + File.separator);
                    return;
                }

                createFolder(getPathFoto(context));
                // Creates the FotoSync subfolder for the current kataster, the folder into which
                // copyNewFotoToSyncFolder writes its empty marker files before Q.
                createFolder(getPathFotoSync(context) + File.separator + CUtil.encodeKatasternamen(igService.KATASTERNAME));
            }

        } catch (Exception e) {
            // Failures are only logged, so a caller cannot tell whether the folders now exist.
            ExceptionController.logException(e);
        }
    }

    /**
     * mkdirs also creates missing parent folders; its boolean result is ignored, so a failed
     * creation goes unnoticed, and an existing folder is left unchanged.
     */
    public static void createFolder(String path) {
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
    }

    // Eine Datei komplett (samt allen Unterordnern) löschen
    public static boolean deleteFileRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a directory that still has
        // content.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteFileRecursive(child);

        // The result reflects only the top-level delete; if any child could not be removed, the
        // directory stays non-empty and this returns false.
        return fileOrDirectory.delete();
    }

    // Löscht ein Foto aus dem Foto-Ordner und wenn notwendig auch aus getPathFotoSync.
    // Es wird nur der Fotoname übergeben.
    public static void deleteDokumentFile(
            Context context,
            String fotoName,
            boolean deleteFromPathFotoSync) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Foto löschen
            ContentResolver resolver = context.getContentResolver();
            // getMediaStoreItemByFileName returns null when no image with a matching name and
            // positive size exists; then there is nothing to delete.
            MediaStoreItem foto = getMediaStoreItemByFileName(context, fotoName, true);
            if (foto != null)
                resolver.delete(foto.getContentUri(), null, null);

            // ggf. Foto auch aus Ordner /FotoSync löschen; its empty placeholder has size 0,
            // which the name lookup skips, so it may find nothing
            if (deleteFromPathFotoSync) {
                MediaStoreItem syncCopy = getMediaStoreItemByFileName(context, fotoName, true);
                if (syncCopy != null)
                    context.getContentResolver().delete(syncCopy.getContentUri(), null, null);
            }

        } else {
            // Foto löschen
            File deleteFromPath = new File(getPathFoto(context), fotoName);
            // Before Q the photo is a plain file in the current kataster's photo folder;
            // deleteFileRecursive also removes it if the name points to a directory.
            deleteFileRecursive(deleteFromPath);

            // ggf. Foto auch aus Ordner /FotoSync löschen
            if (deleteFromPathFotoSync) {
                // Builds the same FotoSync/<encoded kataster>/<name> location that
                // copyNewFotoToSyncFolder uses before Q.
                deleteFromPath = new File(getPathFotoSync(context), CUtil.encodeKatasternamen(igService.KATASTERNAME) + File.separator + fotoName);
                deleteFileRecursive(deleteFromPath);
            }
        }
    }

    public static void scanFile(String path) {
        // Hands one path to the media scanner using the app-wide context from CContext; with no
        // callback the call returns before the scan completes.
        MediaScannerConnection.scanFile(CContext.getContext(), new String[]{path}, null, null);
    }

    public static void galleryAddFile(Context context, String fotoName) {
        Intent mediaScanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(getPathFoto(context), fotoName);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /*
     * Legt ein Foto zusätzlich im zum Kataster gehörigen Ordner unter /FotoSync an.
     * */
    public static void copyNewFotoToSyncFolder(Context context, String fotoName) {
        try {
            // On Q the photo is read from the app-specific directory, copied into a new MediaStore
            // image row in the kataster's FotoSync folder, and the source file is then removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Datei aus der kopiert wird
                File copyFrom = new File(getExternalStorageDirectory(context), fotoName);
                // createNewFile leaves an existing file untouched and returns false; only when the
                // photo is missing does it create an empty file, which then yields a zero-byte
                // copy instead of an exception from FileInputStream.
                copyFrom.createNewFile();
                InputStream inFotoSync = new FileInputStream(copyFrom);

                // Zielordner für Sync
                String fotoSyncFolder = getPathFotoSync(context) + CUtil.encodeKatasternamen(igService.KATASTERNAME);
                // isPicture true places the row in the Images collection with a MIME type guessed
                // from the file name.
                Uri newImageUri = getInsertUri(context, fotoSyncFolder, fotoName, true);
                OutputStream outFotoExternalStorage = getOutputstream(context, newImageUri);
                FileUtils.copy(inFotoSync, outFotoExternalStorage);

                inFotoSync.close();
                outFotoExternalStorage.close();
                // Runs only after both streams are closed, so the photo then lives solely in
                // MediaStore.
                copyFrom.delete();

            } else {
                // Leere Datei im Sync-Ordner anlegen
                File copyFrom = new File(getPathFotoSync(context),
                        CUtil.encodeKatasternamen(igService.KATASTERNAME)
                                + File.separator + fotoName);
                // Before Q no bytes are copied; the zero-byte file only marks the photo name, and
                // getFotoNamesFromDirectory takes the real size from the photo folder. It throws
                // if the sync folder is missing, which createArbokatFolders creates.
                copyFrom.createNewFile();
            }

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Groups photos by folder name: each key is a bucket or subfolder name, each value the photos
     * found there; the map is never null and stays empty on error or when nothing matches.
     */
    public static Map<String, List<MediaStoreItem>> getFotoNamesFromDirectory(Context context, String directory, String pathToDelete) {
        Map<String, List<MediaStoreItem>> result = new HashMap<>();

        try {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                String[] projection = {
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.SIZE
                };
                // Heirabei Suche nach SQL like - "_" ist Platzhalter für genau 1 Zeichen, "%" für beliebig viele Zeichen
                String selection =  MediaStore.Images.Media.RELATIVE_PATH + " like ? ";
                // LIKE with "%" on both sides matches any relative path that contains directory,
                // e.g. "Pictures/App/FotoSync/" also matches "Pictures/App/FotoSync/K1/"; "_" or
                // "%" inside directory act as wildcards too.
                String[] selectionArgs = new String[]{ "%" + directory + "%" } ;
                String sortOrder = null;

                Cursor cursor = resolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, selection, selectionArgs, sortOrder
                );

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                                // Zero-size rows are the sync placeholders; their size is taken
                                // from another image whose name contains this one and has positive
                                // size. If none exists, continue jumps to moveToNext and the row
                                // is left out.
                                if (size == 0) {
                                    MediaStoreItem item = getMediaStoreItemByFileName(context, name, true);
                                    if (item == null) continue;
                                    size = item.getSize();
                                }

                                // The first row of a bucket creates its list; later rows append.
                                // Each item keeps this row's own id, which
                                // deleteImageFromSyncFolder later uses.
                                if (result.containsKey(bucket)) {
                                    result.get(bucket).add(new MediaStoreItem(true, id, bucket, name, size));
                                } else {
                                    List<MediaStoreItem> fotos = new ArrayList<>();
                                    fotos.add(new MediaStoreItem(true, id, bucket, name, size));
                                    result.put(bucket, fotos);
                                }

                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }

            } else {
                // Before Q, directory is a file system path and the listing walks real folders.
                File folder = new File(directory);

                // Ordner existiert noch nicht, z.B. wenn es noch keine Fotos gibt
                if (!folder.exists()) return result;

                File[] folders = { folder };
                // With an empty pathToDelete the subfolders of directory are listed, one map entry
                // per subfolder; otherwise directory itself is the only folder examined.
                if (pathToDelete.isEmpty())
                    folders = folder.listFiles();

                if (folders != null) {
                    for (File f : folders) {
                        // Plain files at the top level are skipped; only folders contribute
                        // entries.
                        if (f.isDirectory()) {

                            File[] files = f.listFiles();
                            List<MediaStoreItem> fotos = new ArrayList<>();
                            for (File file : files) {

                                // The size comes from the same-named file in the current
                                // kataster's photo folder, since sync entries are empty markers;
                                // File.length returns 0 when that file is missing.
                                File newFile = new File(getPathFoto(context), file.getName());

                                MediaStoreItem item = new MediaStoreItem(
                                        true,
                                        newFile.getName(),
                                        newFile.length()
                                );

                                fotos.add(item);
                            }
                            // The key is the folder name, e.g. the encoded kataster name; a folder
                            // without files still gets an entry with an empty list.
                            result.put(f.getName(), fotos);
                        }
                    }
                }
            }

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        // On an exception the photos collected up to that point are returned.
        return result;
    }

    /**
     * Kopiert Daten aus den alten Verzeichnissen in die neue Speicherstruktur.
     * Unter Android Q werden zuerst die Basemaps und Nutzerdaten nach getPathMapData() kopiert.
     * Danach werden die übergebenen Fotos aus dem alten Foto-Ordner nach getPathFoto() und
     * /FotoSync kopiert und im alten Ordner gelöscht.
     * Ab Android R wird nichts gemacht.
     */
    public static void copyFilesFromOldToNewFilesystem(Context context, Set<MediaStoreItem> fotosToDownload) {
        try {
            // Versions above Q return at once; below Q only the photo migration runs; exactly Q
            // runs both the map-data copy and the photo migration.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) return;

            // Basemaps und Nutzerdaten aus den alten Verzeichnissen in den neuen Speicherort kopieren
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // Both entries read the same preference key, the chosen or the default map folder,
                // and differ only in the last segment, "Basemaps" or "Nutzerdaten".
                File[] oldFolders = {
                        new File(context.getSharedPreferences("UserSettings", MODE_PRIVATE).getString("choosenBasemapPath",
                                Environment.getExternalStorageDirectory() + string(R.string.offline_dir_basemaps)),
                                "Basemaps"),
                        new File(context.getSharedPreferences("UserSettings", MODE_PRIVATE).getString("choosenBasemapPath",
                                Environment.getExternalStorageDirectory() + string(R.string.offline_dir_basemaps)),
                                "Nutzerdaten")
                };

                // A missing or unreadable old folder makes list return null and is skipped.
                for (File oldFolder : oldFolders) {
                    String[] fileNames = oldFolder.list();
                    if (fileNames != null) {
                        for (String baseFileName : fileNames) {
                            File oldFile = new File(oldFolder, baseFileName);
                            // Only files are copied; subfolders stay in the old folder.
                            if (!oldFile.isFile()) continue;
                            // The target is getPathMapData()/<Basemaps or Nutzerdaten>/<name>;
                            // these folders come from createArbokatFolders, and an exception here
                            // ends the whole migration through the outer catch. try-with-resources
                            // closes both streams even on failure.
                            try (InputStream inMapData = new FileInputStream(oldFile);
                                 OutputStream outMapData = new FileOutputStream(new File(getPathMapData(),
                                         oldFolder.getName() + File.separator + baseFileName))) {
                                FileUtils.copy(inMapData, outMapData);
                            }
                        }
                    }
                }
            }

            // On Q this is a MediaStore relative path; before Q an absolute folder.
            String folderMigrateTo = getPathFoto(context);

            // Alter Foto-Ordner: aus den Einstellungen oder der Standardpfad
            String folderMigrateFrom = new File(context.getSharedPreferences("UserSettings", MODE_PRIVATE).getString("choosenFotoPath",
                    new File(CUtil.getExternalStorageDirectory(), context.getResources().getString(R.string.offline_dir_fotos)).getAbsolutePath())).getAbsolutePath();


            // Wenn der alte Ordner leer ist, direkt abbrechen
            if (new File(folderMigrateFrom).listFiles().length == 0) return;

            // Wenn es gar keine Fotos gibt direkt abbrechen
            if (fotosToDownload.size() == 0) return;

            // Only the photos named in fotosToDownload are moved; other files stay in the old
            // folder, and names not present there are skipped.
            for (MediaStoreItem item : fotosToDownload) {
                File fileToMigrate = new File(folderMigrateFrom, item.getName());
                if (!fileToMigrate.exists()) continue;

                FileChannel src = null;
                FileChannel dst = null;
                // On Q each photo is inserted as a new image row under the kataster's photo path;
                // before Q it is copied with file channels into the photo folder. Afterwards a
                // sync entry is created and the old file is deleted, so a failed copy throws
                // before that deletion.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    InputStream inFotoSync = new FileInputStream(fileToMigrate);

                    Uri newImageUri = getInsertUri(context, folderMigrateTo, item.getName(), true);
                    OutputStream outFotoExternalStorage = getOutputstream(context, newImageUri);
                    FileUtils.copy(inFotoSync, outFotoExternalStorage);

                    inFotoSync.close();
                    outFotoExternalStorage.close();
                } else {
                    src = new FileInputStream(fileToMigrate).getChannel();
                    dst = new FileOutputStream(new File(getPathFoto(context), item.getName())).getChannel();

                    dst.transferFrom(src, 0, src.size());

                    src.close();
                    dst.close();
                }

                // Das neue Foto auch in /FotoSync Verzeichnis speichern
                copyNewFotoToSyncFolder(context, item.getName());

                // Foto im alten Verzeichnis löschen
                fileToMigrate.delete();
            }

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Löscht ein Foto aus dem Sync-Ordner des aktuellen Katasters
     */
    public static void deleteImageFromSyncFolder(Context context, MediaStoreItem foto) {
        try {
            // On Q the row is deleted by the MediaStore id stored in the item, e.g. from
            // getFotoNamesFromDirectory; before Q the marker file is deleted by name, and its
            // result is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, foto.getId());
                context.getContentResolver().delete(uri, null, null);
            } else {
                File deleteAt = new File(FileController.getPathFotoSync(context), CUtil.encodeKatasternamen(igService.KATASTERNAME) + File.separator + foto.getName());
                deleteAt.delete();
            }

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Writes a single-entry archive named tmp.zip next to the given file, overwriting any existing
     * tmp.zip; the entry carries the file's own name. Returns null if anything fails.
     */
    public static File createZipFileFromFile(File mImportStorage) {
        try {
            File zipFile = new File(mImportStorage.getParent(), "tmp.zip");
            FileInputStream fis = new FileInputStream(mImportStorage.getAbsolutePath());
            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile.getAbsolutePath()));


            ZipEntry zipEntry = new ZipEntry(mImportStorage.getName());
            zipOut.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((length = fis.read(bytes)) > 0) {
                zipOut.write(bytes, 0, length);
            }

            // Closing the zip stream finishes the entry and writes the archive directory; without
            // it the file would be incomplete.
            zipOut.close();
            fis.close();

            return zipFile;
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return null;
    }

    public static void copyDBToExternalStorage(Context context) {
        // Demo users never get a backup.
        if (CurrentUser.getInstance().isDemoUser()) return;

        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                // The name is "abk_", the local time as yyyyMMdd_HHmmss, the name of
                // igService.KONTROLLVORGANGITEM and the user's Bearbeiter, joined by underscores
                // and without extension; deleteOldDBs filters on the "abk_" prefix before Q.
                String name = "abk_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime())
                        + "_" + igService.KONTROLLVORGANGITEM.getName()
                        + "_" + CurrentUser.getInstance().getBearbeiter();

                // The live database file is copied byte for byte while the app may still hold it
                // open.
                File currentDB = context.getDatabasePath(LocalDBHandler.getInstance().dbName);
                SharedPreferences.Editor editor = CContext.getContext().getSharedPreferences("UserSettings", MODE_PRIVATE).edit();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // Inserted into the Downloads collection under the Sicherungen path; a failed
                    // insert makes getOutputstream throw, which skips the preference update.
                    Uri destination = getInsertUri(context, getPathSicherungen(context), name, false);

                    InputStream inDB = new FileInputStream(currentDB);
                    OutputStream outDB = getOutputstream(context, destination);

                    FileUtils.copy(inDB, outDB);

                    inDB.close();
                    outDB.close();

                    // On Q only the bare name is stored, which copyDBToInternalStorage later looks
                    // up in MediaStore; before Q the path "Storage/<name>" is stored, relative to
                    // the storage root.
                    editor.putString("externalDBPath", name);

                } else {
                    File dir = getExternalStorageDirectory(context);

                    // If the storage root is not writeable no copy is made, but the editor is
                    // still applied and old backups still pruned.
                    if (dir.canWrite()) {

                        String path = "Storage" + File.separator + name;
                        File backupDB = new File(dir, path);

                        try (FileChannel src = new FileInputStream(currentDB).getChannel();
                             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                            dst.transferFrom(src, 0, src.size());
                        }

                        // Lets the media scanner index the new backup file.
                        scanFile(backupDB.getPath());

                        editor.putString("externalDBPath", path);
                    }
                }

                // Applied only after a successful copy, so "externalDBPath" never points at a
                // backup that failed part way; apply writes asynchronously.
                editor.apply();
                // Pruning after each backup keeps at most fifteen copies.
                deleteOldDBs(context);
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Keeps the fifteen newest backups and deletes the rest; any failure is logged and stops the
     * pruning.
     */
    private static void deleteOldDBs(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                List<MediaStoreItem> items = new ArrayList<>();

                ContentResolver resolver = context.getContentResolver();
                String relativePathToSearch = getPathSicherungen(context);

                // Heirabei Suche nach SQL like - "_" ist Platzhalter für genau 1 Zeichen, "%" für beliebig viele Zeichen
                String selection =  MediaStore.MediaColumns.RELATIVE_PATH + " like ? ";
                String[] selectionArgs = new String[]{ "%" + relativePathToSearch + "%" } ;
                // DATE_ADDED with no direction sorts ascending, so the oldest entries come first;
                // every file in the Sicherungen path counts, not only "abk_" backups.
                String sortOrder = MediaStore.MediaColumns.DATE_ADDED;

                Cursor cursor = resolver.query(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        null, selection, selectionArgs, sortOrder
                );

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME));
                                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Downloads._ID));
                                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                                items.add( new MediaStoreItem(false, id, bucket, name, size));

                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // With 18 entries the loop deletes indices 0 to 2, the three oldest, leaving 15;
                // with 15 or fewer nothing is deleted.
                if (items.size() <= 15) return;

                for (int i=0 ; i < (items.size() - 15); i++) {
                    context.getContentResolver()
                            .delete(items.get(i).getContentUri(), null, null);
                }

            } else {

                File oldFolder = new File(getExternalStorageDirectory(context), "Storage");

                if (!oldFolder.exists()) return;

                // Before Q only files whose names start with "abk_" count, so other files in
                // Storage are kept.
                File[] files = oldFolder.listFiles(pathname -> pathname.getName().startsWith("abk_"));

                if (files == null) return;

                if (files.length <= 15) return;

                // Sorts oldest first by modification time so that the first length minus 15
                // entries are the ones to delete.
                Arrays.sort(files, (o1, o2) -> Long.compare(o1.lastModified(), o2.lastModified()));

                for (int i=0 ; i < (files.length - 15); i++) {
                    files[i].delete();
                }
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * On Q returns the first backup in the Sicherungen path whose display name equals fileName
     * exactly, in DATE_TAKEN order; before Q, or without a match, it returns null.
     */
    private static MediaStoreItem getMediaStoreItemByName(Context context, String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            String relativePathToSearch = getPathSicherungen(context);

            // Heirabei Suche nach SQL like - "_" ist Platzhalter für genau 1 Zeichen, "%" für beliebig viele Zeichen
            String selection =  MediaStore.MediaColumns.RELATIVE_PATH + " like ? ";
            String[] selectionArgs = new String[]{ "%" + relativePathToSearch + "%" } ;
            String sortOrder = MediaStore.MediaColumns.DATE_TAKEN;

            Cursor cursor = resolver.query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    null, selection, selectionArgs, sortOrder
            );

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME));
                            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Downloads._ID));
                            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                            if (name.equals(fileName))
                                return new MediaStoreItem(false, id, bucket, name, size);

                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Restores the database from the backup recorded under "externalDBPath"; without that key, or
     * with a null value, nothing happens.
     */
    public static void copyDBToInternalStorage(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("UserSettings", MODE_PRIVATE);

            if (!sp.contains("externalDBPath")) return;
            String externalDBPath = sp.getString("externalDBPath", null);
            if (externalDBPath == null) return;

            File currentDB = context.getDatabasePath(LocalDBHandler.getInstance().dbName);
            File backupDB;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The recorded name is matched as a substring in the Downloads collection, and
                // only rows with positive size qualify.
                MediaStoreItem item = getMediaStoreItemByFileName(context, externalDBPath, false);
                Uri uri = item.getContentUri();
                InputStream inDB = getInputStream(context, uri);
                // append false truncates the live database file, so its content is replaced
                // entirely by the backup's bytes.
                OutputStream outDB = new FileOutputStream(currentDB, false);

                FileUtils.copy(inDB, outDB);

                inDB.close();
                outDB.close();
            } else {
                // Before Q the stored value is a path relative to the storage root, such as
                // "Storage/<name>"; a missing backup leaves the database unchanged.
                backupDB = new File(getExternalStorageDirectory(context), externalDBPath);
                if (!backupDB.exists()) return;

                InputStream is = new FileInputStream(backupDB);
                OutputStream os = new FileOutputStream(currentDB, false);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0)
                    os.write(buffer, 0, length);

                os.flush();
                is.close();
                os.close();
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * Only acts while external storage is mounted.
     */
    public static void copyDBToInternalStorageCustom(Context context) {
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return;
            }

            File currentDB = context.getDatabasePath(LocalDBHandler.getInstance().dbName);
            // Opening and closing the database creates an empty database file when none exists, so
            // there is a target to overwrite.
            if (!currentDB.exists()) {
                context.openOrCreateDatabase(LocalDBHandler.getInstance().dbName, MODE_PRIVATE, null).close();
            }
            File backupDB; 

            // The copy happens only before Q; on Q the method only ensures the database file
            // exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Uses a fixed backup name in the Storage folder instead of the value from
                // preferences; if that file is missing nothing is copied.
                String mExternalDBPath = "Storage/"
                        + "abk_20210205_132747_Beispielvorgang 210202 Erika_Beispiel";
                backupDB = new File(getExternalStorageDirectory(context), mExternalDBPath);
                if (!backupDB.exists()) return;

                InputStream is = new FileInputStream(backupDB);
                OutputStream os = new FileOutputStream(currentDB, false);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0)
                    os.write(buffer, 0, length);

                os.flush();
                is.close();
                os.close();
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /*
     * Prüft ob gegebener Pfad existiert und erstellt ihn bei Bedarf */
    public static String getCurrentPath(File path) {
        // The folder is created only when it is missing, storage is writeable and the write
        // permission is granted; otherwise the path is returned whether or not it exists.
        if (!path.exists() && CUtil.isExternalStorageWriteable()
                && ContextCompat.checkSelfPermission(CContext.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //noinspection ResultOfMethodCallIgnored
            path.mkdirs();
        }
        return path.getPath();
    }

    public static File getDirectoryFotos(Context context) {
        // Unlike getPathFoto, this resolves against getExternalStorageDirectory, which on Q is the
        // app-specific folder, and returns a File rather than a MediaStore path.
        return new File(getExternalStorageDirectory(context), string(R.string.offline_dir_fotos) + CUtil.encodeKatasternamen(igService.KATASTERNAME));
    }

    /**
     * Foto Ordner des aktuellen Katasters.
     * Ab Android Q: relativer MediaStore-Pfad unter Pictures/{Produktname}/{Kataster}/
     * Davor: im externen Speicher unter offline_dir_fotos + Kataster
     */
    public static String getPathFoto(Context context) {
        // On Q the result is a relative path for RELATIVE_PATH, not a file path; both forms end
        // with a separator, and before Q the resource string supplies the separator after the
        // storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Environment.DIRECTORY_PICTURES + File.separator + string(R.string.product_name) + File.separator + CUtil.encodeKatasternamen(igService.KATASTERNAME) + File.separator;
        } else {
            return getExternalStorageDirectory(context) + string(R.string.offline_dir_fotos) + CUtil.encodeKatasternamen(igService.KATASTERNAME) + File.separator;
        }
    }

    public static String getPathFotoUpload(Context context, String kataster) {
        // Same layout as getPathFoto, but for the given kataster name instead of
        // igService.KATASTERNAME.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Environment.DIRECTORY_PICTURES + File.separator + string(R.string.product_name) + File.separator + CUtil.encodeKatasternamen(kataster) + File.separator;
        } else {
            return getExternalStorageDirectory(context) + string(R.string.offline_dir_fotos) + CUtil.encodeKatasternamen(kataster) + File.separator;
        }
    }

    /**
     * FotoSync Ordner.
     * Ab Android Q: relativer MediaStore-Pfad unter Pictures/{Produktname}/FotoSync/
     * Davor: im externen Speicher unter offline_dir_fotos + "FotoSync"
     */
    public static String getPathFotoSync(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Callers append the encoded kataster name to reach the per-kataster sync folder.
            return Environment.DIRECTORY_PICTURES + File.separator + string(R.string.product_name) + File.separator + "FotoSync" + File.separator;
        } else {
            return getExternalStorageDirectory(context) + string(R.string.offline_dir_fotos) + "FotoSync" + File.separator;
        }
    }

    /**
     * Dokumente Ordner.
     * Ab Android Q: Download/{Produktname}/{Kataster}/Dokumente/
     */
    public static String getPathDokumente(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Environment.DIRECTORY_DOWNLOADS + File.separator + string(R.string.product_name) + File.separator + CUtil.encodeKatasternamen(igService.KATASTERNAME) + File.separator + "Dokumente" + File.separator;
        } else {
            return getExternalStorageDirectory(context) + string(R.string.offline_dir_dokumente) + CUtil.encodeKatasternamen(igService.KATASTERNAME) + File.separator;
        }
    }

    /**
     * Ab Android Q: relativer Pfad im Download Ordner, Zugriff über MediaStore.Downloads
     */
    public static String getPathSicherungen(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Used on Q as a LIKE pattern against RELATIVE_PATH; the form before Q has no trailing
            // separator and points at the same Storage folder that copyDBToExternalStorage writes
            // to.
            return Environment.DIRECTORY_DOWNLOADS + File.separator + string(R.string.product_name) + File.separator + "Sicherungen" + File.separator;
        } else {
            return getExternalStorageDirectory(context) + File.separator + "Storage";
        }
    }

    /**
     * Pfad für Basemaps/Hintergrunddaten
     * <p>
     * Ab Android Q: {externes App-Verzeichnis}/Hintergrunddaten/{Kataster}/
     * Davor: aus den Einstellungen "choosenBasemapPath" oder offline_dir_basemaps + Kataster
     */
    public static String getPathMapData() {
        // On Q map data lives in the app-specific folder as plain files, outside MediaStore;
        // before Q a stored "choosenBasemapPath" overrides the default, which then does not depend
        // on the current kataster.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return getExternalStorageDirectory(CContext.getContext())
                    + File.separator + "Hintergrunddaten" + File.separator
                    + CUtil.encodeKatasternamen(igService.KATASTERNAME) + File.separator;
        else return CContext.getContext().getSharedPreferences("UserSettings", MODE_PRIVATE)
                .getString("choosenBasemapPath", getExternalStorageDirectory(CContext.getContext())
                        + string(R.string.offline_dir_basemaps) + File.separator
                        + CUtil.encodeKatasternamen(igService.KATASTERNAME) + File.separator);
    }

    /*
     * Ordner für Arbeitsnachweise.
     * Ab Android Q: Download/{Produktname}/{Kataster}/Arbeitsnachweise/
     * */
    public static String getPathCSVData(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Environment.DIRECTORY_DOWNLOADS + File.separator + string(R.string.product_name) + File.separator + CUtil.encodeKatasternamen(igService.KATASTERNAME) + File.separator + "Arbeitsnachweise" + File.separator;
        } else {
            return getExternalStorageDirectory(context) + string(R.string.offline_dir_ab_nachweis) + CUtil.encodeKatasternamen(igService.KATASTERNAME) + File.separator;
        }
    }

    public static File getExternalStorageDirectory(Context context) {
        // On Q this is the app's own external files folder, which getExternalFilesDir returns as
        // null when storage is unavailable; before Q the shared storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return context.getExternalFilesDir(null);
        else
            return Environment.getExternalStorageDirectory();
    }

    public static Uri getInsertUri(Context context, String path, String fileName, boolean isPicture) {
        // On Q a new MediaStore row is inserted with name, type and relative path, and its content
        // URI returned, or null if the insert fails; the bytes follow through getOutputstream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // guessContentTypeFromName returns null for unknown extensions, e.g. the
            // extension-less database backup names.
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
            return isPicture ?
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues) :
                    resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            return Uri.fromFile(new File(path, fileName));
        }
    }

    public static OutputStream getOutputstream(Context context, Uri uri) throws Exception {
        OutputStream outputStream;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // requireNonNull turns a failed insert into an exception, which the callers' catch
            // blocks log. The caller must close the stream.
            outputStream = context.getContentResolver().openOutputStream(requireNonNull(uri));
        } else {
            File file = new File(uri.getPath());
            outputStream = new FileOutputStream(file);
        }
        return outputStream;
    }

    public static InputStream getInputStream(Context context, Uri uri) throws Exception {
        InputStream inputStream;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            inputStream = context.getContentResolver().openInputStream(uri);
        } else {
            File file = new File(uri.getPath());
            inputStream = new FileInputStream(file);
        }
        return inputStream;
    }

    public static MediaStoreItem getMediaStoreItemByFileName(Context context, String fileName, boolean isImage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // isImage selects the Images or the Downloads collection.
            Uri collection = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Cursor cursor = context.getContentResolver().query(
                    collection,
                    null,
                    MediaStore.MediaColumns.DISPLAY_NAME + " like ? ",
                    new String[]{"%" + fileName + "%"}, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                            // The first row with positive size wins, which skips zero-byte sync
                            // placeholders; the item carries the searched name, not the row's
                            // display name. Before Q, or without a match, null is returned.
                            if (size > 0) return new MediaStoreItem(isImage, id, bucket, fileName, size);

                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return null;
    }

    /**
     * Returns amount of space available on the phone in KB
     */
    public static long availableDiscSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // Free blocks times block size in bytes, divided by 1024; e.g. 1,000,000 blocks of 4096
        // bytes give 4,000,000 KB. Measures the data partition, not external storage.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024;
    }

    /**
     * Returns whether the given amount of bytes fits into the available memory
     */
    public static boolean checkMemorySpace(long bytes) {
        try {
            // Both sides are floored to whole megabytes: 5,500,000 bytes become 5 MB, and with 5.2
            // MB free (5 after flooring) the request still counts as fitting.
            long MB = bytes / (1048576L);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) CContext.getActivity().getSystemService(ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            long availableMegs = mi.availMem / (1048576L);
            if (MB > availableMegs) return false;
        } catch (Exception e) {
            // On any failure the method falls through and reports that the memory fits.
            ExceptionController.logException(e);
        }
        return true;
    }

    public static boolean canDoSomethingMemoryIntensive() {
        // False only when the system flags low memory, using the MemoryInfo from
        // getAvailableMemory.
        return !getAvailableMemory().lowMemory;
    }

    public static ActivityManager.MemoryInfo getAvailableMemory() {
        // Needs a current activity from CContext to reach the ActivityManager.
        ActivityManager activityManager = (ActivityManager) CContext.getActivity().getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }
}
