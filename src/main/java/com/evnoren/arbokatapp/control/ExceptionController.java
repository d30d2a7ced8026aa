/*
 * Logs exceptions to the console and shows their message to the user through NotifyUser; both
 * showException variants log before showing.
 */
package com.evnoren.arbokatapp.control;

import com.evnoren.arbokatapp.R;

public class ExceptionController {

    public static void showException(Exception ex) {
        logException(ex);
        NotifyUser.showMessage(ex.getMessage());
    }

    public static void showException(Exception ex, String message) {
        logException(ex);
        // With an exception message the text reads: caller message, localized error label, colon,
        // exception message; a null exception message shows only the caller message.
        String messageOut = ex.getMessage() != null ? message + " " + RP.string(R.string.hinweis_fehlermeldung) +": " + ex.getMessage() : message;
        NotifyUser.showMessage(messageOut);
    }

    // Die Funktion loggt eine Exception
    public static void logException(Exception ex)
    {
//Ausgaben in der Console
        ex.printStackTrace();
        String messageText = ex.getMessage();
        logMessage(messageText);
    }

    // Ausgabe einer Log-Message (derzeit ohne Ziel)
    public static void logMessage(String messageText){
    }

}
