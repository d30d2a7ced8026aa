/*
 * Lazily created singleton that chooses the user tables at init time and queries LocalDBHandler on
 * each lookup. If Metadata has no control_UserCloud table, the lookups use the control_User
 * columns, otherwise the control_UserCloud ones.
 */
package com.evnoren.arbokatapp.model.tables;

import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.model.CodeRelation;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.Metadata;
import com.evnoren.arbokatapp.model.TableParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ControlTables {

    private final Map<FieldNames, TableParams> code_params = new HashMap<>();
    private final Map<FieldNames, CodeRelation> code_relations = new HashMap<>();
    private static ControlTables instance = null;

    private ControlTables() {
    }

    public static ControlTables getInstance() {
        if (instance == null) {
            instance = new ControlTables();
        }

        return instance;
    }

    /**
     * Both branches set the same three keys, so a repeated call replaces them rather than mixing
     * the two table sets.
     */
    public void init() {
        if (Metadata.getInstance().getTable("control_UserCloud") == null) {
            this.code_params.put(FieldNames.userid, new TableParams("control_User", "Bearbeiter"));
            this.code_relations.put(FieldNames.password, new CodeRelation("control_User", "Bearbeiter", "Kennwort"));
            this.code_relations.put(FieldNames.type, new CodeRelation("control_User", "Bearbeiter", "Berechtigung"));

        } else {
            this.code_params.put(FieldNames.userid, new TableParams("control_UserCloud", "UserId"));
            this.code_relations.put(FieldNames.password, new CodeRelation("control_UserCloud", "UserId", "Password"));
            this.code_relations.put(FieldNames.type, new CodeRelation("control_UserCloud", "UserId", "Type"));
        }
    }

    /**
     * Before init, code_params has no entry, so null is passed to the query.
     */
    public List<String> getControlTable(FieldNames fieldname) {
        return LocalDBHandler.getInstance().queryCodes(this.code_params.get(fieldname));
    }

    private TreeMap<String, List<String>> getControlTableRelation(FieldNames fieldname) {
        return LocalDBHandler.getInstance().queryCodes(this.code_relations.get(fieldname));
    }

    /**
     * Queries the password relation again on each call. Returns the first value listed for userid,
     * or null when userid is absent or its list is null or empty.
     */
    public String getPassword(String userid) {
        Map<String, List<String>> code_relations_columns = new TreeMap<>(getControlTableRelation(FieldNames.password));
        if (code_relations_columns.containsKey(userid) && code_relations_columns.get(userid) != null && code_relations_columns.get(userid).size() > 0) {
            return code_relations_columns.get(userid).get(0);
        }
        return null;
    }
}
