/*
 * Callback interface that hands a NetworkConfig result to its receiver.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.NetworkConfig;

public interface ConfigCallback {
    void onConfigReceived(NetworkConfig result);
}
