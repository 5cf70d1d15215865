/*
 * Carries GPS state between components as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the seven fields in the same order, and CREATOR is how Android rebuilds
 * an instance from a parcel.
 */
package com.valnozo.core.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * GPS state as GPSTool sees it, handed to the speedometer views and tools.
 */
public class UlysseGpsStatus implements Parcelable {
	public float accuracy = 0; // m
	public boolean active = false;
	public boolean signalRecent = false;
	public boolean usable = false;
	public boolean fixEvent = false;
	public int satellitesUsed = 0;
	public int satellitesVisible = 0;

	public UlysseGpsStatus() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes. Adding or moving a field on one side only
	 * shifts every later value.
	 */
	private UlysseGpsStatus(Parcel in) {
		accuracy = in.readFloat();
		// Booleans travel as ints, 1 or 0. Any nonzero value reads back as true.
		active = in.readInt() != 0;
		signalRecent = in.readInt() != 0;
		usable = in.readInt() != 0;
		fixEvent = in.readInt() != 0;
		satellitesUsed = in.readInt();
		satellitesVisible = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloat(accuracy);
		out.writeInt(active ? 1 : 0);
		out.writeInt(signalRecent ? 1 : 0);
		out.writeInt(usable ? 1 : 0);
		out.writeInt(fixEvent ? 1 : 0);
		out.writeInt(satellitesUsed);
		out.writeInt(satellitesVisible);
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	/**
	 * Android looks up this public static CREATOR field by name to unparcel the class.
	 */
	public static final Parcelable.Creator<UlysseGpsStatus> CREATOR = new Parcelable.Creator<UlysseGpsStatus>() {
		@Override
		public UlysseGpsStatus createFromParcel(Parcel in) {
			return new UlysseGpsStatus(in);
		}

		@Override
		public UlysseGpsStatus[] newArray(int size) {
			return new UlysseGpsStatus[size];
		}
	};
}
