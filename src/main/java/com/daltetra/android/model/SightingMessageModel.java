/*
 * Wraps a sighting with an integer type under the BirdSighting and Type keys; sightingType has
 * only a setter, so it is written to JSON but not read back by this class.
 */
package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

public class SightingMessageModel {
    @SerializedName("BirdSighting")
    private SightingModel birdSighting;
    @SerializedName("Type")
    private int sightingType;

    public void setSightingType(int sightingType) {
        this.sightingType = sightingType;
    }

    public SightingModel getBirdSighting() {
        return birdSighting;
    }

    public void setBirdSighting(SightingModel birdSighting) {
        this.birdSighting = birdSighting;
    }
}
