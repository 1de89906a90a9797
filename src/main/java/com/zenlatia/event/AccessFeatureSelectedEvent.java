package com.zenlatia.event;

import android.os.Bundle;

/**
 * An access feature was chosen: the feature names the screen to open, the arguments go to it.
 */
public class AccessFeatureSelectedEvent {
    private final String feature;
    private final Bundle arguments;

    public AccessFeatureSelectedEvent(String feature) {
        this(feature, null);
    }

    public AccessFeatureSelectedEvent(String feature, Bundle arguments) {
        this.feature = feature;
        this.arguments = arguments;
    }

    public String getFeature() {
        return feature;
    }

    public Bundle getArguments() {
        return arguments;
    }
}
