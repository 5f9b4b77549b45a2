/*
 * Runnable that, when run, passes the stored instance id to the consumer held by its
 * InstanceIdFetcher.
 */
package ru.pelraro.mrgservice.internal.my.tracker;

class InstanceIdDelivery implements Runnable {

    final InstanceIdFetcher fetcher;
    final String instanceId;

    InstanceIdDelivery(InstanceIdFetcher fetcher, String instanceId) {
        this.fetcher = fetcher;
        this.instanceId = instanceId;
    }

    @Override
    public void run() {
        fetcher.consumer.accept(instanceId);
    }
}
