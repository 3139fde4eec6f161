/*
 * Handles JSON commands for the remote client on top of GatewayClient. dataHandler switches on the
 * 'command' field: it stores the player list and tracks the current player, takes one user point
 * per button event and relays titles. It also answers heartbeat, ping, refresh and disconnect.
 * Results reach the UI as Gateway messages. The player list is kept in Data as a JSON string, so
 * findPlayer parses it again on every lookup and returns null until an info response has stored
 * one.
 */
package com.galdavik.remotexanywhere;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteXClient extends GatewayClient {
    /**
     * These command names are sent in requests and also matched against the 'command' field of
     * incoming data.
     */
    public static final String CMD_REMOTEX_INFO = "remotex.info";
    public static final String CMD_REMOTEX_SETPROFILE = "remotex.setprofile";
    public static final String CMD_REMOTEX_BTN = "remotex.btn";
    public static final String CMD_REMOTEX_TITLE = "remotex.title";
    public static final String CMD_REMOTEX_HEARTBEAT = "remotex.heartbeat";
    public static final String CMD_REMOTEX_REFRESH = "remotex.refresh";
    public static final String CMD_REMOTEX_PING = "remotex.ping";
    public static final String CMD_REMOTEX_DISCONNECT = "remotex.disconnect";

    public boolean requestServerInfo() {
        Log.i("RemoteXClient", "requestServerInfo");
        return request(CMD_REMOTEX_INFO, "");
    }

    /**
     * Returns false only when a required field such as 'command' or 'value' is missing or of the
     * wrong type; unknown commands are ignored and still return true.
     */
    public boolean dataHandler(JSONObject data) {
        try {
            String cmdResp = data.getString("command");

            if (cmdResp.equals(CMD_REMOTEX_INFO)) {
                // 전체 플레이어 리스트 및 선택된 플레이어 정보 수신하여 저장
                Data.getInstance().setPlayerList(data.toString());

                setPlayer(findSelectedPlayer(data));
            } else if (cmdResp.equals(CMD_REMOTEX_SETPROFILE)) {
                String name = data.getString("value");
                setPlayer(findPlayer(name));
            } else if (cmdResp.equals(CMD_REMOTEX_BTN)) {
                // Each button command costs one point; the value that setUserPoint returns, not
                // the decremented local, is what gets broadcast.
                int userPoint = User.getInstance().getUserPoint();
                userPoint--;
                userPoint = User.getInstance().setUserPoint(userPoint);
                updatePoint(userPoint);
            } else if (cmdResp.equals(CMD_REMOTEX_TITLE)) {
                String message = data.getString("value");
                Gateway.instance().sendMessage(Gateway.GATEWAY_PLAYER_TITLE, message);
            } else if (cmdResp.equals(CMD_REMOTEX_HEARTBEAT)) {
                // Heartbeats are answered with 'connect' and pings with 'pong'.
                request(CMD_REMOTEX_HEARTBEAT, "connect");
            } else if (cmdResp.equals(CMD_REMOTEX_REFRESH)) {
                requestServerInfo();
            } else if (cmdResp.equals(CMD_REMOTEX_PING)) {
                request(CMD_REMOTEX_PING, "pong");
            } else if (cmdResp.equals(CMD_REMOTEX_DISCONNECT)) {
                disconnect(null);
            }
        } catch(JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns the first entry in 'value' whose 'selected' is true, or null when no entry is
     * selected or the array can't be read; an entry without 'selected' ends the search with null.
     */
    private JSONObject findSelectedPlayer(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("value");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject playerInfo = jsonArray.getJSONObject(i);
                boolean bSelected = playerInfo.getBoolean("selected");
                if (bSelected) {
                    return playerInfo;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Matches on exact 'name'; a stored list that fails to parse gives null.
     */
    public JSONObject findPlayer (String name) {
        if (Data.getInstance().getPlayerList() == null) return null;
        try {
            JSONObject jsonObject = new JSONObject(Data.getInstance().getPlayerList());
            JSONArray jsonArray = jsonObject.getJSONArray("value");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                String selectedName = jsonObj.getString("name");
                if (name.equals(selectedName)) {
                    return jsonObj;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null player is ignored; if 'name' is missing the stored current name stays unchanged, but
     * the update message is still sent.
     */
    private void setPlayer(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                String name = jsonObject.getString("name");
                Data.getInstance().setCurrentPlayerName(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Gateway.instance().sendMessage(Gateway.GATEWAY_PLAYER_UPDATE, jsonObject);
        }
    }

    private void updatePoint(int point) {
        Gateway.instance().sendMessage(Gateway.GATEWAY_USER_POINT, point);
    }
}
