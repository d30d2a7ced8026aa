/*
 * Keeps one shared CurrentUser holding the signed-in user's name, password, permission code,
 * filter values and demo flag. init() first has LocalDBHandler populate the instance, then turns
 * berechtigung_int into a Berechtigung value. Permission checks and the display label read that
 * value. getUserFilterAsQuery combines werteFilter with the group table from
 * ControlKatastereinstellungen into an SQL condition.
 */
package com.evnoren.arbokatapp.model;

import android.database.DatabaseUtils;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.model.tables.ControlKatastereinstellungen;

import java.util.List;

public class CurrentUser {
    private String bearbeiter;
    private static CurrentUser currentUser;
    private String kennwort;
    private int berechtigung_int;
    /**
     * Until init() runs, every user counts as editor, and isEditor() returns true.
     */
    private Berechtigung berechtigung = Berechtigung.editor;
    private List<String> werteFilter;
    private boolean isDemoUser = false;

    public enum Berechtigung {
        editor, pflege, reader, demo
    }

    private CurrentUser(){}

    public static CurrentUser getInstance(){

        if(currentUser == null){
            currentUser = new CurrentUser();
        }
        return currentUser;
    }

    /**
     * The order matters: setUserPermission reads berechtigung_int, so the enum only reflects the
     * int as it stands at this call. A later setBerechtigung_int leaves berechtigung unchanged
     * until init runs again.
     */
    public void init(){
        LocalDBHandler.getInstance().setCurrentUser();
        setUserPermission();
    }

    public String getBearbeiter() {
        return bearbeiter;
    }

    public void setBearbeiter(String bearbeiter) {
        this.bearbeiter = bearbeiter;
    }

    public String getKennwort() {
        return kennwort;
    }

    public void setKennwort(String kennwort) {
        this.kennwort = kennwort;
    }

    public int getBerechtigung_int() {
        return berechtigung_int;
    }

    public void setBerechtigung_int(int berechtigung_int) {
        this.berechtigung_int = berechtigung_int;
    }

    public List<String> getWerteFilter() {
        return werteFilter;
    }

    public void setWerteFilter(List<String> werteFilter) {
        this.werteFilter = werteFilter;
    }

    /**
     * Builds an OR-joined condition with no leading WHERE. For example, a group table
     * "code_Gebiet" and filters ["A", "B"] give Gebiet = 'A' OR Gebiet = 'B'. An empty filter list
     * yields "".
     */
    public String getUserFilterAsQuery(){
        StringBuilder sb = new StringBuilder();
        String defaultFilterWert = "";
        String spacer = "";
        String orString = "";
        String gruppentabelle = ControlKatastereinstellungen.getInstance().getGruppentabelle();
        // With no group table configured, there is nothing to filter on, and the empty string is
        // returned before werteFilter is touched.
        if(gruppentabelle == null){
            return defaultFilterWert;
        }
        // replace strips every occurrence of "code_", not only the prefix.
        String columnName = gruppentabelle.replace("code_", "");

        // werteFilter must be set before this point, because the loop iterates it directly.
        for(String wert: werteFilter){
            sb.append(spacer).append(orString).append(spacer)
                    .append(columnName).append(" = ")
                    .append(DatabaseUtils.sqlEscapeString(wert));
            // The first pass appends no separator. From the second value on, " OR " goes before
            // each term.
            orString = "OR";
            spacer = " ";
        }
        return sb.toString();
    }

    public boolean isEditor(){
        return this.berechtigung == Berechtigung.editor;
    }

    public boolean isEditorOrPflegeUser(){
        return this.berechtigung == Berechtigung.editor
                || this.berechtigung == Berechtigung.pflege;
    }

    public boolean isPflegeUser(){
        return this.berechtigung == Berechtigung.pflege;
    }

    public boolean isReader(){
        return this.berechtigung == Berechtigung.reader;
    }

    public boolean isDemoUser(){
        return this.isDemoUser;
    }

    public void setDemoUser(boolean isDemoUser){
        this.isDemoUser = isDemoUser;
    }

    /**
     * The checks run in order: reader, pflege, then the demo flag. The demo flag is separate from
     * berechtigung, so a demo user who is a reader still gets the betrachter label.
     */
    public String getUserPermissionString(){
        if(isReader()){
            return RP.string(R.string.betrachter);
        }
        else if(isPflegeUser()){
            return RP.string(R.string.pflegenutzer);
        }
        else if(isDemoUser()){
            return RP.string(R.string.demonutzer);
        }
        return RP.string(R.string.title_bearbeiter);
    }

    /**
     * Bearbeiter: 1000
     * Pflege-Nutzer: 1111
     * Betrachter: 0011
     */
    private void setUserPermission(){
        // Only exact matches count: 3 gives reader, 15 gives pflege, and every other value, 8
        // included, falls through to editor. For example, 11 (binary 1011) still yields editor.
        switch (getInstance().getBerechtigung_int()){
            case 3: // readonly
                this.berechtigung = Berechtigung.reader;
                break;
            case 15: // fullcontent with permission
                this.berechtigung = Berechtigung.pflege;
                break;
            case 8:
            default:
                this.berechtigung = Berechtigung.editor;
        }
    }
}
