/*
 * Wraps a SightingModel with a local row id and a read flag. The constructors set different
 * defaults. The empty one leaves a null sighting and an unread state, the single-argument one
 * marks the sighting read with row id 0, and the full one sets all three values.
 */
package com.daltetra.android.model;

public class MySightingModel {
    private int rowId;
    private SightingModel birdSighting;
    private boolean read; // already viewed?

    public MySightingModel() {
    }

    public MySightingModel(SightingModel birdSighting) {
        this.birdSighting = birdSighting;
        this.read = true;
    }

    public MySightingModel(int rowId, SightingModel birdSighting, boolean read) {
        this.rowId = rowId;
        this.birdSighting = birdSighting;
        this.read = read;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public SightingModel getBirdSighting() {
        return birdSighting;
    }

    public void setBirdSighting(SightingModel birdSighting) {
        this.birdSighting = birdSighting;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
