/*
 * Adds device, user and app identifiers to a metric event once the device id is available, then
 * hands the enriched copy to a consumer.
 */
package ru.pelraro.mrgservice.metrics;

import ru.pelraro.mrgservice.AppInfo;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.internal.mygames.MyGamesUserStore;
import ru.pelraro.mrgservice.internal.support.DeviceIdentifiers;
import ru.pelraro.mrgservice.utils.StringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

final class MetricEnricher {

	public static void enrich(final MetricEvent event, final Consumer<MetricEvent> consumer) {
		// All the work happens in the callback, so the consumer is reached only when getOpenUDID
		// delivers a result. The passed event is not modified; a new one is built from a copy of
		// its params.
		MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
			@Override
			public void result(String deviceId) {
				MetricEvent.MetricBuilder builder = event.toBuilder();
				builder.putParam("deviceId", deviceId);
				// putParam skips null values, so an id that is not known yet is simply left out of
				// the event.
				builder.putParam("userId", MRGSUsers.getInstance().getCurrentUserId());
				builder.putParam("mygamesUserId", MyGamesUserStore.getUserId());
				builder.putParam("idfa", DeviceIdentifiers.getValidDeviceId());
				builder.putParam("idfv", DeviceIdentifiers.getValidSecondaryId());
				builder.putParam("country", MRGSDevice.getInstance().getCountry());
				builder.putParam("language", MRGSDevice.getInstance().getLanguage());
				builder.putParam("appVersion", AppInfo.getInstance().getAppVersion());
				builder.putParam("appBuild", AppInfo.getInstance().getAppBuild());
				String appsflyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
				if (StringUtils.isNotEmpty(appsflyerId)) {
					builder.putParam("appsflyerId", appsflyerId);
				}
				// build stamps eventTime again, so the stored time is when enrichment finished
				// rather than when the event was first built.
				consumer.accept(builder.build());
			}
		});
	}
}
