/*
 * Describes a bird by id, name, rarity name, description and weight, and international name. Gson
 * fills it from JSON, and Android passes it between components as a Parcelable. writeToParcel and
 * readParcelFromSource must use the same field order, which places rarityWeight last rather than
 * in declaration order. Changing one without the other shifts every later value.
 */
package com.daltetra.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SightingBirdModel implements Parcelable{
	@SerializedName("Id")
	private int id;
	@SerializedName("Name")
	private String name;
	@SerializedName("RarityName")
	private String rarityName;
	@SerializedName("RarityDesc")
	private String rarityDesc;
	@SerializedName("RarityWeight")
	private int rarityWeight;
	@SerializedName("InternationalName")
	private String internationalName;

	/**
	 * Gson and callers use this constructor; the Parcel constructor hands all reading to
	 * readParcelFromSource.
	 */
	public SightingBirdModel(){}

	public SightingBirdModel(Parcel in){
		readParcelFromSource(in);
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRarityName() {
		return rarityName;
	}
	public void setRarityName(String rarityName) {
		this.rarityName = rarityName;
	}
	public String getRarityDesc() {
		return rarityDesc;
	}
	public void setRarityDesc(String rarityDesc) {
		this.rarityDesc = rarityDesc;
	}
	public int getRarityWeight() {
		return rarityWeight;
	}
	public void setRarityWeight(int rarityWeight) {
		this.rarityWeight = rarityWeight;
	}
	public String getInternationalName() {
		return internationalName;
	}
	public void setInternationalName(String internationalName) {
		this.internationalName = internationalName;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(rarityName);
		dest.writeString(rarityDesc);
		dest.writeString(internationalName);
		dest.writeInt(rarityWeight);
	}

	/**
	 * Android finds this static field by name to rebuild instances; newArray only allocates an
	 * array of nulls.
	 */
	public static final Parcelable.Creator<SightingBirdModel> CREATOR = new Parcelable.Creator<SightingBirdModel>() {

		@Override
		public SightingBirdModel createFromParcel(Parcel source) {
			return new SightingBirdModel(source);
		}

		@Override
		public SightingBirdModel[] newArray(int size) {
			return new SightingBirdModel[size];
		}
	};

	/**
	 * Reads in exactly the order writeToParcel writes: id, three strings, internationalName, then
	 * rarityWeight.
	 */
	private void readParcelFromSource(Parcel in){
		id = in.readInt();
		name = in.readString();
		rarityName = in.readString();
		rarityDesc = in.readString();
		internationalName = in.readString();
		rarityWeight = in.readInt();
	}
}
