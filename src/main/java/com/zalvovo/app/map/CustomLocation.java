/*
 * A Location copy with a validity window in milliseconds and a maximum distance, and each new
 * instance becomes MasterFragment's current location.
 */
package com.zalvovo.app.map;

import android.location.Location;

import com.zalvovo.app.fragments.MasterFragment;

public class CustomLocation extends Location {

    /* time in ms */
    private long timeSpanForLocationToBeValid;

    private int maxDistance;

    public CustomLocation(Location location, long timeSpanForLocationToBeValid) {
        // The maximum distance defaults to 0.
        this(location, timeSpanForLocationToBeValid,0);
    }

    public CustomLocation(Location location, long timeSpanForLocationToBeValid, int maxDistance) {
        super(location);
        this.timeSpanForLocationToBeValid = timeSpanForLocationToBeValid;
        this.maxDistance = maxDistance;
        // Each construction registers the new instance as the shared current location.
        MasterFragment.setMyCurrentLocation(this);
    }

    public CustomLocation getLocation() {
        if (!isValid())
            return null;
        return this;
    }

    public boolean isValid() {
        // Valid while the fix time is later than now minus the span: a fix at 10,000 ms with a
        // 5,000 ms span stays valid until now reaches 15,000.
        return System.currentTimeMillis() - timeSpanForLocationToBeValid < this.getTime();
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }

}
