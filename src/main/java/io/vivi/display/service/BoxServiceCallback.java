/*
 * Declares callbacks for player readiness, forwarded socket messages, power config storage and
 * reload.
 */
package io.vivi.display.service;

import org.json.JSONArray;

public interface BoxServiceCallback {
    boolean getPlayerReady();

    void passSocketMessage(JSONArray message);

    boolean storePowerConfig(String config);

    void reload();
}
