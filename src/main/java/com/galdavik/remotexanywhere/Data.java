/*
 * Keeps the app's settings in a SharedPreferences file named CONFIG behind a single lazily created
 * instance: the PIN, the local address and port, the gateway URL, a JSON player list and the
 * current player's name. Each setter writes one key and commits at once, and each getter reads
 * straight from the preferences, so the two sides share no cached copy. The player list is kept as
 * raw JSON text and is parsed again on every getPlayer call.
 */
package com.galdavik.remotexanywhere;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static Data m_data = null;

    private final String PIN = "pin" , LOCALIP = "localIp", LOCALPORT = "localPort", GATEWAYURL = "gatewayUrl" , PLAYERLIST = "playerList";
    private final String CURRENTPLAYER ="currentPlayer";

    private SharedPreferences m_preferences = null;
    private SharedPreferences.Editor m_editor = null;

    /**
     * Util.context must already be set before the first getInstance call, because the preferences
     * are opened here; the PIN is logged only as empty or masked.
     */
    private Data() {
        m_preferences = Util.context.getSharedPreferences("CONFIG", MainActivity.MODE_MULTI_PROCESS);
        m_editor = m_preferences.edit();
        Log.i("Data", getPin().isEmpty() ? "" : "****");
        Log.i("Data", String.format("%s:%d", getLocalIp(), getLocalPort()));
        Log.i("Data", getGatewayUrl());
    }


    public static Data getInstance() {
        if (m_data == null) {
            m_data = new Data();
        }
        return m_data;
    }

    /**
     * Returns an empty string when no PIN was ever stored; the log shows only a mask, never the
     * digits.
     */
    public String getPin() {
        Util.log("Data", String.format("Get PIN : [%s] ", m_preferences.getString(PIN, "").isEmpty() ? "" : "****"));
        return m_preferences.getString(PIN, "");
    }

    public String getLocalIp() {
        return m_preferences.getString(LOCALIP, "");
    }

    /**
     * Returns 0 when no port was ever stored.
     */
    public int getLocalPort() {
        return m_preferences.getInt(LOCALPORT, 0);
    }

    public  String getGatewayUrl() {
        return m_preferences.getString(GATEWAYURL, "");
    }


    /**
     * The commit is synchronous, so the new value is on disk by the time the method returns; the
     * other setters follow the same pattern.
     */
    public void setPin(String pin) {
        Util.log("Data", String.format("Set PIN : [%s]", (pin == null || pin.isEmpty()) ? pin : "****"));
        m_editor.putString(PIN, pin);
        m_editor.commit();
    }

    public void setLocalIp(String ip) {
        Util.log("Data", String.format("Set Local IP: [%s]", ip));
        m_editor.putString(LOCALIP, ip);
        m_editor.commit();
    }

    public void setLocalPort(int port) {
        Util.log("Data", String.format("Set Local Port : [%d]", port));
        m_editor.putInt(LOCALPORT, port);
        m_editor.commit();
    }

    public void setGatewayUrl(String url) {
        Util.log("Data", String.format("Set URL : [%s]", url));
        m_editor.putString(GATEWAYURL, url);
        m_editor.commit();
    }

    public void setSharedPreference(String key, String value)
    {
        Util.log("Data", String.format("Set Value : [%s] => [%s]", key, value));

        try {
            m_editor.putString(key, value);
            m_editor.commit();
        } catch (Exception e) {
            Util.log("Data", e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Unlike the fixed getters, which fall back to an empty string or 0, this returns null for a
     * missing key.
     */
    public String getSharedPreference(String key)
    {
        return m_preferences.getString(key, null);
    }

    public void setPlayerList(String playerListJsonString)
    {
        Util.log("Data", String.format("Set PlayerList : [%s]", playerListJsonString));
        m_editor.putString(PLAYERLIST, playerListJsonString);
        m_editor.commit();
    }

    public String  getPlayerList()
    {
        return m_preferences.getString(PLAYERLIST, null);
    }

    public void setCurrentPlayerName(String playerName)
    {
        m_editor.putString(CURRENTPLAYER, playerName);
        m_editor.commit();
    }
    public String getCurrentPlayerName()
    {
        return m_preferences.getString(CURRENTPLAYER, null);
    }

    /**
     * Parses the stored list on every call and expects an object holding a "value" array; it
     * returns null when no list is stored, the index is too large, or parsing fails.
     */
    public JSONObject getPlayer(int no) {

        JSONObject player = null;
        JSONArray players = null;

        if (getPlayerList() == null) return null;
        try {
            JSONObject jsonDoc = new JSONObject(getPlayerList());
            players = jsonDoc.getJSONArray("value");
            // For example, with three players in "value", a no of 2 returns the last one and a no
            // of 3 returns null.
            if(players != null && players.length() > no)
               player = players.getJSONObject(no);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return player;
    }


}
