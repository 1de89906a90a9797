/*
 * Holds one device's state, merged from an auth cookie, a scanned peripheral record and a device
 * summary. From that state it derives a smoothed signal strength, a region entry/exit state and a
 * connection status. updateFromPeripheral copies the cookie fields and then calls updateRssi,
 * which blends the new reading into averageRssiValue and hands off to updateRegionState, so each
 * scan drives the whole chain. getConnectionStatus combines the connection and tether registries
 * with a byte comparison of auth cookies. The state travels as JSON, which backs both
 * toJson/readFromJson and the Parcelable form, and a copy constructor duplicates it field by
 * field.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.AuthCookie;
import unnamed.ConnectionRegistry;
import unnamed.EncodingUtil;
import unnamed.JsonUtil;
import unnamed.StringUtil;
import unnamed.TetherRegistry;
import unnamed.ValueUtil;

/**
 * Information about a device, built from its auth cookie, the advertising peripheral and the
 * device summary.
 */
public final class TRDevice implements Parcelable {

    /**
     * True only from the no-argument constructor; the Parcel constructor sets it only through
     * readFromJson.
     */
    public Boolean isNew;
    public String serialNumber;
    public String deviceName;
    public String deviceDescription;
    /**
     * Raw reading from the last scan; -127 is stored when updateFromPeripheral gets no peripheral.
     */
    public Integer lastRssiValue;
    /**
     * Smoothed RSSI kept by updateRssi. It is null until the first reading, and while null it
     * sorts the device last in rssiComparator and makes getRssiOrDefault return Integer.MIN_VALUE.
     */
    public Integer averageRssiValue;
    public String accessCategory;
    public String accessCategoryDescription;
    public Long accessStartDate;
    public Long accessEndDate;
    public String ownerName;
    public Long firstUpdated;
    public Long lastUpdated;
    /**
     * Milliseconds from the filter's startTime to the first filtered update, set once together
     * with firstUpdated.
     */
    public Long firstUpdatedDelta;
    public Long permissionId;
    public String permissionName;
    public String permissionDescription;
    public String cardCategoryName;
    public String cardCategoryDescription;
    public String setId;
    /**
     * Kept from the last peripheral that carried one; a peripheral without a broker system code
     * leaves the previous value in place.
     */
    public long brokerSystemCode;
    /**
     * Region flags driven by updateRegionState: the within flag is the current state, while the
     * enter and exit flags are true only on the update where that state flips.
     */
    public boolean isWithinIntentRegion;
    public boolean didEnterIntentRegion;
    public boolean didExitIntentRegion;
    /**
     * Final and never null; updateFromPeripheral and readFromJson refill it rather than replace
     * it.
     */
    public final HashMap<String, String> metaData = new HashMap<>();
    public Double latitude;
    public Double longitude;
    public ScanRecord peripheral;
    public AuthCookie authCookie;
    public DeviceSummary summary;
    /**
     * Wall-clock time at which the averaged RSSI first reached the region threshold in the current
     * stay; null whenever the average is below the threshold or region tracking is off.
     */
    public Long regionEntryTime;

    public boolean hasKdp = false;
    public boolean hasKop = false;
    /**
     * isKdp and isKop are set from the cookie's device types in updateFromPeripheral; hasKdp and
     * hasKop change only through their setters, the copy constructor and readFromJson.
     */
    public boolean isKdp = false;
    public boolean isKop = false;
    public boolean tetheringEnabled = false;
    /**
     * Default used until a cookie supplies a timeout; readFromJson falls back to 0 instead when
     * the key is absent.
     */
    public int tetheringTimeout = 120;

    /**
     * Encoded copy of the summary's auth cookie bytes, rebuilt by updateFromSummary; toJson does
     * not write it, so it does not survive a Parcel.
     */
    public String encodedAuthCookie;


    public TRDevice() {
        isNew = true;
    }


    /**
     * Refreshes the identity and signal fields from a scan result and its cookie, then feeds the
     * reading through updateRssi so the average, the timestamps and the region flags move with it.
     * Either argument may be null. A null filter gives a zero weight, so the average jumps to the
     * new reading.
     */
    public void updateFromPeripheral(ScanRecord peripheral, AuthCookie authCookie, RssiFilter rssiFilter) {
        this.peripheral = peripheral;
        this.authCookie = authCookie;

        // Metadata and raw RSSI are reset on every call, so a scan without a cookie leaves the map
        // empty and a scan without a peripheral records -127.
        metaData.clear();
        lastRssiValue = -127;

        if (peripheral != null) lastRssiValue = peripheral.getRssi();

        if (authCookie != null) {
            serialNumber = String.valueOf(authCookie.getSerialNumber());
            deviceName = authCookie.getDeviceName();
            deviceDescription = authCookie.getDeviceDescription();
            accessCategory = authCookie.getAccessCategory();
            accessCategoryDescription = authCookie.getAccessCategoryDescription();
            ownerName = authCookie.getOwnerName();
            permissionId = authCookie.getPermissionId();
            permissionName = authCookie.getPermissionName();
            permissionDescription = authCookie.getPermissionDescription();
            accessStartDate = authCookie.getAccessStartDate();
            accessEndDate = authCookie.getAccessEndDate();
            cardCategoryName = authCookie.getCardCategoryName();
            cardCategoryDescription = authCookie.getCardCategoryDescription();
            setId = authCookie.getSetId();
            latitude = authCookie.getLatitude();
            longitude = authCookie.getLongitude();
            metaData.putAll(authCookie.getMetaData());
            tetheringEnabled = authCookie.isTetheringEnabled();
            tetheringTimeout = authCookie.getTetheringTimeout();

            // -1 stands for a missing device type and matches neither case. The flags are only
            // ever set to true here, so a device once marked keeps the mark on later calls.
            int authCookieType = -1;
            if (null != authCookie.getDeviceType()) {
                authCookieType = authCookie.getDeviceType();
            }
            switch (authCookieType) {
                case 51:
                    isKop = true;
                    break;
                case 52:
                    isKdp = true;
                    break;
            }
            // cookies of type 5 carry the device type separately
            Integer cookieType = authCookie.getCookieType();
            // Sub-type flags are set in addition to any flag from the main device type, so one
            // cookie can mark both isKop and isKdp.
            if (null != cookieType && cookieType.intValue() == 5) {
                Integer subDeviceType = authCookie.getSubDeviceType();
                if (null != subDeviceType) {
                    switch (subDeviceType.intValue()) {
                        case 53:
                            isKdp = true;
                            break;
                        case 54:
                            isKop = true;
                            break;
                    }
                }
            }

            // a serial number of zero reported by a KOP is treated as unset
            if (isKop && "0".equalsIgnoreCase(serialNumber)) {
                // Clearing it lets the peripheral's serial number fill in just below.
                serialNumber = null;
            }
        }

        // The peripheral's serial number is a fallback, used only when the cookie gave none or an
        // empty one.
        if (peripheral != null && StringUtil.isEmpty(serialNumber)) {
            serialNumber = String.valueOf(peripheral.getSerialNumber());
        }

        if (peripheral != null && peripheral.hasBrokerSystemCode()) {
            brokerSystemCode = peripheral.getBrokerSystemCode();
        }

        updateRssi(lastRssiValue, rssiFilter);
    }


    /**
     * Stores the summary and stamps lastUpdated; summary must not be null, because its
     * authCookieData is read directly.
     */
    public void updateFromSummary(DeviceSummary summary) {
        this.summary = summary;
        this.lastUpdated = System.currentTimeMillis();
        // Cleared first so that a summary without cookie data drops the previous encoding instead
        // of keeping a stale one.
        encodedAuthCookie = null;
        if (null != summary.authCookieData) {
            encodedAuthCookie = EncodingUtil.encode(summary.authCookieData);
        }
    }


    /**
     * Copies only the signal, region and timestamp fields and the encoded cookie from another
     * instance; identity, cookie and peripheral fields stay as they are.
     */
    public void updateFrom(TRDevice device) {
        isWithinIntentRegion = device.isWithinIntentRegion;
        averageRssiValue = device.averageRssiValue;
        lastRssiValue = device.lastRssiValue;
        lastUpdated = device.lastUpdated;
        encodedAuthCookie = device.encodedAuthCookie;
    }

    /**
     * Orders by averaged RSSI only; a device never measured goes last. A null device compares
     * equal to anything, so nulls get no defined position.
     */
    public static Comparator<TRDevice> rssiComparator(final boolean rssiIsGreaterDescending) {
        return new Comparator<TRDevice>() {
            @Override
            public int compare(TRDevice lhs, TRDevice rhs) {
                if (lhs == null || rhs == null) return 0;

                return compareRssiValues(lhs.getAverageRssiValue(),
                        rhs.getAverageRssiValue(), rssiIsGreaterDescending);
            }
        };
    }


    public enum ConnectionStatus {
        Disconnected,
        Connecting,
        Connected,
        Authenticating,
        Authenticated,
        AuthenticatingOther,
        AuthenticatedOther,
        Disconnecting,
        Tethered
    }


    /**
     * Both values are unboxed, so they must be non-null; compareRssiValues handles nulls before
     * calling this.
     */
    public static int compareRssi(final Integer rssi_lhs, final Integer rssi_rhs, final boolean rssiIsGreaterDescending) {
        // ascending order when the flag is set, descending otherwise
        if (rssi_lhs < rssi_rhs) return rssiIsGreaterDescending ? -1 : 1;
        if (rssi_lhs > rssi_rhs) return rssiIsGreaterDescending ? 1 : -1;

        return 0;
    }

    public static int compareRssiValues(final Integer rssi_lhs, final Integer rssi_rhs, final boolean rssiIsGreaterDescending) {
        // A null value sorts after any measured one in either direction: (null, -60) gives 1 and
        // (-60, null) gives -1, while two nulls compare equal.
        if (rssi_lhs == null || rssi_rhs == null) return rssi_lhs == null ? (rssi_rhs == null ? 0 : 1) : -1;
        return compareRssi(rssi_lhs, rssi_rhs, rssiIsGreaterDescending);
    }


    /**
     * Compares the serialized cookie bytes of the connection's device with this device's cookie.
     * When neither side has a cookie, including a null connection while this device has none,
     * Arrays.equals gives true; one cookie against none gives false.
     */
    public final boolean isSameAuthCookie(DeviceConnection kdpConnection) {
        byte[] auth1 = null;
        TRDevice device1 = kdpConnection != null ? kdpConnection.getDevice() : null;

        AuthCookie deviceCookie1 = device1 != null ? device1.getAuthCookie() : null;
        if (deviceCookie1 != null) {
            auth1 = deviceCookie1.toBytes();
        }

        byte[] auth2 = null;
        AuthCookie deviceCookie2 = authCookie;
        if (deviceCookie2 != null) {
            auth2 = deviceCookie2.toBytes();
        }

        return Arrays.equals(auth1, auth2);
    }


    /**
     * Blends newRssi into averageRssiValue as (1 - w) * new + w * average, then stamps the update
     * time and recomputes the region state. Example with w = 0.75, average -60 and new -80: 0.25 *
     * -80 + 0.75 * -60 = -65. The int cast truncates toward zero, so an even blend of -81 and -60
     * (-70.5) stores -70.
     */
    public final void updateRssi(int newRssi, RssiFilter rssiFilter) {
        float filterWeight;
        float rssiThreshold = 0.0f;
        float dwellTime = 0.0f;

        if (rssiFilter != null) {
            filterWeight = rssiFilter.getFilterWeight();
            rssiThreshold = rssiFilter.getRssiThreshold();
            dwellTime = rssiFilter.getDwellTime();
        } else {
            filterWeight = 0.0f;
        }

        // 127 is treated like the -127 no-reading value before it enters the average.
        if (newRssi == 127) {
            newRssi = -127;
        }

        // On the first reading the average starts at the reading itself, so the result equals
        // newRssi whatever the weight.
        int averageRssi = averageRssiValue != null ? averageRssiValue : newRssi;
        // weights outside [0, 1] fall back to an even blend
        if (!(filterWeight >= 0.0) || !(filterWeight <= 1.0f)) {
            // The checks are written as negated comparisons, so a NaN weight also ends up here.
            filterWeight = 0.5f;
        }
        averageRssi = (int) ((1.0f - filterWeight) * newRssi + filterWeight * averageRssi);
        averageRssiValue = averageRssi;

        lastUpdated = System.currentTimeMillis();
        // firstUpdated is set only once, and only when a filter is present, because the filter's
        // startTime anchors firstUpdatedDelta.
        if (firstUpdated == null && rssiFilter != null) {
            firstUpdated = lastUpdated;
            firstUpdatedDelta = lastUpdated - rssiFilter.startTime;

        }

        // Without a filter both region parameters stay 0, which switches region tracking off.
        updateRegionState(rssiThreshold, dwellTime);
    }


    /**
     * Needs averageRssiValue to be non-null, because it is unboxed for the threshold check;
     * updateRssi always sets it first. dwellTime is compared with milliseconds from
     * getRegionDwellTime. Example with threshold -70 and dwell 2000: an average of -65 starts the
     * clock but leaves the device outside. An update more than 2000 ms later, still at or above
     * -70, sets it within and raises didEnterIntentRegion for that one update. A later drop below
     * -70 clears the entry time and raises didExitIntentRegion.
     */
    public final void updateRegionState(float rssiThreshold, float dwellTime) {
        boolean wasWithinIntentRegion = isWithinIntentRegion;
        if (rssiThreshold == 0.0f || dwellTime == 0.0f) {
            // no rssi threshold or dwell time specified, the device is never treated as within the region
            isWithinIntentRegion = false;
            regionEntryTime = null;
        } else if (averageRssiValue >= rssiThreshold) {
            // this device is currently at or above the rssi threshold for the region being monitored
            if (regionEntryTime == null) {
                // device's first time above region rssi threshold
                regionEntryTime = System.currentTimeMillis();
            }

            // The comparison is strict, so a dwell exactly equal to the limit still counts as
            // outside.
            if (getRegionDwellTime() > dwellTime) {
                // device has been in the region for longer than the dwell time threshold.  this device is
                // considered to be in the region
                isWithinIntentRegion = true;
            } else {
                // device has not been in the region for longer than the dwell time
                isWithinIntentRegion = false;
            }
        } else {
            // the device is NOT currently within the defined rssi threshold
            regionEntryTime = null;
            isWithinIntentRegion = false;
        }

        // enter and exit are only reported on the update where the region state changes
        didExitIntentRegion = wasWithinIntentRegion && !isWithinIntentRegion;
        didEnterIntentRegion = !wasWithinIntentRegion && isWithinIntentRegion;
    }


    public final String getDeviceName() {
        return ValueUtil.normalizeString(deviceName);
    }

    /**
     * A String representation of the device's serial number.
     */
    public final String getSerialNumber() {
        return ValueUtil.normalizeString(serialNumber);
    }

    /**
     * The device's serial number parsed as a Long.
     */
    public final Long getSerialNumberAsLong() {
        // Long.valueOf throws NumberFormatException when serialNumber is null or not a decimal
        // number; getSerialNumber instead returns the normalized string.
        return Long.valueOf(serialNumber);
    }


    public final AuthCookie getAuthCookie() {
        return authCookie;
    }


    public final Integer getAverageRssiValue() {
        return averageRssiValue;
    }

    public final int getRssiOrDefault() {
        Integer rssi = getAverageRssiValue();
        // Integer.MIN_VALUE makes an unmeasured device the weakest when callers compare plain
        // ints.
        return rssi != null ? rssi : Integer.MIN_VALUE;
    }


    public final long getLastUpdatedMillis() {
        Long lastUpdated = getLastUpdated();
        // 0 stands for never updated.
        return lastUpdated != null ? lastUpdated : 0;
    }


    public final float getSecondsSinceUpdate() {
        Long delta = getTimeSinceLastUpdate();
        // Converts the millisecond age to seconds, so 2500 ms gives 2.5; a device never updated
        // reports 0.
        return delta != null ? delta / 1000.0f : 0;
    }


    public final Long getTimeSinceLastUpdate() {
        if (lastUpdated != null) {
            return System.currentTimeMillis() - lastUpdated;
        }
        return null;
    }


    /**
     * A <code>Long</code> value representing the time the device was last updated.
     *
     * @return A <code>Long</code> value containing the time in milliseconds of the last update
     */
    public final Long getLastUpdated() {
        return lastUpdated;
    }


    public void markUpdated() {
        lastUpdated = System.currentTimeMillis();
    }


    /**
     * A <code>Long</code> value containing the permission ID for the device.
     */
    public final Long getPermissionId() {
        return ValueUtil.normalizeLong(permissionId);
    }


    /**
     * The <code>ScanRecord</code> parsed from the peripheral's advertisement data.
     */
    public ScanRecord getPeripheral() {
        return peripheral;
    }


    /**
     * Starts from Disconnected when the registry has no connection for this peripheral. The checks
     * run in order. A connection that is authenticating or authenticated with a different cookie
     * is reported as an Other state before any tether is looked up. A tether outranks every
     * remaining connection state.
     */
    public final ConnectionStatus getConnectionStatus() {
        ConnectionState connectionState = ConnectionState.Disconnected;

        DeviceConnection kdpConnection = ConnectionRegistry.findConnection(peripheral);
        if (kdpConnection != null) {
            connectionState = kdpConnection.state;
        }

        if (!isSameAuthCookie(kdpConnection)) {
            // if the active connection is using a different auth cookie, report it as an alternate authentication state
            // i.e., a different device is connected/authenticated
            if (connectionState == ConnectionState.Authenticating) {
                return ConnectionStatus.AuthenticatingOther;
            } else if (connectionState == ConnectionState.Authenticated) {
                return ConnectionStatus.AuthenticatedOther;
            }
        }

        if (TetherRegistry.findTether(this) != null) {
            return ConnectionStatus.Tethered;
        }

        // Several internal connection states fold into one public status, and any state not
        // listed, including Disconnected, maps to Disconnected.
        switch (connectionState) {
            case Connecting:
            case ServiceDiscovery:
            case CharNotificationSetup:
            case WaitForRestart:
                return ConnectionStatus.Connecting;
            case Connected:
                return ConnectionStatus.Connected;
            case Authenticating:
                return ConnectionStatus.Authenticating;
            case Authenticated:
                return ConnectionStatus.Authenticated;
            case Disconnecting:
            case CharNotificationTeardown:
            case ClosingConnection:
                return ConnectionStatus.Disconnecting;

            default:
                return ConnectionStatus.Disconnected;
        }
    }

    /**
     * Milliseconds since regionEntryTime, which is unboxed here; updateRegionState calls this only
     * after setting that time.
     */
    public final long getRegionDwellTime() {
        return System.currentTimeMillis() - regionEntryTime;
    }


    /**
     * @return <code>true</code> if the device entered the intent region on the last update,
     * <code>false</code> otherwise.
     */
    public final boolean isEnteredIntentRegion() {
        return didEnterIntentRegion;
    }


    /**
     * @return <code>true</code> if the device left the intent region on the last update,
     * <code>false</code> otherwise.
     */
    public final boolean isExitedIntentRegion() {
        return didExitIntentRegion;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int i) {
        // The whole device goes into the Parcel as one JSON string, so only what toJson writes
        // survives; firstUpdated, firstUpdatedDelta, regionEntryTime and encodedAuthCookie are not
        // carried.
        out.writeString(toJson().toString());
    }


    public static final Creator<TRDevice> CREATOR = new Creator<TRDevice>() {
        @Override
        public TRDevice createFromParcel(Parcel in) {
            return new TRDevice(in);
        }


        @Override
        public TRDevice[] newArray(int size) {
            return new TRDevice[size];
        }
    };


    /**
     * Reads the JSON string written by writeToParcel. If parseJson yields null, the device keeps
     * only its field initializers and isNew stays null.
     */
    public TRDevice(Parcel in) {
        String deviceJson = in.readString();
        JSONObject json = JsonUtil.parseJson(deviceJson);
        if (json != null) readFromJson(json);
    }


    /**
     * Shallow copy: peripheral, authCookie and summary are shared with the source, while metaData
     * gets its own map holding the same entries.
     */
    public TRDevice(TRDevice device) {
        serialNumber = device.serialNumber;
        deviceName = device.deviceName;
        deviceDescription = device.deviceDescription;
        lastRssiValue = device.lastRssiValue;
        averageRssiValue = device.averageRssiValue;
        accessCategory = device.accessCategory;
        accessCategoryDescription = device.accessCategoryDescription;
        accessStartDate = device.accessStartDate;
        accessEndDate = device.accessEndDate;
        ownerName = device.ownerName;
        firstUpdated = device.firstUpdated;
        lastUpdated = device.lastUpdated;
        firstUpdatedDelta = device.firstUpdatedDelta;
        permissionId = device.permissionId;
        permissionName = device.permissionName;
        permissionDescription = device.permissionDescription;
        cardCategoryName = device.cardCategoryName;
        cardCategoryDescription = device.cardCategoryDescription;
        setId = device.setId;
        isNew = device.isNew;
        brokerSystemCode = device.brokerSystemCode;
        isWithinIntentRegion = device.isWithinIntentRegion;
        didEnterIntentRegion = device.didEnterIntentRegion;
        didExitIntentRegion = device.didExitIntentRegion;
        metaData.putAll(device.metaData);
        latitude = device.latitude;
        longitude = device.longitude;
        peripheral = device.peripheral;
        authCookie = device.authCookie;
        summary = device.summary;
        regionEntryTime = device.regionEntryTime;
        hasKdp = device.hasKdp;
        hasKop = device.hasKop;
        isKdp = device.isKdp;
        isKop = device.isKop;
        tetheringEnabled = device.tetheringEnabled;
        tetheringTimeout = device.tetheringTimeout;
        encodedAuthCookie = device.encodedAuthCookie;
    }


    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        JsonUtil.put(json, "serialNumber", serialNumber);
        JsonUtil.put(json, "deviceName", deviceName);
        JsonUtil.put(json, "deviceDescription", deviceDescription);
        JsonUtil.put(json, "lastRssiValue", lastRssiValue);
        JsonUtil.put(json, "averageRssiValue", averageRssiValue);
        JsonUtil.put(json, "accessCategory", accessCategory);
        JsonUtil.put(json, "accessCategoryDescription", accessCategoryDescription);
        JsonUtil.put(json, "accessStartDate", accessStartDate);
        JsonUtil.put(json, "accessEndDate", accessEndDate);
        JsonUtil.put(json, "ownerName", ownerName);
        JsonUtil.put(json, "lastUpdated", lastUpdated);
        JsonUtil.put(json, "permissionId", permissionId);
        JsonUtil.put(json, "permissionName", permissionName);
        JsonUtil.put(json, "permissionDescription", permissionDescription);
        JsonUtil.put(json, "cardCategoryName", cardCategoryName);
        JsonUtil.put(json, "cardCategoryDescription", cardCategoryDescription);
        JsonUtil.put(json, "setId", setId);
        JsonUtil.put(json, "latitude", latitude);
        JsonUtil.put(json, "longitude", longitude);
        JsonUtil.put(json, "isNew", isNew);
        JsonUtil.put(json, "brokerSystemCode", brokerSystemCode);
        JsonUtil.put(json, "isWithinIntentRegion", isWithinIntentRegion);
        JsonUtil.put(json, "didEnterIntentRegion", didEnterIntentRegion);
        JsonUtil.put(json, "didExitIntentRegion", didExitIntentRegion);
        JsonUtil.put(json, "has_kdp", hasKdp);
        JsonUtil.put(json, "has_kop", hasKop);
        JsonUtil.put(json, "is_kdp", isKdp);
        JsonUtil.put(json, "is_kop", isKop);
        JsonUtil.put(json, "tethering_enabled", tetheringEnabled);
        JsonUtil.put(json, "tethering_timeout", tetheringTimeout);

        AuthCookie deviceCookie = authCookie;
        if (deviceCookie != null) {
            // The cookie type is written beside the encoded bytes because readFromJson must set it
            // on a fresh cookie before parsing those bytes.
            JsonUtil.put(json, "protobuf_cookie_type", deviceCookie.getCookieType());
            JsonUtil.put(json, "authCookie", EncodingUtil.encode(authCookie.toBytes()));
        }

        if (peripheral != null) {
            JsonUtil.put(json, "peripheral", peripheral.toJson());
        }

        if (summary != null) {
            JsonUtil.put(json, "summary", summary.toJson());
        }

        if (metaData != null) {
            JsonUtil.put(json, "metaData", JsonUtil.mapToJson(metaData));
        }

        return json;
    }


    public static TRDevice fromJsonKey(JSONObject json, Object key) {
        // key.toString() names the nested object; when the lookup yields null, fromJson returns
        // null.
        JSONObject deviceJson = JsonUtil.getObject(JSONObject.class, json, key.toString());
        return fromJson(deviceJson);
    }


    public static TRDevice fromJson(JSONObject json) {
        if (json != null) {
            TRDevice device = new TRDevice();
            device.readFromJson(json);
            return device;
        }
        return null;
    }


    /**
     * Overwrites every field that toJson writes, so reusing an instance drops earlier values;
     * fields that toJson leaves out are untouched.
     */
    public void readFromJson(JSONObject source) {
        serialNumber = JsonUtil.getString(source, "serialNumber");
        deviceName = JsonUtil.getString(source, "deviceName");
        deviceDescription = JsonUtil.getString(source, "deviceDescription");
        lastRssiValue = JsonUtil.getInteger(source, "lastRssiValue");
        averageRssiValue = JsonUtil.getInteger(source, "averageRssiValue");
        accessCategory = JsonUtil.getString(source, "accessCategory");
        accessCategoryDescription = JsonUtil.getString(source, "accessCategoryDescription");
        accessStartDate = JsonUtil.getLong(source, "accessStartDate");
        accessEndDate = JsonUtil.getLong(source, "accessEndDate");
        ownerName = JsonUtil.getString(source, "ownerName");
        lastUpdated = JsonUtil.getLong(source, "lastUpdated");
        permissionId = JsonUtil.getLong(source, "permissionId");
        permissionName = JsonUtil.getString(source,"permissionName");
        permissionDescription = JsonUtil.getString(source, "permissionDescription");
        cardCategoryName = JsonUtil.getString(source, "cardCategoryName");
        cardCategoryDescription = JsonUtil.getString(source, "cardCategoryDescription");
        setId = JsonUtil.getString(source, "setId");
        latitude = JsonUtil.getDoubleOrDefault(source, "latitude", null);
        longitude = JsonUtil.getDoubleOrDefault(source, "longitude", null);
        isNew = JsonUtil.getBoolean(source, "isNew");
        brokerSystemCode = JsonUtil.getLong(source, "brokerSystemCode");
        isWithinIntentRegion = JsonUtil.getBoolean(source, "isWithinIntentRegion");
        didEnterIntentRegion = JsonUtil.getBoolean(source, "didEnterIntentRegion");
        didExitIntentRegion = JsonUtil.getBoolean(source, "didExitIntentRegion");
        hasKdp = JsonUtil.getBoolean(source, "has_kdp");
        hasKop = JsonUtil.getBoolean(source, "has_kop");
        isKdp = JsonUtil.getBoolean(source, "is_kdp");
        isKop = JsonUtil.getBoolean(source, "is_kop");
        tetheringEnabled = JsonUtil.getBoolean(source, "tethering_enabled");
        // Defaults to 0 here, not to the 120 of the field initializer.
        tetheringTimeout = JsonUtil.getIntOrDefault(source, "tethering_timeout", 0);

        byte[] derCookie = EncodingUtil.decode(JsonUtil.getString(source, "authCookie"));
        // Unlike peripheral and summary, authCookie is left as it was when decoding yields null.
        if (null != derCookie) {
            authCookie = new AuthCookie();
            int cookie_type = JsonUtil.getIntOrDefault(source, "protobuf_cookie_type", -1);
            // -1 means no type was stored, so the fresh cookie keeps the type it was constructed
            // with.
            if (cookie_type != -1) {
                authCookie.setCookieType(cookie_type);
            }
            authCookie.parseBytes(derCookie);
        }

        // Reset before the lookup, so JSON without this object does not keep an older peripheral;
        // summary below is handled the same way.
        peripheral = null;
        JSONObject peripheralJson = JsonUtil.getObject(JSONObject.class, source, "peripheral");
        if (peripheralJson != null) {
            peripheral = new ScanRecord();
            peripheral.readFromJson(peripheralJson);
        }

        summary = null;
        JSONObject summaryJson = JsonUtil.getObject(JSONObject.class, source, "summary");
        if (summaryJson != null) {
            summary = new DeviceSummary();
            summary.readFromJson(summaryJson);
        }

        final HashMap<String, String> metaDataMap = JsonUtil.jsonToMap(JsonUtil.getJsonObject(source, "metaData"));
        metaData.clear();
        if (metaDataMap != null) {
            metaData.putAll(metaDataMap);
        }
    }


    public void setHasKdp(boolean hasKdp) {
        this.hasKdp = hasKdp;
    }


    public void setHasKop(boolean hasKop) {
        this.hasKop = hasKop;
    }


    /**
     * Mode 5 support comes from the module definition matched to the peripheral, whereas modes 6
     * to 8 are answered by the peripheral record itself. No peripheral or no matching definition
     * gives false.
     */
    public boolean isSupportsMode5() {
        if (null == peripheral) {
            return false;
        }
        ModuleDefinition moduleDef = ModuleDefinition.forPeripheral(peripheral);
        if (null == moduleDef) {
            return false;
        }

        return moduleDef.supportsMode5;
    }


    public boolean isSupportsMode6() {
        if (null == peripheral) {
            return false;
        }
        return peripheral.supportsMode6();
    }


    public boolean isSupportsMode7() {
        if (null == peripheral) {
            return false;
        }
        return peripheral.supportsMode7();
    }


    public boolean isSupportsMode8() {
        if (null == peripheral) {
            return false;
        }
        return peripheral.supportsMode8();
    }


    /**
     * These peripheral checks all report false when there is no peripheral.
     */
    public final boolean isPeripheralConnectable() {
        return peripheral != null && peripheral.isConnectable();
    }


    public final boolean isPeripheralInPairingMode() {
        return peripheral != null && peripheral.isInPairingMode();
    }


    public final boolean isPeripheralLocked() {
        return peripheral != null && peripheral.isLocked();
    }


    public final boolean isPeripheralLowBattery() {
        return peripheral != null && peripheral.isLowBattery();
    }


    public final boolean getHasAuthCookie() {
        return authCookie != null;
    }


    public boolean isTetheringEnabled() {
        return tetheringEnabled;
    }


    public int getTetheringTimeout() {
        return tetheringTimeout;
    }


    @Override
    public String toString() {
        try {
            // Any exception from formatting or from the mode checks falls back to Object.toString.
            return String.format(Locale.US,
                    "SerialNumber: %s, Name: %s, Desc: %s, AccessCategory: %s, AccessCategoryDesc: %s, Owner: %s, PermissionId: %d, PermissionName: %s, PermissionDesc: %s, CardCategoryName: %s, CardCategoryDescription: %s, SupportsMode6: %s, SupportsMode7: %s, SupportsMode8: %s",
                    serialNumber, deviceName, deviceDescription, accessCategory, accessCategoryDescription, ownerName,
                    permissionId, permissionName, permissionDescription, cardCategoryName, cardCategoryDescription,
                    Boolean.valueOf(isSupportsMode6()), Boolean.valueOf(isSupportsMode7()), Boolean.valueOf(isSupportsMode8()));
        } catch (Exception e) {
            return super.toString();
        }
    }
}
