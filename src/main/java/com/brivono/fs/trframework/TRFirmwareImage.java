/*
 * Holds one firmware image's id, version and format and converts it to and from JSON; the same
 * serializer also provides its Parcel form.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import unnamed.JsonParcelSerializer;
import unnamed.JsonUtil;

/**
 * Information about a firmware image.
 */
public final class TRFirmwareImage implements Parcelable {

    /**
     * The id of this image
     */
    public Long firmwareImageId;

    /**
     * A version object that represents the version of this firmware image
     */
    public TRComponentVersion componentVersion;

    /**
     * A string representing the image's file format.
     */
    public String format;


    public static final JsonParcelSerializer<TRFirmwareImage> jsonSerializer = new JsonParcelSerializer<TRFirmwareImage>() {
        @Override
        public JSONObject toJson(TRFirmwareImage object) {
            JSONObject json = new JSONObject();
			
			// The version key is left out when it is null, and fromJson leaves componentVersion
			// null when the key is absent.
			if (object.componentVersion != null) {
				JsonUtil.put(json, "componentVersion", TRComponentVersion.jsonSerializer.toJson(object.componentVersion));
			}

            JsonUtil.put(json, "firmwareImageId", object.firmwareImageId);
            JsonUtil.put(json, "format", object.format);
            return json;
        }

        @Override
        public TRFirmwareImage fromJson(JSONObject json) {
            TRFirmwareImage s = new TRFirmwareImage();

            JSONObject versionJson = JsonUtil.getJsonObject(json, "componentVersion");
            if (versionJson != null) {
                s.componentVersion = TRComponentVersion.jsonSerializer.fromJson(versionJson);
            }

            // -1 doubles as the missing-key default and is mapped to null, so an id of -1 also
            // comes back as null after a round trip.
            s.firmwareImageId = JsonUtil.getLongOrDefault(json, "firmwareImageId", -1L);
            if (s.firmwareImageId == -1L) {
                s.firmwareImageId = null;
            }

            // A missing format reads back as null.
            s.format = JsonUtil.getStringOrDefault(json, "format", null);
            return s;
        }
    };


    public static final Parcelable.Creator<TRFirmwareImage> CREATOR = new Parcelable.Creator<TRFirmwareImage>() {
        @Override
        public TRFirmwareImage createFromParcel(Parcel source) {
            return jsonSerializer.fromParcel(source);
        }


        @Override
        public TRFirmwareImage[] newArray(int size) {
            return new TRFirmwareImage[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        jsonSerializer.writeToParcel(this, out, flags);
    }
}
