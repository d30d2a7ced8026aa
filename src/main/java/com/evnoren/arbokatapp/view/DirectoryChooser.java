/*
 * Lets the user browse folders in a full-screen dialog, create subfolders and pick a writable
 * folder, which is handed to a ChosenDirectoryListener. chooseDirectory resolves the start folder,
 * lists its subfolders and builds the dialog. From then on m_dir holds the folder being browsed;
 * each navigation step changes it and calls updateDirectory to refresh the path label and the
 * list. The dialog must run inside a SettingsActivity, whose inflater it uses.
 */
package com.evnoren.arbokatapp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.SettingsActivity;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.RP;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryChooser {

    private final ChosenDirectoryListener m_chosenDirectoryListener;

    private TextView m_pathView;
    /**
     * The folder currently shown. Paths appended during navigation are not canonicalized again.
     */
    private String m_dir = "";
    /**
     * This same list object backs m_listAdapter, so it is refilled in place rather than replaced.
     */
    private List<String> m_subdirs = null;
    private ArrayAdapter<String> m_listAdapter = null;

    private AlertDialog dirsDialog;

    /**
     * The start folder used when the requested one does not exist. The constructor canonicalizes
     * it.
     */
    private String m_sdcardDirectory = CUtil.getExternalStorageDirectory();

    private final String currentPath;


    // Callback interface for selected directory
    public interface ChosenDirectoryListener {
        void onChosenDir(String chosenDir);
    }

    public DirectoryChooser(String currentPath, ChosenDirectoryListener chosenDirectoryListener) {
        m_chosenDirectoryListener = chosenDirectoryListener;
        this.currentPath = currentPath;

        // If canonicalizing fails, the error is logged and the raw storage path is kept.
        try {
            m_sdcardDirectory = new File(m_sdcardDirectory).getCanonicalPath();
        } catch (IOException ioe) {
            ExceptionController.logException(ioe);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Public interface
    ///////////////////////////////////////////////////////////////////////


    public void chooseDirectory(Context context, String dir) {

        File dirFile = new File(dir);
        // A missing path, or a path to a plain file, falls back to the external storage folder.
        if (! dirFile.exists() || ! dirFile.isDirectory()) {
            dir = m_sdcardDirectory;
        }

        try {
            dir = new File(dir).getCanonicalPath();
        } catch (IOException ioe) {
            // If the path cannot be canonicalized, no dialog is shown and the listener is never
            // called.
            return;
        }

        m_dir = dir;
        m_subdirs = getDirectories(dir);


        AlertDialog.Builder dialogBuilder = createDirectoryChooserDialog(context, dir, m_subdirs);
        dirsDialog = dialogBuilder.create();

        // Dismiss if the system's BACK button is pressed
        dirsDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                dirsDialog.cancel();
                return true;
            } else {
                return false;
            }
        });

        // Show directory chooser dialog
        dirsDialog.show();
        Window w = dirsDialog.getWindow();
        // getWindow can return null. The size is set after show() so that the dialog fills the
        // screen.
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private boolean createSubDir(String newDir) {
        File newDirFile = new File(newDir);
        // Returns false when the path already exists or mkdir fails. mkdir creates only one level,
        // so a name whose parent folders are missing fails.
        if (! newDirFile.exists() ) {
            return newDirFile.mkdir();
        }

        return false;
    }

    private List<String> getDirectories(String dir) {
        List<String> dirs = new ArrayList<>();
        try {
            File dirFile = new File(dir);

            if (!dirFile.exists() || !dirFile.isDirectory()) {
                return dirs;
            }

            // Only folders are kept from the listing. Any exception here is logged, and the names
            // collected so far are still sorted and returned.
            for (File file : dirFile.listFiles()) {
                if (file.isDirectory()) {
                    dirs.add(file.getName());
                }
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        // The order is case-sensitive: 'Zeta' sorts before 'alpha' because uppercase letters
        // compare lower.
        Collections.sort(dirs, String::compareTo);
        return dirs;
    }

    private AlertDialog.Builder createDirectoryChooserDialog(final Context context, String title, List<String> listItems) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        // The context must be a SettingsActivity, or this cast throws ClassCastException.
        SettingsActivity sa = (SettingsActivity) context;

        // Create custom view for the dialog
        View childView = sa.getLayoutInflater().inflate(R.layout.directory_chooser, null);

        TextView currentFolder = childView.findViewById(R.id.currentFolder);
        // This label shows the folder passed in at construction, while m_pathView follows the
        // folder being browsed.
        currentFolder.setText(currentPath);

        m_pathView = childView.findViewById(R.id.pathView);
        m_pathView.setText(title);

        // Set up new folder button
        Button neu = childView.findViewById(R.id.button_new_folder);
        neu.setOnClickListener(v->{
            EditText input = new EditText(context);
            input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            new AlertDialog.Builder(context)
                    .setTitle(RP.string(R.string.new_folders_name))
                    .setView(input)
                    .setPositiveButton("Anlegen", (dialogInterface, i) -> {
                        String name = input.getText().toString();
                        // The new folder is created inside m_dir. On success the chooser moves
                        // into it and shows its contents.
                        if(!createSubDir(m_dir + "/" + name)) {
                            new AlertDialog.Builder(context)
                                    .setTitle(RP.string(R.string.hinweis))
                                    .setMessage("Der Ordner konnte nicht angelegt werden")
                                    .setNegativeButton(RP.string(R.string.ok), null)
                                    .setCancelable(false)
                                    .show();
                        } else {
                            m_dir = m_dir + "/" + name;
                            updateDirectory();
                        }

                    })
                    .setNegativeButton(RP.string(R.string.btn_abbrechen), null)
                    .setCancelable(false)
                    .show();

        });


        Button accept = childView.findViewById(R.id.button_uebernehmen_dc);
        accept.setOnClickListener(v->{
            if (m_chosenDirectoryListener != null) {

                File writeTest = new File(m_dir);

                // A folder is passed on only if File.canWrite reports it writable, and the dialog
                // then closes; otherwise a notice asks for another folder. With no listener, the
                // button does nothing.
                if(writeTest.canWrite()) {
                    m_chosenDirectoryListener.onChosenDir(m_dir);
                    dirsDialog.cancel();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(RP.string(R.string.hinweis))
                            .setMessage("In dieses Verzeichnis können keine Daten geschrieben werden. Bitte wählen Sie ein anderes Verzeichnis aus.")
                            .setNegativeButton(RP.string(R.string.ok), null)
                            .setCancelable(false)
                            .show();
                }
            }
        });


        // Set up Back button
        Button mBackButton = childView.findViewById(R.id.button_back);
        mBackButton.setOnClickListener(v->{
            // Moves up one level until the root, whose parent is null; for example '/a/b' becomes
            // '/a'.
            if(new File(m_dir).getParent() != null) {
                m_dir = new File(m_dir).getParent();
                updateDirectory();
            }
        });

        ListView listView = childView.findViewById(R.id.listview_directory_chooser);
        m_listAdapter = createListAdapter(context,listItems);
        listView.setAdapter(m_listAdapter);
        listView.setOnItemClickListener((parent, view, which, id) -> {
            // Appends the tapped subfolder name: with m_dir '/a' and item 'b', the new folder is
            // '/a/b'.
            m_dir = m_dir + '/' + m_listAdapter.getItem(which);
            updateDirectory();

        });



        dialogBuilder.setView(childView);
        dialogBuilder.setCancelable(false);
        return dialogBuilder;
    }

    private void updateDirectory() {
        // Refills the adapter's own list, then notifies the adapter. Assigning a new list would
        // leave the adapter showing the old entries.
        m_subdirs.clear();
        m_subdirs.addAll( getDirectories(m_dir) );
        m_pathView.setText(m_dir);
        m_listAdapter.notifyDataSetChanged();
    }


    private ArrayAdapter<String> createListAdapter(final Context context, List<String> items) {
        return new ArrayAdapter<String>(context, R.layout.item_files, items) {
        };
    }

}
