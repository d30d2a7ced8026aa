/*
 * Decides whether a user may work with a Kataster by combining a server license check with a
 * per-user flag kept in SharedPreferences. The online answer is stored locally, and the stored
 * flag is then the final gate. An earlier denial therefore still blocks the user while the server
 * is unreachable.
 */
package com.evnoren.arbokatapp.control;

import android.app.Application;
import android.content.SharedPreferences;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.model.LicenseException;
import com.evnoren.arbokatapp.model.ServiceItems.LicenseServiceDataItem;

public class LicenseController {



    public static LicenseServiceDataItem checkLicense(String git, String token, String user, String katastername) throws Exception {
        // Read before contacting the server; an existing local database is what allows working
        // offline.
        boolean lokal_db_exist = LocalDBHandler.getInstance().checkIfDatabaseExist();

        LicenseServiceDataItem result = null ;
        try {
            if (Network.isServerReachable(RP.string(R.string.interface_url))) {

                result = igService.getLicenseAndKatasternamen(git, token, user, katastername);


                if (result != null) {
                    // Stores the server's answer per user, so a later offline start reuses it.
                    saveUserPermissionLocal(result.hasLicense(), user);
                } else {
                    if (!lokal_db_exist) {
                        // A null answer marks the user unlicensed only when there is no local
                        // database; with one, the earlier stored flag stays.
                        saveUserPermissionLocal(false, user);
                    }
                }
            } else {
                //wenn die lokale DB vorhanden ist, werden keine Einschränkungen gemacht
                if (!lokal_db_exist) {
                   throw new Exception(RP.string(R.string.msg_license_server_reachable));
                }
            }

            //prüfen ob saveUserPermissionLocal() erfolgreich war
            if (!checkLicenseLocal(user)) {
                // The stored flag defaults to true when never written, so a first-time user with
                // an existing local database and no server connection passes.
                throw new Exception(RP.string(R.string.msg_no_license));
            }

        } catch (LicenseException ex) {
            // A license-specific failure revokes the stored permission before rethrowing, so the
            // next offline start is blocked too.
            saveUserPermissionLocal(false, user);
            throw ex;
        }
        // Null whenever the server was unreachable or returned nothing.
        return result;
    }

    private static boolean checkLicenseLocal(String user) {
        final String BENUTZERSITZUNGNAME = "hasPermission";
        final String PP_SITZUNGNAME = "UserSettings";
        SharedPreferences lADPreferences = CContext.getActivity().getSharedPreferences(PP_SITZUNGNAME, Application.MODE_PRIVATE);
        // The key is hasPermission followed by the user name, in the private UserSettings file; a
        // missing key reads as true.
        return lADPreferences.getBoolean(BENUTZERSITZUNGNAME+user, true);
    }

    private static void saveUserPermissionLocal(boolean permission, String user) {
        final String BENUTZERSITZUNGNAME = "hasPermission";
        final String PP_SITZUNGNAME = "UserSettings";
        SharedPreferences lADPreferences = CContext.getActivity().getSharedPreferences(PP_SITZUNGNAME, Application.MODE_PRIVATE);
        SharedPreferences.Editor edLADPreferences = lADPreferences.edit();
        edLADPreferences.putBoolean(BENUTZERSITZUNGNAME + user, permission);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // checkLicenseLocal sees the new value immediately.
        edLADPreferences.apply();
    }
}
