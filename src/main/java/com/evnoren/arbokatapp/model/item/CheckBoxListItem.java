package com.evnoren.arbokatapp.model.item;

/**
 * A name with its checked state, backing one checkbox row.
 */
public class CheckBoxListItem {
    private final String name;
    private boolean checked;

    public CheckBoxListItem(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
