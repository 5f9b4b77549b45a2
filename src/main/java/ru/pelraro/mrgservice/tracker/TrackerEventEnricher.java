/*
 * Fills a tracker event with device, session, user and app context, then hands it on. All fields
 * are set inside the device UDID callback, and the consumer receives the same event object only
 * after they are set.
 */
package ru.pelraro.mrgservice.tracker;

import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.ServiceLocator;
import ru.pelraro.mrgservice.internal.AppSession;
import ru.pelraro.mrgservice.internal.ServiceImpl;
import ru.pelraro.mrgservice.internal.mygames.MyGamesUserStore;
import ru.pelraro.mrgservice.internal.support.DeviceIdentifiers;
import ru.pelraro.mrgservice.utils.StringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

final class TrackerEventEnricher {

    public static void enrich(final MRGSTrackerEvent event, final Consumer<MRGSTrackerEvent> consumer) {
        // The consumer is reached only through this callback, so callers cannot assume the event
        // is enriched when enrich returns. If the callback never fires, the consumer is never
        // called.
        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String uuid) {
                event.putParam("deviceId", uuid);
                // Casts the shared session to AppSession to read the session id. Any other
                // implementation would fail here with ClassCastException.
                event.putParam("sessionId", ((AppSession) ServiceLocator.getAppSession()).getSessionId());
                event.putParam("userId", MRGSUsers.getInstance().getCurrentUserId());
                event.putParam("mygamesUserId", MyGamesUserStore.getUserId());
                event.putParam("idfa", DeviceIdentifiers.getValidDeviceId());
                event.putParam("idfv", DeviceIdentifiers.getValidSecondaryId());
                event.putParam("country", MRGSDevice.getInstance().getCountry());
                event.putParam("language", MRGSDevice.getInstance().getLanguage());
                event.putParam("appVersion", ServiceLocator.getAppSession().getAppVersion());
                event.putParam("appBuild", ServiceLocator.getAppSession().getAppBuild());
                event.putParam("eventTime", AppUtils.getCurrentTime());
                event.putParam("systemVersion", MRGSDevice.getInstance().getSystemVersion());
                // A fixed string written verbatim into every event.
                event.putParam("mrgsSDKVersion", "5.3.3:11358");

                String appsflyerId = ((ServiceImpl)MRGService.getInstance()).getAppsFlyerId();
                // This extra id key is added only when its value is non-empty, so some events lack
                // it. The keys above are passed to putParam unconditionally.
                if (StringUtils.isNotEmpty(appsflyerId)) {
                    event.putParam("appsflyerId", appsflyerId);
                }
                consumer.accept(event);
            }
        });
    }

}
