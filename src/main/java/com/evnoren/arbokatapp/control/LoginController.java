/*
 * Drives the login flow from license check to a ready local database. startWithoutDB checks
 * connectivity, then a background thread fetches the license and shows a cadastre list; choosing
 * one (or the only one) goes through a storage-permission check to fetch the control processes
 * (KVs) and show them for selection. downloadKV then saves the choice and credentials to the
 * "UserSettings" preferences, downloads the KV data, builds and checks the local database and
 * opens the main activity. The chosen cadastre index and the license result are kept in fields
 * between these steps, and results are passed on through the static igService fields KATASTERNAME
 * and KONTROLLVORGANGITEM.
 */
package com.evnoren.arbokatapp.control;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.LoginActivity;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.ServiceItems.KontrollvorgangItem;
import com.evnoren.arbokatapp.model.ServiceItems.LicenseServiceDataItem;
import com.evnoren.arbokatapp.model.ServiceItems.ServiceItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlTables;
import com.evnoren.arbokatapp.view.MyProgressDialog;
import com.evnoren.arbokatapp.view.fragments.AuswahlKatasterFragment;
import com.evnoren.arbokatapp.view.fragments.AuswahlKontrollvorgangFragment;

import java.util.List;

public class LoginController {

    /**
     * Filled by showKVProgress from igService.getKVs and handed to the selection fragment in
     * createSelectKV.
     */
    private List<KontrollvorgangItem> kontrollvorgangItemList;

    private final String kunden_nr;
    private final String cloud_id;
    private final String user_name;
    private final String user_password;
    /**
     * When true, saveDataLocal also stores the password and the checkbox flag; when false both are
     * removed from the preferences.
     */
    private final boolean isCheckBoxChecked;

    /**
     * Index into the license's cadastre names; -1 means none chosen. showKVProgress only runs when
     * it is 0 or more and sets it back to -1 after starting its thread.
     */
    private int position_selected_kataster  = -1;

    /**
     * Set by showKatasterProgress; read when building the cadastre list and again in
     * showKVProgress to look up the chosen name, so it must be set before either runs.
     */
    private LicenseServiceDataItem licenseServiceDataItem = null;

    private final FragmentManager fragmentManager;

    public LoginController(final FragmentManager fragmentManager, final String kunden_nr, final String cloud_id, final String user_name, final String user_password, final boolean isCheckBoxChecked){
        this.fragmentManager = fragmentManager;
        this.kunden_nr = kunden_nr;
        this.cloud_id = cloud_id;
        this.user_name = user_name;
        this.user_password = user_password;
        this.isCheckBoxChecked = isCheckBoxChecked;
    }

    /**
     * If the connectivity check throws, the exception is shown and no license request is made.
     */
    public void startWithoutDB(){
        try{
            Network.checkInternetAccessAndConnection();
            showKatasterProgress();
        }catch (final Exception e){
            ExceptionController.showException(e);
        }
    }

    public void downloadKV(final KontrollvorgangItem kontrollvorgangItem) {

            Progress.showDialog(MyProgressDialog.Style.horizontal, kontrollvorgangItem.getName(), RP.string(R.string.hinweis_load_data));
            Progress.showProgressNumber(false);
            // Four steps: 1 after the local save and status check, 2 after the download, 3 after
            // building the database, 4 when done.
            Progress.setMax(4); // from 0 to 4
            Progress.setProgress(0);

        new Thread(() -> {
            try{
                // Set before the local save, because saveKontrollvorgangLocal serializes this
                // static field rather than the parameter.
                igService.KONTROLLVORGANGITEM = kontrollvorgangItem;
                saveKontrollvorgangLocal();
                saveDataLocal();

                // For a non-demo user whose KV status is anything other than 0 or 3, the choice
                // and credentials are saved but nothing is downloaded and the main activity is not
                // started.
                if(!CurrentUser.getInstance().isDemoUser() && igService.KONTROLLVORGANGITEM.getStatus() != 0 && igService.KONTROLLVORGANGITEM.getStatus() != 3){
                    Progress.hideDialog();
                    return;
                }

                Progress.setProgress(1);

                // Free memory and storage are checked before the download, so a large download
                // does not fail partway through.
                if(!FileController.canDoSomethingMemoryIntensive()){
                    throw new Exception(RP.string(R.string.hinweis_download_storage));
                }

                final List<ServiceItem> serviceItemList = igService.downloadKV(cloud_id);
                Progress.setProgress(2);

                Progress.updateMessage(RP.string(R.string.hinweis_create_db));
                // An empty response, or a first item with no data rows, is treated as an error.
                // Without this check an empty database would be built.
                if(serviceItemList.size() == 0 || serviceItemList.get(0).data.size() == 0){
                    throw new Exception(RP.string(R.string.hinweis_empty_db));
                }
                // The checks run right after creation. If either throws, the catch block deletes
                // the database, so no partly built one is left.
                LocalDBHandler.getInstance().createDB(serviceItemList);
                LocalDBHandler.getInstance().checkIfDatabaseIsOK();

                Progress.setProgress(3);

                if(CurrentUser.getInstance().isDemoUser()){
                    LocalDBHandler.getInstance().setDemoUserIntoControlUser();
                }

                // The code tables are loaded from the new database before the urgency values are
                // read from them for the property calculation.
                CodeTables.getInstance().init();
                ControlTables.getInstance().init();
                LocalDBHandler.getInstance().calculatePropertiesFromControlMobileOutput(CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit));

                // Only real users report the finished download to the service; demo users skip
                // this call.
                if(!CurrentUser.getInstance().isDemoUser()){
                    igService.downloadKVComplete(cloud_id, user_name);
                }

                Progress.setProgress(4);
                Progress.hideDialog();
                ((LoginActivity) CContext.getContext()).startActivityMain();
                TimeSetter.stop("download");
            }catch (final Exception e){
                Progress.hideDialog();
                ExceptionController.showException(e);
                // Any failure, including the status or storage checks above, ends here: the dialog
                // is closed, the error is shown and the local database is removed.
                LocalDBHandler.getInstance().deleteArbokatDatabase();
            }
        }).start();
    }

    /**
     * Called with the chosen list index. The KVs are only loaded when external storage is writable
     * and write permission is already granted. Otherwise a permission request is started, or
     * nothing happens if storage is not writable, and the stored index waits for a later
     * showKVProgress call.
     */
    public void oAS_AuswahlListView(final int position) {
        try{
            position_selected_kataster = position;

            int permissionCheck = ContextCompat.checkSelfPermission(CContext.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (CUtil.isExternalStorageWriteable()) {
                // has WRITE_EXTERNAL_STORAGE permission
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    showKVProgress();
                } else {
                    ArbokatPermissionRequest.requestPermission(CContext.getActivity(), ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE, null);
                }
            }
        }catch(final Exception e){
            ExceptionController.logException(e);
        }
    }

    /**
     * Copies the cadastre names into an array and shows them in an AuswahlKatasterFragment that
     * replaces the login_activity container, with an empty preselected value.
     */
    private void createAuswahlListViewKataster(){
        final String[] all_arbokatnamen = new String[licenseServiceDataItem.getKatasternamen().size()];
        for (int i = 0; i < licenseServiceDataItem.getKatasternamen().size(); i++) {
            all_arbokatnamen[i] = licenseServiceDataItem.getKatasternamen().get(i);
        }

        final Bundle args = new Bundle();
        args.putStringArray("All_Values", all_arbokatnamen);
        args.putString("Field_Name", RP.string(R.string.select_kataster));
        args.putString("Value", "");

        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final AuswahlKatasterFragment auswahlKatasterFragment = new AuswahlKatasterFragment();
        auswahlKatasterFragment.setArguments(args);
        fragmentTransaction.replace(R.id.login_activity, auswahlKatasterFragment, "auswahl_list_view");
        // Added to the back stack so that going back returns to the previous screen.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Hands the loaded KV list and the chosen cadastre name to a new selection fragment before it
     * replaces the login container.
     */
    private void createSelectKV(){
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final AuswahlKontrollvorgangFragment kontrollvorgangFragment = new AuswahlKontrollvorgangFragment();
        kontrollvorgangFragment.selectKatasterText = igService.KATASTERNAME;
        kontrollvorgangFragment.createSelectKontrollgebiet(kontrollvorgangItemList);
        fragmentTransaction.replace(R.id.login_activity, kontrollvorgangFragment, "kontrollgebiet_dialog");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Runs the license check off the UI thread. When the license has exactly one cadastre, the
     * list is still built, but index 0 is chosen at once. For example, names ["A"] give size 1, so
     * position 0 goes straight into oAS_AuswahlListView.
     */
    private void showKatasterProgress(){
        Progress.showDialog(MyProgressDialog.Style.circle, RP.string(R.string.one_moment), RP.string(R.string.load_kataster));
        new Thread(() -> {
            try {
                licenseServiceDataItem = LicenseController.checkLicense(kunden_nr, cloud_id, user_name, user_password);
                // A null license result ends the thread without building the cadastre list.
                if (licenseServiceDataItem == null) {
                    return;
                }
                createAuswahlListViewKataster();

                if(licenseServiceDataItem.getKatasternamen().size() == 1){
                    position_selected_kataster = 0;
                    oAS_AuswahlListView(0);
                    return;
                }

                Progress.hideDialog();

            }catch(final Exception e){
                Progress.hideDialog();
                NotifyUser.showMessage(e.getMessage());
            }
        }).start();
    }

    /**
     * The cadastre name is set before the thread starts, and the index is reset right after. This
     * way a second call does nothing until a new choice is made.
     */
    public void showKVProgress(){
        if(position_selected_kataster >= 0){
            Progress.showDialog(MyProgressDialog.Style.circle, RP.string(R.string.one_moment), RP.string(R.string.load_kv));
            igService.KATASTERNAME = licenseServiceDataItem.getKatasternamen().get(position_selected_kataster);

            new Thread(() -> {
                try {
                    kontrollvorgangItemList = igService.getKVs(cloud_id, user_name, user_password);
                    createSelectKV();
                } catch (final Exception ex) {
                    NotifyUser.showMessage(ex.getMessage());
                } finally{
                    // The dialog is closed whether loading succeeds or fails.
                    Progress.hideDialog();
                }
            }).start();

            position_selected_kataster = -1;
        }
    }

    /**
     * Stores the chosen cadastre name and the KV item as Gson JSON under "katastername" and
     * "kv_item".
     */
    private void saveKontrollvorgangLocal(){
        final SharedPreferences settings = CContext.getContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        final Gson gson = new Gson();

        editor.putString("katastername", igService.KATASTERNAME);
        editor.putString("kv_item", gson.toJson(igService.KONTROLLVORGANGITEM));
        editor.apply();
    }

    /**
     * Saves the login values in preferences and copies them into global properties and the current
     * user, so later service calls can use them.
     */
    private void saveDataLocal() {
        final SharedPreferences settings = CContext.getContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        // Empty values do not overwrite a cloud ID or name saved earlier.
        if(!cloud_id.isEmpty()) {
            editor.putString("cloud_id", cloud_id);
        }

        if(!user_name.isEmpty()) {
            editor.putString("name", user_name);
        }

        // set global variables
        CProperties.USERPASSWORD = user_password;
        CurrentUser.getInstance().setBearbeiter(user_name);
        CProperties.KUNDENNR = kunden_nr;
        CProperties.CLOUDID = cloud_id;

        if(isCheckBoxChecked) {
            editor.putBoolean("checkbox_selected", true);

            if(!user_password.isEmpty()) {
                editor.putString("kennwort", user_password);
            }
        } else {
            // With the checkbox unticked, any saved password and checkbox flag are removed, so
            // they are not reused at the next login.
            editor.remove("kennwort");
            editor.remove("checkbox_selected");
        }
        editor.apply();
    }
}
