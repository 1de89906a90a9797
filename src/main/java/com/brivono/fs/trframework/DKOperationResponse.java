package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.JsonHelper;
import unnamed.StringHelper;
import unnamed.JsonConverter;
import unnamed.ParcelableJsonHelper;

/**
 * Specifies response for DIRECTKEY client API operation requests that have been submitted, whether it executed
 * successfully or not.
 */
public class DKOperationResponse implements Parcelable {

    /**
     * Reference to the operation request object that executed to generate this response.
     */
    public DKOperationRequest request;

    /**
     * Tracking data for the operation.
     */
    public DKTracking operationTracking;

    /**
     * Additional tracking data, if any.
     */
    public ArrayList<DKTracking> extraTrackingList;

    /**
     * Error for the operation, or null.
     */
    public TRError error;

    /**
     * Returns the device that was used to execute the request.
     * @return Device reference.
     */
    public TRDevice getDevice() {
        // Throws if request is null.
        return request.device;
    }

    /**
     * Implicit constructor for a response.
     * @param request The initial request.
     * @param device If not null, replaces the device of the request.
     * @param error A possible error encountered trying to fulfill the request.
     * @param operationTracking Tracking data for the operation.
     * @param extraTrackingList Additional tracking data.
     */
    public DKOperationResponse(DKOperationRequest request, TRDevice device, TRError error, DKTracking operationTracking,
                        ArrayList<DKTracking> extraTrackingList) {

        super();

        this.request = request;
        this.error = error;

        // A non-null device is written into the given request object itself, so the caller's
        // request sees the change. request must be non-null in that case.
        if (device != null) {
            request.device = device;
        }

        this.operationTracking = operationTracking;
        this.extraTrackingList = extraTrackingList;

    }

    /**
     * Compatibility with Android I/O mechanisms.
     */
    public static final Parcelable.Creator<DKOperationResponse> CREATOR = new Parcelable.Creator<DKOperationResponse>() {
        @Override
        public DKOperationResponse createFromParcel(Parcel source) {
            return JSON_CONVERTER.fromParcel(source);
        }

        @Override
        public DKOperationResponse[] newArray(int size) {
            return new DKOperationResponse[size];
        }
    };

    /**
     * Serializes to / from JSON objects.
     */
    public static final JsonConverter<DKOperationResponse> JSON_CONVERTER = new JsonConverter<DKOperationResponse>() {

        @Override
        public JSONObject toJsonObject(DKOperationResponse response) {

            JSONObject obj = new JSONObject();

            // request must be non-null. The error and tracking entries are left out when null and
            // read back as null.
            JsonHelper.put(obj, "request", DKOperationRequest.JSON_CONVERTER.toJsonObject(response.request));

            if (response.error != null) {

                // The error is stored as a JSON text string, not as a nested object;
                // fromJsonObject parses it back.
                final JSONObject errorObj = ParcelableJsonHelper.parcelableToJson(response.error);
                JsonHelper.put(obj, "error", StringHelper.toJsonString(errorObj));

            }

            if (response.operationTracking != null) {
                JsonHelper.put(obj, "operationTracking", DKTracking.JSON_CONVERTER.toJsonObject(response.operationTracking));
            }

            if (response.extraTrackingList != null) {
                JsonHelper.put(obj, "extraTrackingList", DKTracking.JSON_CONVERTER.toJsonArray(response.extraTrackingList));
            }

            return obj;

        }

        @Override
        public DKOperationResponse fromJsonObject(JSONObject jsonObject) {

            final JSONObject objRequest = JsonHelper.getTyped(JSONObject.class, jsonObject, "request");
            final DKOperationRequest request = DKOperationRequest.JSON_CONVERTER.fromJsonObject(objRequest);

            // A "device" entry, when present, replaces the request's device through the
            // constructor.
            final TRDevice device = TRDevice.fromJsonKey(jsonObject, "device");
            final TRError trError = ParcelableJsonHelper.parcelableFromJson(TRError.CREATOR,
                    StringHelper.parseJson(JsonHelper.getString(jsonObject, "error", null)));

            final JSONObject objTracking = JsonHelper.optJSONObject(jsonObject, "operationTracking");
            final DKTracking operationTracking = objTracking != null
                    ? DKTracking.JSON_CONVERTER.fromJsonObject(objTracking)
                    : null;

            final JSONArray objExtraTracking = JsonHelper.optJSONArray(jsonObject, "extraTrackingList");
            final ArrayList<DKTracking> extraTracking = objExtraTracking != null
                    ? DKTracking.JSON_CONVERTER.fromJsonArray(objExtraTracking)
                    : null;

            // These keys are repeated in DKPrimaryOpenResponse and must stay in step with it.
            return new DKOperationResponse(request,
                                           device,
                                           trError,
                                           operationTracking,
                                           extraTracking);

        }
    };

    /**
     * Android I/O compatibility.
     * @return Always zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compatibility with Android I/O mechanisms.
     *
     * @param dest Write data out to this object.
     * @param flags Flags for parceling... refer to official reference docs for description.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JSON_CONVERTER.toParcel(this, dest, flags);
    }

}
