/*
 * Builds a semicolon-separated work report as a CSV file and hands it to a share chooser. The
 * report covers the editor's current control process: tree counts, one row per physiology value
 * with new, cut and controlled counts, a tree-group row, a totals row and the number of completed
 * measures. From Android 10 on the report is written through a content Uri, before that to a plain
 * file. The chooser's result comes back to the activity under SHARE_CSV.
 */
package com.evnoren.arbokatapp.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.tables.CodeTables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Map;

public class ExportDataController {


    /**
     * Request code passed to startActivityForResult, so the calling activity can recognize the
     * chooser's result in onActivityResult.
     */
    public final static int SHARE_CSV = 31922;

    public static void shareDataCSV(Activity activity, long date_from, long date_to, int trees_count, int trees_single, int trees_sections, int trees_sections_count,
                                    Map<String, Integer> count_trees_new, Map<String, Integer> count_trees_cut, Map<String, Integer> count_trees_controlled, int completed) {
        try {
            Calendar from = Calendar.getInstance();
            Calendar to = Calendar.getInstance();

            from.setTimeInMillis(date_from);
            to.setTimeInMillis(date_to);
            String fname;

            String trees_groups = RP.string(R.string.trees_groups) + " (" + trees_sections + ")";
            // Combines the report label, the current control process name, the editor and the
            // current time in the CSV timestamp format; the result is both the first line and the
            // file name.
            fname = RP.string(R.string.arbeitsnachweis) + " " + igService.KONTROLLVORGANGITEM.getName() + " - " +
                    CurrentUser.getInstance().getBearbeiter() + " (" + CProperties.DATETIMEFORMAT_DATE_TIME_CSV.format(Calendar.getInstance().getTime()) + ")";
            String csv_name = fname + ".csv";

            //file to share
            final File csvFile = new File(FileController.getPathCSVData(activity), csv_name);


            OutputStream os = null;
            OutputStreamWriter csvWriter = null;
            Uri newUri = null;

            // From Android 10 (Q) on, the file is created through FileController's insert Uri and
            // written via its output stream; older versions write the File directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                newUri = FileController.getInsertUri(activity, FileController.getPathCSVData(activity), csv_name,false);
                os = FileController.getOutputstream(activity, newUri);
                // Windows-1252 encoding; characters it cannot represent are replaced by the writer
                // rather than causing an exception.
                csvWriter = new OutputStreamWriter(os, "Windows-1252");
            } else {
                os = new FileOutputStream(csvFile);
                csvWriter = new OutputStreamWriter(os,"Windows-1252");
            }

            //first line
             csvWriter.append(fname).append("\n");

            csvWriter.append("\n");

            // Cells are separated by semicolons and rows by newlines; the totals row ends with an
            // extra semicolon, which gives it an empty trailing cell.
            csvWriter
                    .append(RP.string(R.string.baumanzahl))
                    .append("\n")
                    .append(RP.string(R.string.einzelbaeume))
                    .append(";")
                    .append(String.valueOf(trees_single))
                    .append("\n")
                    .append(trees_groups)
                    .append(";")
                    .append(String.valueOf(trees_sections_count))
                    .append("\n")
                    .append(RP.string(R.string.gesamt))
                    .append(";")
                    .append(String.valueOf(trees_count))
                    .append(";")
                    .append("\n")
                    .append("\n")
                    .append(RP.string(R.string.typ))
                    .append(";")
                    .append(RP.string(R.string.trees_new))
                    .append(";")
                    .append(RP.string(R.string.trees_cut))
                    .append(";")
                    .append(RP.string(R.string.trees_controlled))
                    .append("\n");

            // One row per physiology value; each map is looked up by that value, and a missing key
            // prints as the text null because String.valueOf receives a null Integer.
            for (String keyPhysiologie : CodeTables.getInstance().getAllStringValues(FieldNames.physiologie)) {
                csvWriter
                        .append(keyPhysiologie)
                        .append(";")
                        .append(String.valueOf(count_trees_new.get(keyPhysiologie)))
                        .append(";")
                        .append(String.valueOf(count_trees_cut.get(keyPhysiologie)))
                        .append(";")
                        .append(String.valueOf(count_trees_controlled.get(keyPhysiologie)))
                        .append("\n");
            }


            // The tree-group row reads the key count_trees_area and the totals row reads the
            // empty-string key, so the caller's maps must fill both.
            csvWriter
                    .append(trees_groups)
                    .append(";")
                    .append(String.valueOf(count_trees_new.get("count_trees_area")))
                    .append(";")
                    .append(String.valueOf(count_trees_cut.get("count_trees_area")))
                    .append(";")
                    .append(String.valueOf(count_trees_controlled.get("count_trees_area")))
                    .append("\n")
                    .append(RP.string(R.string.gesamt))
                    .append(";")
                    .append(String.valueOf(count_trees_new.get("")))
                    .append(";")
                    .append(String.valueOf(count_trees_cut.get("")))
                    .append(";")
                    .append(String.valueOf(count_trees_controlled.get("")))
                    .append("\n")
                    .append("\n")
                    .append(RP.string(R.string.measures_completed))
                    .append(";")
                    .append(String.valueOf(completed));


            //Write everything
            csvWriter.flush();
            //close file
            csvWriter.close();

            // Before Q the file is exposed through FileProvider so the receiving app gets a
            // content Uri rather than a file path; the authority string must match a provider
            // declared for the app.
            Uri shareUri  = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                shareUri = FileProvider.getUriForFile(activity, "com.example.arbokatapp.fileprovider", csvFile);
            else
                shareUri = newUri;

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/csv");
            i.putExtra(Intent.EXTRA_STREAM, shareUri);
            // The chooser lets the user pick the receiving app; its result returns under
            // SHARE_CSV.
            activity.startActivityForResult(Intent.createChooser(i,RP.string(R.string.arbeitsnachweis_share)), SHARE_CSV);
        } catch (Exception e) {
            // Any failure while building, writing or sharing is shown to the user with the
            // exception text.
            ExceptionController.showException(e);
        }

    }

}
