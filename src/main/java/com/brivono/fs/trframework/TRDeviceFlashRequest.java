/*
 * Describes a firmware flashing job for one device: which images of a firmware set to write,
 * timeouts, authentication, progress per image and a coarse state. imagesToFlash is a list of
 * flags meant to line up by index with the firmware set's images. validate rejects a request in
 * which no flag is true before deferring to the parent's checks. The request crosses process
 * boundaries as JSON through jsonSerializer, which backs both the Parcelable creator and
 * writeToParcel; the callback is not serialized, so it is lost on that path.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.JsonParcelSerializer;
import unnamed.JsonUtil;

public final class TRDeviceFlashRequest extends DKOperationRequest {

    public static final JsonParcelSerializer<TRDeviceFlashRequest> jsonSerializer = new JsonParcelSerializer<TRDeviceFlashRequest>() {
        @Override
        public JSONObject toJson(TRDeviceFlashRequest object) {
            JSONObject json = new JSONObject();

            if (object.device != null) {
                JsonUtil.put(json, "device", object.device.toJson());
            }

            if (object.firmwareSet != null) {
                JsonUtil.put(json, "firmwareSet", TRFirmwareSet.jsonSerializer.toJson(object.firmwareSet));
            }

            JsonUtil.putList(json, "imagesToFlash", object.imagesToFlash);
            JsonUtil.put(json, "postFlashTimeout", object.postFlashTimeout);
            JsonUtil.put(json, "postFlashDiscoveryDelay", object.postFlashDiscoveryDelay);

            if (object.state != null) {
                // The state is stored as its ordinal, so reordering FlashState changes what stored
                // values mean.
                JsonUtil.put(json, "state", object.state.ordinal());
            }

            if (object.authentication != null) {
                JsonUtil.put(json, "auth", DKOperationAuthentication.JSON_CONVERTER.toJson(object.authentication));
            }

            ArrayList<JSONObject> flashProgresses = new ArrayList<>();
            for (TRFlashImageProgress p : object.imageProgress) flashProgresses.add(p.toJson());
            JsonUtil.putList(json, "imageProgress", flashProgresses);

            return json;
        }

        @Override
        public TRDeviceFlashRequest fromJson(JSONObject json) {
            TRDeviceFlashRequest s = new TRDeviceFlashRequest();
            s.device = TRDevice.fromJsonKey(json, "device");

            JSONObject firmwareSetJson = JsonUtil.getJsonObject(json, "firmwareSet");
            if (firmwareSetJson != null) {
                s.firmwareSet = TRFirmwareSet.jsonSerializer.fromJson(firmwareSetJson);
            }

            // Both lists are cleared before filling, so a missing key yields an empty list rather
            // than defaults.
            s.imagesToFlash.clear();
            JSONArray imagesToFlash = JsonUtil.getJsonArray(json, "imagesToFlash");
            if (imagesToFlash != null) {
                ArrayList<Boolean> uncastImagesToFlash = JsonUtil.toBooleanList(imagesToFlash);
                if (uncastImagesToFlash != null) s.imagesToFlash.addAll(uncastImagesToFlash);
            }

            JSONObject authJson = JsonUtil.getJsonObject(json, "auth");
            if (authJson != null) {
                s.authentication = DKOperationAuthentication.JSON_CONVERTER.fromJson(authJson);
            }

            s.postFlashTimeout = JsonUtil.getLong(json, "postFlashTimeout");
            s.postFlashDiscoveryDelay = JsonUtil.getLong(json, "postFlashDiscoveryDelay");
            // A missing state reads as -1, which fromOrdinal maps to null rather than to
            // NotStarted.
            s.state = FlashState.fromOrdinal(JsonUtil.getIntOrDefault(json, "state", -1));

            s.imageProgress.clear();
            ArrayList<TRFlashImageProgress> flashProgresses = TRFlashImageProgress.listFromJson(json, "imageProgress");
            s.imageProgress.addAll(flashProgresses);

            return s;
        }
    };


    public static final Parcelable.Creator<TRDeviceFlashRequest> CREATOR = new Parcelable.Creator<TRDeviceFlashRequest>() {
        @Override
        public TRDeviceFlashRequest createFromParcel(Parcel source) {
            return jsonSerializer.fromParcel(source);
        }

        @Override
        public TRDeviceFlashRequest[] newArray(int size) {
            return new TRDeviceFlashRequest[size];
        }
    };


    public enum FlashState {
        NotStarted,
        Prepare,
        FlashImages,
        Finish,
        Complete;


        /**
         * Linear search over the constants; any ordinal without a constant, such as -1, gives
         * null.
         */
        public static FlashState fromOrdinal(int ordinal) {
            FlashState result = null;
            for (FlashState value : FlashState.values()) {
                if (value.ordinal() == ordinal) {
                    result = value;
                    break;
                }
            }
            return result;
        }
    }


    public TRFirmwareSet firmwareSet;
    public final ArrayList<Boolean> imagesToFlash = new ArrayList<>();
    public long postFlashTimeout;
    public long postFlashDiscoveryDelay;

    public FlashState state = FlashState.NotStarted;

    /**
     * Not part of the JSON form, so a request rebuilt from a Parcel has no callback.
     */
    public DeviceFlasher.Callback callback;
    public final ArrayList<TRFlashImageProgress> imageProgress = new ArrayList<>();


    /**
     * resetDefaults runs before any firmware set exists, so imagesToFlash starts empty; calling it
     * again after assigning firmwareSet gives one false flag per image.
     */
    public TRDeviceFlashRequest() {
        super(null, null);
        resetDefaults();
    }


    public final void resetDefaults() {
        postFlashTimeout = 300000;
        postFlashDiscoveryDelay = 20000;

        imagesToFlash.clear();
        if (firmwareSet != null) {
            ArrayList<TRFirmwareImage> images = firmwareSet.getImages();
            if (images != null) {
                for (int i = 0; i < images.size(); i++) {
                    imagesToFlash.add(false);
                }
            }
        }
    }


    @Override
    public TRError validate() {
        boolean isImageSelected = false;
        // Null entries count as not selected, and an empty list fails validation.
        for (Boolean nextSelection : imagesToFlash) {
            if (nextSelection != null && nextSelection) {
                isImageSelected = true;
                break;
            }
        }

        if (!isImageSelected) {
            return TRError.invalidParameter("request", "No firmware images selected");
        }

        return super.validate();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        jsonSerializer.writeToParcel(this, out, flags);
    }
}
