/*
 * Registers and removes listeners for server replies, keyed by an action name such as "getConfig".
 */
package ru.pelraro.mrgservice.internal;

/**
 * Listeners of the server's replies, by action; MRGServiceImpl implements it.
 */
public interface MRGServiceInternal {
    void addListener(String action, MRGSTransferManager.TransferListener listener);

    void removeListener(String action, MRGSTransferManager.TransferListener listener);
}
