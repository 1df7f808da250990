/*
 * Holds the server's offer of a newer build, read from JSON or from a Parcel. writeToParcel writes
 * versionCode then downloadUrl, and the Parcel constructor reads them back in that same order, so
 * the two must change together.
 */
package com.sellanor.pengpenggou.update;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the server offers as the newest version of the app: its version code and where to
 * download it.
 */
public class UpdatesInfo implements Parcelable {
	private int versionCode;
	private String downloadUrl;

	/**
	 * getInt and getString throw JSONException on a missing or mistyped key, so no half-filled
	 * object is built.
	 */
	public UpdatesInfo(JSONObject updatesJson) throws JSONException {
		versionCode = updatesJson.getInt("version_code");
		downloadUrl = updatesJson.getString("download_url");
	}

	public UpdatesInfo(Parcel in) {
		versionCode = in.readInt();
		downloadUrl = in.readString();
	}

	public int getVersionCode() {return versionCode;}

	public String getDownloadUrl() {return downloadUrl;}

	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(versionCode);
		dest.writeString(downloadUrl);
	}

	public static final Parcelable.Creator<UpdatesInfo> CREATOR = new Parcelable.Creator<UpdatesInfo>() {
		public UpdatesInfo createFromParcel(Parcel in) {return new UpdatesInfo(in);}
		public UpdatesInfo[] newArray(int size) {return new UpdatesInfo[size];}
	};
}
