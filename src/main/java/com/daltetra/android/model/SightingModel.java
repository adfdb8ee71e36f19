/*
 * Holds one sighting as exchanged in JSON through Gson. It covers the bird and its reporter, the
 * quantity and integer-coded attributes, and the created, updated and reported times on the mobile
 * side. It also holds coordinates, region and site data, attached images and sounds, likes,
 * comments and a favorite flag. Most accessors read and write fields directly, but getSites and
 * getRegions return new arrays with empty strings removed. Some counts and flags are stored apart
 * from the arrays they describe, such as numberOfComments beside comments and hasImages and
 * hasSound beside images and sound, and nothing here keeps them consistent.
 */
package com.daltetra.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SightingModel {
    @SerializedName("Id")
    private Integer id;
    @SerializedName("Bird")
    private SightingBirdModel bird;
    @SerializedName("Reporter")
    private SightingUserModel reporter;
    @SerializedName("Quantity")
    private int quantity;
    @SerializedName("Circumstance")
    private int circumstance;
    @SerializedName("Trustworthy")
    private int trustworthy;
    @SerializedName("MobileCreatedDate")
    private DateTimeModel mobileCreatedDate;
    @SerializedName("MobileUpdatedDate")
    private DateTimeModel mobileUpdatedDate;
    @SerializedName("MobileReportedDate")
    private DateTimeModel mobileReportedDate;
    /**
     * Boxed, so null can mark absent coordinates apart from a real 0.0 position.
     */
    @SerializedName("Longitude")
    private Double longitude;
    @SerializedName("Latitude")
    private Double latitude;
    @SerializedName("Condition")
    private int condition;
    @SerializedName("Country")
    private String country;
    @SerializedName("Region")
    private String region;
    @SerializedName("Costume")
    private int costume;
    @SerializedName("AdditionalInfo")
    private String additionalInfo;
    /**
     * Boxed Boolean, so the value can be null as well as true or false.
     */
    @SerializedName("Edit")
    private Boolean edit;
    @SerializedName("Location")
    private String location;
    @SerializedName("Sites")
    private String[] sites;
    @SerializedName("SubRegion")
    private String subRegion;
    @SerializedName("CustomRegions")
    private SingthingCustomRegionsModel[] customRegions;
    @SerializedName("PositionSelection")
    private int positionSelection;
    @SerializedName("PositionRadius")
    private int positionRadius;
    /**
     * Read from the RegionsNew key and kept apart from the single region string.
     */
    @SerializedName("RegionsNew")
    private String[] regions;
    @SerializedName("SightingImages")
    private SightingImageModel[] images;
    @SerializedName("SightingSounds")
    private SightingSoundModel[] sound;
    @SerializedName("Likes")
    private LikesModel likes;
    @SerializedName("Comments")
    private CommentModel[] comments;
    /**
     * Not derived from comments; it changes only through JSON or setNumberOfComments.
     */
    @SerializedName("NumberOfComments")
    private int numberOfComments; // number of sighting comments
    @SerializedName("IsFavorite")
    private boolean isFavorite;

    public SightingModel() { }

    /**
     * The arguments follow field declaration order; hasImages and hasSound are not parameters, so
     * this constructor leaves them false.
     */
    public SightingModel(Integer id, SightingBirdModel bird, SightingUserModel reporter, int quantity, int circumstance, int trustworthy,
            DateTimeModel mobileCreatedDate, DateTimeModel mobileUpdatedDate, DateTimeModel mobileReportedDate, Double longitude,
            Double latitude, int condition, String country, String region, int costume, String additionalInfo, Boolean edit,
            String location, String[] sites, String subRegion, SingthingCustomRegionsModel[] customRegions,
            int positionSelection, int positionRadius, String[] regions, SightingImageModel[] images, SightingSoundModel[] sound, LikesModel likes, CommentModel[] comments, int numberOfComments, boolean isFavorite) {
        this.id = id;
        this.bird = bird;
        this.reporter = reporter;
        this.quantity = quantity;
        this.circumstance = circumstance;
        this.trustworthy = trustworthy;
        this.mobileCreatedDate = mobileCreatedDate;
        this.mobileUpdatedDate = mobileUpdatedDate;
        this.mobileReportedDate = mobileReportedDate;
        this.longitude = longitude;
        this.latitude = latitude;
        this.condition = condition;
        this.country = country;
        this.region = region;
        this.costume = costume;
        this.additionalInfo = additionalInfo;
        this.edit = edit;
        this.location = location;
        this.sites = sites;
        this.subRegion = subRegion;
        this.customRegions = customRegions;
        this.positionSelection = positionSelection;
        this.positionRadius = positionRadius;
        this.regions = regions;
        this.images = images;
        this.sound = sound;
        this.likes = likes;
        this.comments = comments;
        this.numberOfComments = numberOfComments;
        this.isFavorite = isFavorite;
    }

    public SightingSoundModel[] getSound() {
        return sound;
    }

    public void setSound(SightingSoundModel[] sound) {
        this.sound = sound;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public SightingBirdModel getBird() {
        return bird;
    }

    public void setBird(SightingBirdModel bird) {
        this.bird = bird;
    }

    public SightingUserModel getReporter() {
        return reporter;
    }

    public void setReporter(SightingUserModel reporter) {
        this.reporter = reporter;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getCircumstance() {
        return circumstance;
    }

    public void setCircumstance(int circumstance) {
        this.circumstance = circumstance;
    }

    public int getTrustworthy() {
        return trustworthy;
    }

    public void setTrustworthy(int trustworthy) {
        this.trustworthy = trustworthy;
    }

    public DateTimeModel getMobileCreatedDate() {
        return mobileCreatedDate;
    }

    public void setMobileCreatedDate(DateTimeModel mobileCreatedDate) {
        this.mobileCreatedDate = mobileCreatedDate;
    }

    public DateTimeModel getMobileUpdatedDate() {
        return mobileUpdatedDate;
    }

    public void setMobileUpdatedDate(DateTimeModel mobileUpdatedDate) {
        this.mobileUpdatedDate = mobileUpdatedDate;
    }

    public DateTimeModel getMobileReportedDate() {
        return mobileReportedDate;
    }

    public void setMobileReportedDate(DateTimeModel mobileReportedDate) {
        this.mobileReportedDate = mobileReportedDate;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getCostume() {
        return costume;
    }

    public void setCostume(int costume) {
        this.costume = costume;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    /**
     * Returns the boxed value unchanged, so it can be null.
     */
    public Boolean isEdit() {
        return edit;
    }

    public void setEdit(Boolean edit) {
        this.edit = edit;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Copies only non-empty entries into a new array, so {"A", "", "B"} gives {"A", "B"}, and a
     * null field gives an empty array rather than null; changes to the result do not reach the
     * stored sites.
     */
    public String[] getSites() {
        ArrayList<String> myList = new ArrayList<String>();
        if (sites != null)
            for (String site : sites)
                if (!site.equals(""))
                    myList.add(site);

        String[] myArr = new String[myList.size()];
        myList.toArray(myArr);
        return myArr;
    }

    /**
     * Stored as given; empty strings are removed only when read.
     */
    public void setSites(String[] sites) {
        this.sites = sites;
    }

    public String getSubRegion() {
        return subRegion;
    }

    public void setSubRegion(String subRegion) {
        this.subRegion = subRegion;
    }

    public SingthingCustomRegionsModel[] getCustomRegions() {
        return customRegions;
    }

    public void setCustomRegions(SingthingCustomRegionsModel[] customRegions) {
        this.customRegions = customRegions;
    }

    public int getPositionSelection() {
        return positionSelection;
    }

    public void setPositionSelection(int positionSelection) {
        this.positionSelection = positionSelection;
    }

    public int getPositionRadius() {
        return positionRadius;
    }

    public void setPositionRadius(int positionRadius) {
        this.positionRadius = positionRadius;
    }

    /**
     * Filters the same way as getSites, so a null stored array gives length 0.
     */
    public String[] getRegions() {
        ArrayList<String> myList = new ArrayList<String>();
        if (regions != null)
            for (String region : regions)
                if (!region.equals(""))
                    myList.add(region);

        String[] myArr = new String[myList.size()];
        myList.toArray(myArr);

        return myArr;
    }

    public void setRegions(String[] regions) {
        this.regions = regions;
    }

    /**
     * Returns the stored array itself, so it can be null and changes to it affect this object.
     */
    public SightingImageModel[] getImages() {
        return images;
    }

    public void setImages(SightingImageModel[] images) {
        this.images = images;
    }

    /**
     * Reads the HasImage flag, which is not checked against images.
     */
    public boolean isHasImages() {
        return hasImages;
    }

    public void setHasImages(boolean hasImages) {
        this.hasImages = hasImages;
    }

    public boolean isHasSound() {
        return hasSound;
    }

    public void setHasSound(boolean hasSound) {
        this.hasSound = hasSound;
    }

    public LikesModel getLikes() {
        return likes;
    }

    public void setLikes(LikesModel likes) {
        this.likes = likes;
    }

    /**
     * Comments have only a setter here; the count is read through getNumberOfComments.
     */
    public void setComments(CommentModel[] comments) {
        this.comments = comments;
    }

    public int getNumberOfComments() {
        return numberOfComments;
    }

    public void setNumberOfComments(int numberOfComments) {
        this.numberOfComments = numberOfComments;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    /**
     * Placed after the methods, but Gson maps it like any other field; the JSON key is the
     * singular HasImage.
     */
    @SerializedName("HasImage")
    private boolean hasImages;
    @SerializedName("HasSound")
    private boolean hasSound;
}
