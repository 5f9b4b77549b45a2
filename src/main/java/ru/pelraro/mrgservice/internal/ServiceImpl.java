/*
 * Exposes the AppsFlyer id, which MRGServiceImpl reads through AppsFlyerUidProvider.
 */
package ru.pelraro.mrgservice.internal;

/**
 * What the tracker reads of the running service; MRGServiceImpl implements it.
 */
public interface ServiceImpl {
    String getAppsFlyerId();
}
