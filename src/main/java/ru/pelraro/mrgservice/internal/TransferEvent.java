/*
 * Turns an event into the map of GET and POST parts that a request is built from.
 */
package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * An event the transfer manager sends as a request; toParams gives its GET and POST maps.
 */
public interface TransferEvent {
    MRGSMap toParams();
}
