/*
 * Builds the checkIntegration server request from the app's configuration values, setting the
 * action in the header and the settings in the body.
 */
package ru.pelraro.mrgservice.internal.check;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.ServerRequest;

class IntegrationCheckRequest extends ServerRequest {

    private IntegrationCheckRequest() {
        super();
        header.put("action", "checkIntegration");
    }

    /**
     * A null MyTracker app id is sent as an empty string, while the MyGames client id and platform
     * are put as given. Both booleans travel as 1 or 0. The map returned is whatever
     * ServerRequest.build makes of the header and body.
     */
    public static MRGSMap buildCheckRequest(String myTrackerAppId, String myGamesClientId, boolean isUsingMrgsBank, boolean isUsingNotifications, String platform) {
        IntegrationCheckRequest result = new IntegrationCheckRequest();
        result.body.put("mytracker_app_id", myTrackerAppId == null ? "" : myTrackerAppId);
        result.body.put("mygames_client_id", myGamesClientId);
        result.body.put("is_using_mrgs_bank", isUsingMrgsBank ? 1 : 0);
        result.body.put("is_using_mrgs_notifications", isUsingNotifications ? 1 : 0);
        result.body.put("platform", platform);
        return result.build();
    }
}
