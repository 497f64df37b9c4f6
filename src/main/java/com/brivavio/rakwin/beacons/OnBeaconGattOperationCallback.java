package com.brivavio.rakwin.beacons;

import android.util.ArrayMap;

/**
 * Notifies the result of a beacon GATT operation
 */
public interface OnBeaconGattOperationCallback {

    /**
     * Keys are FETCHED_DATA_* values, present only for items that were requested.
     */
    void onOperationSuccess(ArrayMap<String, String> data);

    /**
     * failReason is an ERROR_* key; getReadableError can translate it.
     */
    void onOperationFailure(String failReason);
}
