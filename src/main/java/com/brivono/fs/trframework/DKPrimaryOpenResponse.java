/*
 * Carries the result of a primary-lock open, keeping the same JSON layout as its base response but
 * serializing the request as a DKPrimaryOpenRequest so that its subtype and updateRtc flag
 * survive. Both parceling directions go through PRIMARY_OPEN_JSON_CONVERTER, which builds on the
 * base converter's output when writing and rebuilds every field itself when reading.
 */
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
 * Generates a response for opening the primary lock.
 */
public class DKPrimaryOpenResponse extends DKOperationResponse {

    /**
     * Initializing fields.
     *
     * @param request Request data of fields supplied.
     * @param device Device specifications.
     * @param trErrorResults Errors on the reads.
     */
    public DKPrimaryOpenResponse(DKOperationRequest request, TRDevice device, TRError trErrorResults, DKTracking operationTracking, ArrayList<DKTracking> extraTrackingList) {
        // The base constructor replaces the request's device only when device is non-null, so the
        // passed request object itself may be changed.
        super(request, device, trErrorResults, operationTracking, extraTrackingList);
    }

    /**
     * Association to JSON.
     */
    public static final JsonConverter<DKPrimaryOpenResponse> PRIMARY_OPEN_JSON_CONVERTER = new JsonConverter<DKPrimaryOpenResponse>() {

        @Override
        public JSONObject toJsonObject(DKPrimaryOpenResponse dkPrimaryOpenResponse) {

            // Starts from the base encoding so that the error and tracking keys match the base
            // converter exactly.
            JSONObject obj = DKOperationResponse.JSON_CONVERTER.toJsonObject(dkPrimaryOpenResponse);

            /*
             * Override request data stored.
             */
            DKOperationRequest request = dkPrimaryOpenResponse.request;

            // A plain DKOperationRequest keeps the base encoding. On reading, it still becomes a
            // DKPrimaryOpenRequest, with updateRtc defaulting to false.
            if (request instanceof DKPrimaryOpenRequest) {

                DKPrimaryOpenRequest primaryOpenRequest = (DKPrimaryOpenRequest) request;
                // Overwrites the "request" key written by the base converter, adding updateRtc.
                JsonHelper.put(obj, "request", DKPrimaryOpenRequest.PRIMARY_OPEN_JSON_CONVERTER.toJsonObject(primaryOpenRequest));

            }

            return obj;

        }

        @Override
        public DKPrimaryOpenResponse fromJsonObject(JSONObject jsonObject) {

            final JSONObject objRequest = JsonHelper.getTyped(JSONObject.class, jsonObject, "request");
            // Always decodes the request as the primary-open subtype, whatever subtype was
            // written.
            final DKPrimaryOpenRequest request = DKPrimaryOpenRequest.PRIMARY_OPEN_JSON_CONVERTER.fromJsonObject(objRequest);

            final TRDevice device = TRDevice.fromJsonKey(jsonObject, "device");
            // The base converter stores the error as JSON text, so it is parsed back into an
            // object before TRError.CREATOR rebuilds it.
            final TRError trError = ParcelableJsonHelper.parcelableFromJson(TRError.CREATOR,
                    StringHelper.parseJson(JsonHelper.getString(jsonObject, "error", null)));

            // Both tracking keys are optional. An absent key leaves the field null rather than
            // empty.
            final JSONObject objTracking = JsonHelper.optJSONObject(jsonObject, "operationTracking");
            final DKTracking operationTracking = objTracking != null
                    ? DKTracking.JSON_CONVERTER.fromJsonObject(objTracking)
                    : null;

            final JSONArray objExtraTracking = JsonHelper.optJSONArray(jsonObject, "extraTrackingList");
            final ArrayList<DKTracking> extraTracking = objExtraTracking != null
                    ? DKTracking.JSON_CONVERTER.fromJsonArray(objExtraTracking)
                    : null;

            return new DKPrimaryOpenResponse(request,
                                             device,
                                             trError,
                                             operationTracking,
                                             extraTracking);

        }
    };

    /**
     * Compatability with I/O mechanisms.
     */
    public static final Parcelable.Creator<DKPrimaryOpenResponse> CREATOR = new Parcelable.Creator<DKPrimaryOpenResponse>() {
        @Override
        public DKPrimaryOpenResponse createFromParcel(Parcel source) {
            // Uses PRIMARY_OPEN_JSON_CONVERTER so parceling keeps the subclass. The inherited
            // converter would return a plain DKOperationResponse.
            return PRIMARY_OPEN_JSON_CONVERTER.fromParcel(source);
        }

        @Override
        public DKPrimaryOpenResponse[] newArray(int size) {
            return new DKPrimaryOpenResponse[size];
        }
    };

    //region Parcelable Implementation.

    @Override public void writeToParcel(Parcel dest, int flags) {
        // Must use the same converter as CREATOR, or reading back would not match what was
        // written.
        PRIMARY_OPEN_JSON_CONVERTER.toParcel(this, dest, flags);
    }

    //endregion

}
