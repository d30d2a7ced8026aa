/*
 * Drives the login screen: it restores saved login values into the form, validates what the user
 * enters, and then either checks the password against the local database or hands the credentials
 * to LoginController when no local database exists. onCreate tidies the local database, handles an
 * older Arbokat 4 database, builds the views and their watchers, fills them from the
 * "UserSettings" preferences and looks for pending photo uploads, in that order. License, photo
 * and demo e-mail work runs on background threads, which post view changes back with
 * runOnUiThread. The fields kundennummer, cloud_id, user_name, user_password and isNewPassword are
 * state shared by the text watchers, attemptLogin, saveLoginDataLocal and startWithDB.
 */
package com.evnoren.arbokatapp.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.esri.arcgisruntime.security.AuthenticationManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.ArbokatPermissionRequest;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.LicenseController;
import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.control.LoginController;
import com.evnoren.arbokatapp.control.NotifyUser;
import com.evnoren.arbokatapp.control.Progress;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.SecurityManager;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.control.igService;
import com.evnoren.arbokatapp.listener.FragmentListeners;
import com.evnoren.arbokatapp.listener.FragmentListenersLA;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.Metadata;
import com.evnoren.arbokatapp.model.ServiceItems.FotoSyncInfo;
import com.evnoren.arbokatapp.model.ServiceItems.KontrollvorgangItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlKatastereinstellungen;
import com.evnoren.arbokatapp.model.tables.ControlTables;
import com.evnoren.arbokatapp.view.MyProgressDialog;
import com.evnoren.arbokatapp.view.fragments.ArcGISPlatformFragment;
import com.evnoren.arbokatapp.view.fragments.DatenschutzFragment;
import com.evnoren.arbokatapp.view.fragments.DemoversionFragment;

import java.util.List;

/**
 * Also serves as the callback target for the fragments it shows; the callbacks that forward to
 * loginProcess do nothing while it is null.
 */
public class LoginActivity extends AppCompatActivity implements FragmentListenersLA, FragmentListeners
{
    /**
     * Created once in onCreate for MainActivity; login adds the startedWithoutData extra to it
     * before LoginController runs, and startActivityMain reuses it.
     */
    private Intent intent;
    private EditText mkundennummerView, mCloudIDView, mNameView, mPasswordView;
    private CheckBox checkBox_Speichern;
    /**
     * user_password stays null until loadSharedPreferences or attemptLogin sets it, and after
     * attemptLogin it holds the hash rather than the typed text. password_Substring is the first
     * four characters of the saved hash, shown in the password field as a placeholder.
     */
    private String kundennummer = "", cloud_id = "", user_name = "", user_password, password_Substring = "";
    /**
     * False while the password field still shows the placeholder for a saved hash, so attemptLogin
     * reuses that hash instead of hashing the placeholder; any edit that makes the field differ
     * from password_Substring sets it back to true.
     */
    private boolean isNewPassword = true;
    /**
     * Assigned only in the no-database branch of login.
     */
    private LoginController loginProcess;

    private AppBarLayout appBarLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_login);

        // Must come first, because checkAppUpdates reads CContext.getContext() and
        // CContext.getActivity().
        CContext.setContext(this, false);
        intent = new Intent(this, MainActivity.class);

        Toolbar toolbar = findViewById(R.id.toolbar_login);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.INVISIBLE);

        // A database whose metadata query returns no tables is deleted here, before the later
        // checkIfDatabaseExist calls that lock fields and choose the login path.
        if (LocalDBHandler.getInstance().checkIfDatabaseExist())
            if (LocalDBHandler.getInstance().queryTablesFromMetadata().size() == 0)
                LocalDBHandler.getInstance().deleteArbokatDatabase();

        checkAppUpdates();
        // Views must exist before loadSharedPreferences fills them, and the setText calls there go
        // through the watchers attached in setLayoutComponents.
        setLayoutComponents();
        loadSharedPreferences();
        // Runs last because it reads the customer number and cloud ID fields that
        // loadSharedPreferences has just filled.
        checkFotoUpload();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Das Katastercredential von der App entfernen
        AuthenticationManager.CredentialCache.clear();
    }

    private void checkAppUpdates()
    {
        if (LocalDBHandler.getInstance().checkIfArbokat4DBexists())
        {
            int permissionCheck = ContextCompat.checkSelfPermission(CContext.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // A non-writeable storage and a missing permission lead to the same request code; the
            // save then happens in onRequestPermissionsResult once the user grants it.
            if (CUtil.isExternalStorageWriteable())
            {
                if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                    saveArbokat4DB();
                else
                    ArbokatPermissionRequest.requestPermission(CContext.getActivity(), ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_A4, null);
            }
            else
                ArbokatPermissionRequest.requestPermission(CContext.getActivity(), ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_A4, null);
        }

        // Only API levels 21 and 22 get the deprecation notice.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
            NotifyUser.showMessage(RP.string(R.string.hinweis_update_deprecated));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // This request code belongs to the login flow and calls loginProcess, which login creates
        // in its no-database branch.
        if (requestCode == ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                loginProcess.showKVProgress();
        }
        else if (requestCode == ArbokatPermissionRequest.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_A4)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                saveArbokat4DB();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void setLayoutComponents()
    {
        appBarLayout = findViewById(R.id.appbarlayout_login);
        appBarLayout.setVisibility(View.INVISIBLE);

        mkundennummerView = findViewById(R.id.kundennummer);
        mCloudIDView = findViewById(R.id.cloud_id);
        mNameView = findViewById(R.id.name);
        mPasswordView = findViewById(R.id.passwort);

        checkBox_Speichern = findViewById(R.id.checkBox_Speichern);

        // With an existing local database the customer number and cloud ID are locked and greyed,
        // so only name and password can be edited.
        if (LocalDBHandler.getInstance().checkIfDatabaseExist())
        {
            mkundennummerView.setFocusable(false);
            mkundennummerView.setFocusableInTouchMode(false);
            mkundennummerView.setClickable(false);
            UIEvents.setTextColor(mkundennummerView, R.color.gray);

            mCloudIDView.setFocusable(false);
            mCloudIDView.setFocusableInTouchMode(false);
            mCloudIDView.setClickable(false);
            UIEvents.setTextColor(mCloudIDView, R.color.gray);
        }

        mkundennummerView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any customer number containing "TestApp" switches to demo mode, and cloud ID,
                // password and the save checkbox are cleared and disabled. Programmatic setText,
                // as in loadSharedPreferences, triggers this as well.
                if (s.toString().contains("TestApp"))
                {
                    CurrentUser.getInstance().setDemoUser(true);

                    mCloudIDView.setText("");
                    mCloudIDView.setEnabled(false);

                    mPasswordView.setText("");
                    mPasswordView.setEnabled(false);

                    checkBox_Speichern.setChecked(false);
                    checkBox_Speichern.setEnabled(false);

                    UIEvents.setTextColor(mCloudIDView, R.color.gray);
                    UIEvents.setTextColor(mPasswordView, R.color.gray);
                }
                else
                {
                    CurrentUser.getInstance().setDemoUser(false);

                    mCloudIDView.setEnabled(true);

                    mPasswordView.setEnabled(true);
                    mNameView.setNextFocusDownId(R.id.passwort);

                    checkBox_Speichern.setEnabled(true);

                    // Enabling does not undo the locked state set above, so with a local database
                    // the cloud ID keeps its grey colour.
                    if (LocalDBHandler.getInstance().checkIfDatabaseExist())
                        UIEvents.setTextColor(mCloudIDView, R.color.gray);
                    else
                        UIEvents.setTextColor(mCloudIDView, R.color.black);

                    UIEvents.setTextColor(mPasswordView, R.color.hintColor);
                }
            }
        });

        mNameView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // attemptLogin builds the hash from name and password, so any name change empties
                // the password field and forces a fresh entry; clearing it also fires the password
                // watcher below.
                mPasswordView.setText("");
            }
        });

        mPasswordView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Comparing with the placeholder instead of reacting to any change lets
                // loadSharedPreferences put the placeholder in without marking the password as
                // new.
                if (!s.toString().equals(password_Substring))
                    isNewPassword = true;
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (!s.toString().equals(password_Substring))
                    isNewPassword = true;
            }
        });


        Button mSignInButton = findViewById(R.id.anmelden_button);
        mSignInButton.setOnClickListener(v ->
                                         {
                                             attemptLogin();
                                             closeKeyboard(v);
                                         });

        TextView mBookATestView = findViewById(R.id.textview_testversion);
        mBookATestView.setOnClickListener(v -> createDemoversionFragment());

        TextView mTextViewArcGISPlatform = findViewById(R.id.textview_arcgisplatform);
        mTextViewArcGISPlatform.setOnClickListener(v ->
                                                {
                                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                    // Like the other fragment transactions here, this
                                                    // replaces the login layout and is added to the back
                                                    // stack, so Back returns to the form.
                                                    fragmentTransaction.replace(R.id.login_activity, new ArcGISPlatformFragment(), "demoversion");
                                                    fragmentTransaction.addToBackStack(null);
                                                    fragmentTransaction.commit();
                                                });

        TextView mTextViewDatenschutz = findViewById(R.id.textview_datenschutz);
        mTextViewDatenschutz.setOnClickListener(v -> showDatenschutz());
    }

    private void loadSharedPreferences()
    {
        try
        {
            SharedPreferences preferences = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);

            // Each key is read only when present, so on a first start the fields keep their
            // declared defaults.
            if (preferences.contains("checkbox_selected"))
                checkBox_Speichern.setChecked(preferences.getBoolean("checkbox_selected", false));

            if (preferences.contains("kunden_nr"))
            {
                kundennummer = preferences.getString("kunden_nr", null);
                // This setText runs the customer number watcher, which sets the demo flag that is
                // checked further down.
                mkundennummerView.setText(kundennummer);
            }

            if (preferences.contains("cloud_id"))
                cloud_id = preferences.getString("cloud_id", null);

            if (preferences.contains("name"))
            {
                user_name = preferences.getString("name", null);
                // Setting the name fires its watcher, which clears the password field; the saved
                // password is therefore put in afterwards.
                mNameView.setText(user_name);
            }

            if (preferences.contains("katastername"))
                igService.KATASTERNAME = preferences.getString("katastername", "");


            Gson gson = new Gson();

            if (preferences.contains("kv_item"))
                igService.KONTROLLVORGANGITEM = gson.fromJson(preferences.getString("kv_item", ""), KontrollvorgangItem.class);


            if (preferences.contains("kennwort"))
            {
                user_password = preferences.getString("kennwort", "");
                // password_Substring must be set before setText, so that the password watcher sees
                // equal text and leaves isNewPassword false; a saved hash then shows as only its
                // first four characters.
                isNewPassword = false;
                try
                {
                    password_Substring = user_password.substring(0, 4);
                    mPasswordView.setText(password_Substring);

                }
                catch (Exception ex)
                {
                    // A saved value shorter than four characters makes substring throw, and the
                    // whole value is shown instead.
                    mPasswordView.setText(user_password);
                }
            }


            // The demo flag was set by the customer number watcher during the setText above.
            if (CurrentUser.getInstance().isDemoUser())
            {
                mPasswordView.setText("");
                mCloudIDView.setText("");
            }
            else
                mCloudIDView.setText(cloud_id);
        }
        catch (Exception ex)
        {
            ExceptionController.logException(ex);
        }
    }

    public void startActivityMain()
    {
        // Called from worker threads such as the one in showLoginProgress, so the start is posted
        // to the UI thread; finish removes the login screen so Back does not return to it.
        runOnUiThread(() ->
                      {
                          startActivity(intent);
                          finish();
                      });
    }

    private void saveArbokat4DB()
    {
        // The copy is made before the database is deleted below; the dialog does not block, so the
        // deletion follows at once.
        LocalDBHandler.getInstance().copyDBToExternalStorage4();
        new AlertDialog.Builder(this)
                .setTitle("ACHTUNG")
                .setMessage("Ihre App wurde auf Arbokat 5 aktualisiert. Sie hatten noch einen Kontrollvorgang von Arbokat 4 in Bearbeitung. Die Datenbank wurde auf Ihrem Smartphone gesichert. Bitte wenden Sie sich an den Support über support@vendor.example")
                .setPositiveButton(RP.string(R.string.ok), null)
                .show();
        LocalDBHandler.getInstance().deleteArbokatDatabase();
    }

    private void attemptLogin()
    {
        // Clears error marks left by a previous attempt.
        mkundennummerView.setError(null);
        mCloudIDView.setError(null);
        mNameView.setError(null);
        mPasswordView.setError(null);

        kundennummer = mkundennummerView.getText().toString().trim();
        cloud_id = mCloudIDView.getText().toString().trim();

        // Each failed check overwrites focusView, so the last failing field in the order customer
        // number, cloud ID, name, password gets the focus; with an empty cloud ID and an empty
        // name, focus lands on the name.
        View focusView = null;
        boolean cancel = false;

        // Demo logins get the fixed cloud ID "A1234", which also satisfies the cloud ID pattern
        // checked below.
        if (kundennummer.contains("TestApp"))
        {
            CurrentUser.getInstance().setDemoUser(true);
            cloud_id = "A1234";
        }
        else
            CurrentUser.getInstance().setDemoUser(false);

        user_name = mNameView.getText().toString().trim();
        // While the placeholder is still shown, user_password keeps the saved hash from
        // loadSharedPreferences.
        if (isNewPassword)
            user_password = mPasswordView.getText().toString().trim();


        // Only newly typed, non-empty passwords are hashed with the user name, so a reused saved
        // hash is not hashed a second time.
        if (!user_password.isEmpty() && isNewPassword)
            user_password = SecurityManager.getMD5HashCode(user_name, user_password);


        // Values are written before validation, so even an attempt that fails the checks below
        // updates the saved data.
        saveLoginDataLocal();

        // Check for a valid kundennr
        if (TextUtils.isEmpty(kundennummer))
        {
            mkundennummerView.setError(getString(R.string.error_field_required));
            focusView = mkundennummerView;
            cancel = true;
        }
        else if (kundennummer.contains("'"))
        {
            mkundennummerView.setError(getString(R.string.error_field_username));
            focusView = mkundennummerView;
            cancel = true;
        }

        // Check for a valid cloudid
        if (TextUtils.isEmpty(cloud_id))
        {
            mCloudIDView.setError(getString(R.string.error_field_required));
            focusView = mCloudIDView;
            cancel = true;
        }
        else if (!cloud_id.matches("^[A-Za-z]+[_]?[\\d]+$"))
        {
            // The pattern requires letters, at most one underscore, then digits: "AB_12" and
            // "A1234" pass, while "12AB" and "A_" fail.
            mCloudIDView.setError(getString(R.string.error_field_cloudid));
            focusView = mCloudIDView;
            cancel = true;
        }

        // Check for a valid user_name.
        if (TextUtils.isEmpty(user_name))
        {
            mNameView.setError(getString(R.string.error_field_required));
            focusView = mNameView;
            cancel = true;
        }
        else if (user_name.contains("'"))
        {
            mNameView.setError(getString(R.string.error_field_username));
            focusView = mNameView;
            cancel = true;
        }


        // Check for a valid password
        if (!CurrentUser.getInstance().isDemoUser() && TextUtils.isEmpty(user_password))
        {
            // Demo users may leave the password empty.
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel)
        {
            // Es gab einen Fehler
            focusView.requestFocus();
        }
        else
            login();

    }

    private void login()
    {
        runOnUiThread(() ->
                      {
                          // The license sync call runs on the UI thread before either path is
                          // taken.
                          igService.getLicenseSyncDocu(kundennummer, cloud_id);

                          // With a local database the login is checked locally via
                          // showLoginProgress; without one, LoginController takes the form values
                          // and the checkbox state.
                          if (LocalDBHandler.getInstance().checkIfDatabaseExist())
                              showLoginProgress();
                          else
                          {
                              // Daten im intent speichern
                              Bundle extras = new Bundle();
                              // Tells MainActivity that it was started without local data.
                              extras.putBoolean("startedWithoutData", true);
                              intent.putExtras(extras);

                              loginProcess = new LoginController(getSupportFragmentManager(), kundennummer, cloud_id,
                                                                 user_name, user_password, checkBox_Speichern.isChecked());
                              loginProcess.startWithoutDB();
                          }
                      });
    }

    private void startWithDB()
    {
        // Runs on the worker thread of showLoginProgress; these singletons are filled from the
        // local database before the user and password lookups below use them.
        Metadata.getInstance().init(LocalDBHandler.getInstance().queryTablesFromMetadata());
        CodeTables.getInstance().init();
        ControlTables.getInstance().init();
        ControlKatastereinstellungen.getInstance().init();

        // Benuzter in der Datenbank vorhanden?
        if (!ControlTables.getInstance().getControlTable(FieldNames.userid).contains(user_name))
        {
            // The user must appear in the userid control table; view errors are posted to the UI
            // thread because this is a worker thread.
            runOnUiThread(() -> mNameView.setError(getString(R.string.error_field_name)));
            Progress.hideDialog();
            return;
        }

        // Demo users skip the password comparison.
        if (CurrentUser.getInstance().isDemoUser())
        {
            CurrentUser.getInstance().setBearbeiter(user_name);
            CProperties.KUNDENNR = kundennummer;
            CProperties.CLOUDID = cloud_id;

            startActivityMain();
        }
        else
        {
            // Password korrekt?
            String password = ControlTables.getInstance().getPassword(user_name);
            // user_password holds the hash by now and is compared with the stored value; a null
            // stored password fails the login.
            if (password != null && password.equals(user_password))
            {
                CurrentUser.getInstance().setBearbeiter(user_name);
                CProperties.KUNDENNR = kundennummer;
                CProperties.CLOUDID = cloud_id;

                startActivityMain();
            }
            else
            {
                runOnUiThread(() -> mPasswordView.setError(getString(R.string.error_field_password)));
                Progress.hideDialog();
            }
        }
    }

    private void checkFotoUpload()
    {
        // Pending photos are looked for only when no local database exists and both customer
        // number and cloud ID are filled in.
        if (LocalDBHandler.getInstance().checkIfDatabaseExist())
            return;

        // Uses kundennummer and cloud_id as loaded from preferences, since no login has run yet;
        // the isFotoSyncEnabled check comes after this call.
        if (!TextUtils.isEmpty(mCloudIDView.getText()))
            igService.getLicenseSyncDocu(kundennummer, cloud_id);

        if (!igService.isFotoSyncEnabled())
            return;

        if (TextUtils.isEmpty(mkundennummerView.getText()))
            return;

        if (TextUtils.isEmpty(mCloudIDView.getText()))
            return;

        // The upload info is fetched on a worker thread, and only the view work is posted back.
        Thread t = new Thread(() ->
                              {
                                  try
                                  {
                                      List<FotoSyncInfo> uploadInfo = igService.getUploadInfo(this, "");
                                      int[] count_size = igService.getCountAndSizeFromSyncInfos(false, uploadInfo);

                                      // The first entry of the returned array serves as the count;
                                      // with at least one pending item the upload button is shown.
                                      if (count_size[0] > 0)
                                          runOnUiThread(() ->
                                                        {
                                                            ImageButton mButton_Upload = findViewById(R.id.button_upload);
                                                            mButton_Upload.setVisibility(View.VISIBLE);

                                                            mButton_Upload.setOnClickListener(v ->
                                                                                              {
                                                                                                  try
                                                                                                  {
                                                                                                      if (!TextUtils.isEmpty(mCloudIDView.getText()))
                                                                                                      {
                                                                                                          // The cloud ID is read from the field at click time
                                                                                                          // and the upload info is fetched again, so the
                                                                                                          // upload uses the state current at the click.
                                                                                                          CProperties.CLOUDID = mCloudIDView.getText().toString();
                                                                                                          igService.checkUploadImage(this, igService.getUploadInfo(this, ""));
                                                                                                      }
                                                                                                  }
                                                                                                  catch (Exception ex)
                                                                                                  {
                                                                                                      NotifyUser.showMessage(ex.getMessage());
                                                                                                  }
                                                                                              });
                                                        });

                                  }
                                  catch (Exception ex)
                                  {
                                      ExceptionController.logException(ex);
                                  }
                              });

        t.start();
    }

    // *********************************************************************************************
    // *                                       INTERFACE METHODS                                   *
    // *********************************************************************************************

    @Override
    public void oAS_ShowADatenschutz()
    {
        // Same transaction as showDatenschutz: the privacy fragment replaces the login layout and
        // Back returns to the form.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.login_activity, new DatenschutzFragment(), "datenschutz_tag");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void oAS_DatenschutzFragment()
    {

    }

    @Override
    public void oAS_SelectKatastername(String katastername)
    {
        // The selected name is not used here; the call only pops the fragment that made the
        // selection.
        onBackPressed();
    }

    @Override
    public void oAS_SelectKontrollvorgang(KontrollvorgangItem kontrollvorgang)
    {
        // Forwarded only once login has created loginProcess; earlier calls are dropped.
        if (loginProcess != null)
            loginProcess.downloadKV(kontrollvorgang);
    }

    @Override
    public void oAS_KatasterAuswahlListView(int position, String title, String[] names)
    {
        // Only the position reaches LoginController; title and names are ignored.
        if (loginProcess != null)
            loginProcess.oAS_AuswahlListView(position);
    }

    @Override
    public void oAS_DemoversionFragment(String anrede, String institution, String vorname, String nachname, String email)
    {
        // The demo request form hands its values over here, and the sending runs off the UI
        // thread.
        showEmailProgress(anrede, institution, vorname, nachname, email);
    }


    private void sendEmail(String anrede, String institution, String vorname, String nachname, String email)
    {
        try
        {
            String antwort = igService.sendEmail(anrede, institution, vorname, nachname, email);

            // The answer is read as a code and a message joined by "#". Example: "200#Danke" shows
            // "Danke", and its OK button pops the demo form off the back stack; any other code
            // leaves the form open. A non-empty answer without "#" shows nothing.
            if (!antwort.isEmpty())
            {
                if (antwort.contains("#"))
                {
                    String[] result = antwort.split("#");

                    // Runs on the worker thread from showEmailProgress, so the dialog is posted to
                    // the UI thread.
                    runOnUiThread(() ->
                                  {
                                      new AlertDialog.Builder(this)
                                              .setTitle(RP.string(R.string.hinweis))
                                              .setMessage(result[1])
                                              .setNegativeButton(RP.string(R.string.ok), (dialog, which) ->
                                              {
                                                  if (result[0].equals("200"))
                                                  {
                                                      if (getSupportFragmentManager().getBackStackEntryCount() != 0)
                                                          getSupportFragmentManager().popBackStack();
                                                  }
                                              })
                                              .setCancelable(false)
                                              .show();
                                  });
                }
            }
            else
                runOnUiThread(() ->
                              {
                                  // An empty answer is reported as an unreachable server.
                                  new AlertDialog.Builder(this)
                                          .setTitle(RP.string(R.string.hinweis))
                                          .setMessage(RP.string(R.string.hinweis_server_reachable))
                                          .setNegativeButton(RP.string(R.string.ok), null)
                                          .setCancelable(false)
                                          .show();
                              });

        }
        catch (Exception ex)
        {
            ExceptionController.logException(ex);
        }

    }


    // *********************************************************************************************
    // *                                         ACTIVITY                                          *
    // *********************************************************************************************

    private void saveLoginDataLocal()
    {
        // Übergebene Logindaten speichern
        SharedPreferences settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Empty values do not overwrite stored ones, so clearing a field keeps the previously
        // saved value.
        if (!kundennummer.isEmpty())
            editor.putString("kunden_nr", kundennummer);

        if (!cloud_id.isEmpty())
            editor.putString("cloud_id", cloud_id);

        if (!user_name.isEmpty())
            editor.putString("name", user_name);

        // CProperties receives the password and checkbox state on every attempt, independent of
        // what is persisted below.
        CProperties.USERPASSWORD = user_password;
        CProperties.ISCHECKBOXCHECKED = checkBox_Speichern.isChecked();

        // The password hash is persisted only while the checkbox is ticked; unticking removes it
        // together with the checkbox flag on the next attempt.
        if (checkBox_Speichern.isChecked())
        {
            editor.putBoolean("checkbox_selected", true);

            if (!user_password.isEmpty())
                editor.putString("kennwort", user_password);
        }
        else
        {
            editor.remove("kennwort");
            editor.remove("checkbox_selected");
        }

        // apply writes asynchronously and does not block the click handler.
        editor.apply();
    }

    private void createDemoversionFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.login_activity, new DemoversionFragment(), "demoversion");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showLoginProgress()
    {
        // The dialog is shown on the calling UI thread before the worker starts.
        Progress.showDialog(MyProgressDialog.Style.circle, RP.string(R.string.one_moment),
                            RP.string(R.string.check_login));

        Thread t = new Thread(() ->
                              {
                                  try
                                  {
                                      // A failing license check throws and its message is shown;
                                      // on success startWithDB continues on this same thread.
                                      LicenseController.checkLicense(kundennummer, cloud_id, user_name, user_password);
                                      startWithDB();
                                  }
                                  catch (Exception ex)
                                  {
                                      Progress.hideDialog();
                                      NotifyUser.showMessage(ex.getMessage());
                                  }
                              });

        t.start();
    }

    private void showEmailProgress(String anrede, String institution, String vorname, String nachname, String email)
    {
        Progress.showDialog(MyProgressDialog.Style.circle, RP.string(R.string.hinweis_demoversion),
                            RP.string(R.string.hinweis_send_data));

        Thread t = new Thread(() ->
                              {
                                  sendEmail(anrede, institution, vorname, nachname, email);
                                  // sendEmail only posts its dialog, so the progress dialog closes
                                  // before the user answers it.
                                  Progress.hideDialog();
                              });

        t.start();
    }

    private void showDatenschutz()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.login_activity, new DatenschutzFragment(), "datenschutz_tag");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void closeKeyboard(View view)
    {
        // Nothing to hide without a view; otherwise the token of the clicked view's window is
        // used.
        if (view == null)
            return;

        InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));

        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
