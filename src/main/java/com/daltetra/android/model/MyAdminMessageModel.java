/*
 * Pairs a local row id and a read flag with an AdminMessageModel through plain getters and
 * setters. No constructor is declared, so a new instance starts with row id 0, a null message and
 * read set to false.
 */
package com.daltetra.android.model;

// model class for admin messages
public class MyAdminMessageModel {
    private int rowId;
    private AdminMessageModel adminMessageModel;
    private boolean read; // is this admin message read

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public AdminMessageModel getAdminMessageModel() {
        return adminMessageModel;
    }

    public void setAdminMessageModel(AdminMessageModel adminMessageModel) {
        this.adminMessageModel = adminMessageModel;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
