/*
 * Tests the photo register end to end: taking a photo through a camera app that answers the
 * capture intent, editing its comment on the photo screen, deleting it, and reloading the grid off
 * the main thread. Photos pass through MediaStoreStandIn, registered under the MediaStore
 * authority, which keeps its rows in memory and the bytes in cache files named by row id. The
 * database checks read tbl_Dokumente and control_MobileOutputControl. The helpers idle the main
 * looper themselves, so posted UI work has run before the next step.
 */
package com.evnoren.arbokatapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.evnoren.arbokatapp.activities.FotoActivity;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.ArbokatCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics: Robolectric's stand-in ImageDecoder reads no content URI, which the app's photo loading uses. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotoJobsTest extends AppHarness {

    @Test
    public void takesPhotoWithComment() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.install();
        MainActivity main = startMain();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openFotoTab(main, "1");
        main.findViewById(R.id.take_picture_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // A refusal is delivered by hand; the same request object must still be the last one, so
        // handling the denial asks for nothing new.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame("a refused camera is not asked for again", asked, shadowOf(main).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.take_picture_button).performClick();
        // With the camera granted but no camera app installed yet, the tap shows the hinweis_41
        // dialog.
        assertTrue(showing(main.getString(R.string.hinweis_41)));

        String name = takePhoto(main, "Rinde beschädigt");
        assertEquals("Rinde beschädigt", value("SELECT Kommentar FROM tbl_Dokumente WHERE Datei = ?", name));
        // A new photo leaves exactly one 'new' Dokument row in control_MobileOutputControl.
        assertEquals("1", value("SELECT count(*) FROM control_MobileOutputControl WHERE Type = 'Dokument' AND Status = 'new'"));
        List<String> folders = media.folders(name);
        // The photo is inserted twice: once in the Kataster folder, and once in the FotoSync copy.
        assertEquals(List.of("Pictures/Baumkontrolle/Stadtpark/", "Pictures/Baumkontrolle/FotoSync/Stadtpark"), folders);
    }

    @Test
    public void showsPhotoAndEditsComment() throws Exception {
        MediaStoreStandIn.install();
        MainActivity main = startMain();
        String name = takePhoto(main, "alt");
        ListView grid = main.findViewById(R.id.listview_foto);
        // Tapping the first grid item opens the photo screen from a background task, hence the
        // wait below.
        grid.performItemClick(null, 0, 0);
        // the photo screen is started from a background task; the storage permission request is listed too
        waitFor("the photo screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null
                && new ComponentName(main, FotoActivity.class).equals(shadowOf(main).peekNextStartedActivityForResult().intent.getComponent()));
        Intent show = shadowOf(main).getNextStartedActivityForResult().intent;
        FotoActivity foto = Robolectric.buildActivity(FotoActivity.class, show).setup().get();
        TextView caption = foto.findViewById(R.id.foto_kommentar);
        // The caption ends with " - alt", the comment given when the photo was taken.
        assertTrue(caption.getText().toString().endsWith(" - alt"));

        caption.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("neu");
        // Cancel must leave the stored comment unchanged; only the positive button below saves
        // "neu".
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("alt", value("SELECT Kommentar FROM tbl_Dokumente WHERE Datei = ?", name));
        caption.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("neu");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("neu", value("SELECT Kommentar FROM tbl_Dokumente WHERE Datei = ?", name));
        // Hands the photo screen's result back to main, which must update the comment of its
        // fotoItems entry.
        shadowOf(main).receiveResult(show, shadowOf(foto).getResultCode(), shadowOf(foto).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("neu", main.fotoItems.stream().filter(d -> d.getFoto_name().equals(name)).findFirst().get().getKommentar());
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertTrue(showing("Wollen Sie dieses Foto wirklich löschen?"));
    }

    @Test
    public void deletesNewPhotoOnly() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.install();
        media.add("Pictures/Baumkontrolle/Stadtpark/", "Baum_1_20240415.jpg");
        MainActivity main = startMain();
        String name = takePhoto(main, "");
        waitFor("both photos in the grid", () -> main.fotoItems.size() == 2);
        ListView grid = main.findViewById(R.id.listview_foto);
        // The grid order is not fixed, so the index of the pre-existing photo is found from
        // whichever entry is the new one.
        int old = main.fotoItems.get(0).getFoto_name().equals(name) ? 1 : 0;
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, old, old);
        // A long press on the photo that was already on the device shows hinweis_43 instead of the
        // delete question.
        assertTrue(showing(main.getString(R.string.hinweis_43)));

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1 - old, 1 - old);
        assertTrue(showing("Wollen Sie dieses Foto wirklich löschen?"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(value("SELECT Datei FROM tbl_Dokumente WHERE Datei = ?", name));
        // Deleting records one 'cut' Dokument row, and only the FotoSync copy remains in the media
        // store.
        assertEquals("1", value("SELECT count(*) FROM control_MobileOutputControl WHERE Type = 'Dokument' AND Status = 'cut'"));
        assertEquals(List.of("Pictures/Baumkontrolle/FotoSync/Stadtpark"), media.folders(name));
        assertEquals(1, main.fotoItems.size());
    }

    @Test
    public void deletesNewPhotoGoneFromDevice() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.install();
        MainActivity main = startMain();
        String name = takePhoto(main, "");
        waitFor("the photo in the grid", () -> main.fotoItems.size() == 1);
        // Removes the photo's media rows, so its file is gone from the device before the delete.
        media.rows.removeIf(row -> row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).equals(name));
        ListView grid = main.findViewById(R.id.listview_foto);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(value("SELECT Datei FROM tbl_Dokumente WHERE Datei = ?", name));
        // The database row and the grid entry must go even though no file was found.
        assertEquals(0, main.fotoItems.size());
    }

    @Test
    public void photoGridChangesOnlyOnUiThread() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.install();
        media.add("Pictures/Baumkontrolle/Stadtpark/", "Baum_1_20240415.jpg");
        MainActivity main = startMain();
        openFotoTab(main, "1");
        waitFor("the photo in the grid", () -> main.fotoItems.size() == 1);
        ListView grid = main.findViewById(R.id.listview_foto);
        // getFotos runs on a plain thread and is joined, so any grid change it makes has to be
        // posted to the main looper.
        Thread worker = new Thread(main::getFotos);
        worker.start();
        worker.join();
        // The layout bounds are changed by one pixel so that the grid runs a real layout pass,
        // which checks the adapter count against the list it shows.
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight() + 1, grid.getBottom() + 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the second load the list holds two entries, and the grid's count must match it.
        assertEquals(2, main.fotoItems.size());
        assertEquals(main.fotoItems.size(), grid.getCount());
    }

    // --- helpers, also used by the other job tests ---

    /** Selects a tree by the search of the toolbar and shows the photo tab. */
    static void openFotoTab(MainActivity main, String query) {
        // Submitting the tree number in the toolbar search selects that tree; idling lets the
        // selection arrive before the pager moves.
        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.search).getActionView();
        search.setQuery(query, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(5);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Takes a photo of tree 1 with the camera and saves it with the comment; returns its name. */
    static String takePhoto(MainActivity main, String kommentar) throws Exception {
        // Both permissions are granted up front, so the tap starts the capture at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installCamera();
        openFotoTab(main, "1");
        main.findViewById(R.id.take_picture_button).performClick();
        takePicture(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(kommentar);
        click(AlertDialog.BUTTON_POSITIVE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The name is read from the static that ArbokatCamera sets for the photo it just saved.
        return ArbokatCamera.mCurrentFotoName;
    }

    /** A camera app that answers the capture intent. */
    static void installCamera() {
        ComponentName camera = new ComponentName("de.kamera", "de.kamera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit activity starts only match filters that carry CATEGORY_DEFAULT, so without it
        // the capture intent would resolve to nothing.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /** What the camera app does: writes a JPEG where the app asked and returns OK. */
    static void takePicture(MainActivity main) throws Exception {
        // The capture intent must be the next one started for result, with the output URI that the
        // app chose in EXTRA_OUTPUT.
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            // Writes a 64 by 48 black JPEG through openFile of the media provider, which stores it
            // in the row's cache file.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps a button of the dialog shown last. */
    static void click(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button) : ((androidx.appcompat.app.AlertDialog) dialog).getButton(button)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Whether the dialog shown last is still showing, with this text in its title or message. */
    static boolean showing(String text) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        TextView message = dialog.findViewById(android.R.id.message);
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // The framework AlertDialog's title is read through its shadow, the AppCompat title
        // through the alertTitle view, and the message through android.R.id.message.
        return dialog instanceof AlertDialog && text.contentEquals(shadowOf((AlertDialog) dialog).getTitle())
                || title != null && text.contentEquals(title.getText()) || message != null && text.contentEquals(message.getText());
    }

    /**
     * The device's media store, which Robolectric lacks: the app's MediaStore inserts, name and
     * folder queries (as "column like ?"), file access and deletes, with the files kept on disk;
     * the app reaches it from background threads too.
     */
    static class MediaStoreStandIn extends ContentProvider {
        /**
         * A copy-on-write list lets background threads read and add rows without a
         * ConcurrentModificationException.
         */
        final List<ContentValues> rows = new CopyOnWriteArrayList<>();
        /**
         * Counts up in insert, so the ids are 1, 2, 3 … in insertion order.
         */
        long lastId;

        static MediaStoreStandIn install() {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Stored external storage counts as mounted, and the provider is registered under
            // MediaStore.AUTHORITY, so the app's resolver calls on media URIs reach it.
            return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        }

        /** The folders (relative paths) that hold a file of this name. */
        List<String> folders(String name) {
            List<String> folders = new ArrayList<>();
            for (ContentValues row : rows)
                if (row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).equals(name)) folders.add(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            return folders;
        }

        /** A photo that is on the device already. */
        void add(String folder, String name) throws Exception {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The row is inserted first, so that the JPEG can be written to the file named by the
            // new id.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file(ContentUris.parseId(uri)));
        }

        File file(long id) {
            // Files are kept in the cache dir as "media-<id>"; File.length() of a file not yet
            // written is 0.
            return new File(getContext().getCacheDir(), "media-" + id);
        }

        ContentValues row(Uri uri) {
            for (ContentValues row : rows)
                if (row.getAsLong("_id") == ContentUris.parseId(uri) && row.getAsString("collection").equals(uri.getPathSegments().get(1))) return row;
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            row.put("_id", ++lastId);
            row.put("collection", uri.getPathSegments().get(1));
            String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            // The bucket is the last folder of the relative path:
            // "Pictures/Baumkontrolle/Stadtpark/" gives "Stadtpark", as File drops the trailing
            // slash.
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, new File(path).getName());
            rows.add(row);
            return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] columns = {"_id", MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Only selections of the form "column like ?" are understood: the first word is the
            // column and the first argument, with % removed, a substring; "%Stadtpark%" matches
            // any value containing "Stadtpark".
            String column = selection.trim().split(" ")[0], part = args[0].replace("%", "");
            for (ContentValues row : rows) {
                // The columns are fixed whatever projection is asked for; SIZE is the cache file's
                // current length.
                if (row.getAsString("collection").equals(uri.getPathSegments().get(1)) && row.getAsString(column).contains(part))
                    cursor.addRow(new Object[]{row.get("_id"), row.get(columns[1]), row.get(columns[2]), row.get(columns[3]), file(row.getAsLong("_id")).length()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = row(uri);
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            ContentValues row = row(uri);
            if (row == null) return 0;
            // Removes the file as well as the row, and reports 1 deleted row; a URI with no row
            // reports 0.
            file(row.getAsLong("_id")).delete();
            rows.remove(row);
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Updates are accepted but change nothing and report 0 rows.
            return 0;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Unknown rows throw FileNotFoundException; otherwise the cache file is opened in the
            // requested mode, which creates it for "w".
            if (row(uri) == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
