/*
 * Mutable holder for one device row: a title, a description, a subdescription and a selection
 * flag. ListAdapter_Devices reads all four when drawing a row. It writes the flag back from the
 * row's checkbox, so a redrawn row shows the last choice.
 */
package com.welbemex.blescales.le.connect.ui;

public class Item {

    private String title;
    private String description;
    private String subdescription;
    private boolean selection;

    /**
     * The argument order puts selection before subdescription, unlike the field order.
     */
    public Item(String title, String description, boolean selection, String subdescription ) {
        super();
        this.title = title;
        this.description = description;
        this.selection = selection;
        this.subdescription = subdescription;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getSelection() {
        return selection;
    }

    public void setSelected(boolean selection) { this.selection = selection;}

    public String getSubdescription(){ return subdescription; }

    public void setSubdescription(String subdescription) { this.subdescription = subdescription; }
}
