/*
 * Names a required field, marks whether it is a KVS field and whether it holds text. It decides by
 * exact field name whether the field applies to single trees or to groups.
 */
package com.evnoren.arbokatapp.model;

public class RequiredField {
    private final String fieldName;
    private final boolean isKVS;
    private final boolean isTypeText;

    public RequiredField(String fieldName, boolean isKVS, boolean isTypeText) {
        this.fieldName = fieldName;
        this.isKVS = isKVS;
        this.isTypeText = isTypeText;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isKVS() {
        return isKVS;
    }

    public boolean isTypeText() {
        return isTypeText;
    }

    /**
     * The comparison is exact and case-sensitive. For example, "Bewertung_Gruppe" is excluded here
     * but is relevant for groups.
     */
    public boolean isRelevantForSingleBaum(){
        return !fieldName.equals("Bewertung_Gruppe");
    }

    /**
     * Five names are excluded for groups: both species names and the root, trunk and crown
     * ratings. For example, "Art_botanisch" counts for a single tree but not for a group.
     */
    public boolean isRelevantForGruppe(){
        if(fieldName.equals("Art_botanisch")){
            return false;
        }
        if(fieldName.equals("Art_deutsch")){
            return false;
        }
        if(fieldName.equals("Bewertung_Wurzel")){
            return false;
        }
        if(fieldName.equals("Bewertung_Stamm")){
            return false;
        }
        return !fieldName.equals("Bewertung_Krone");
    }
}
