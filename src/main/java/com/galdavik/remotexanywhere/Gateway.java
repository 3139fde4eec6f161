/*
 * Fetches the gateway's address over HTTP and passes every client event to an Android Handler as a
 * Message. A load sends a GET request to the configured URL with this device's uuid appended, and
 * reads the JSON reply into m_ip and m_port. A later connect(DoneCallback) then uses that stored
 * pair. Callers reach the one shared object through instance(), and they must assign m_handler
 * before any event is posted.
 */
package com.galdavik.remotexanywhere;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class Gateway extends RemoteXClient {
    public static final int GATEWAY_LOADING = 0x10000, GATEWAY_LOADED = 0x10001,
            GATEWAY_CONNECT = 0x10002, GATEWAY_CONNECTING = 0x10003, GATEWAY_CONNECTED = 0x10004,
            GATEWAY_DISCONNECTED = 0x10005, GATEWAY_ERROR_MESSAGE = 0x10006, GATEWAY_DATA_RECEIVED = 0x10007,
            GATEWAY_PLAYER_UPDATE = 0x10008, GATEWAY_PLAYER_TITLE = 0x10009, GATEWAY_ERROR = -1;
    public static final int GATEWAY_USER_POINT = 0x10010;

    private String m_ip;
    private int m_port;
    /**
     * m_loadDoneCallback holds the callback of the HTTP load in progress and is reported to once
     * the reply comes back.
     */
    private DoneCallback m_loadDoneCallback, m_connectDoneCallback;
    private static Gateway m_gateway = null;
    public  Handler m_handler;

    /**
     * Sends every inherited client event through sendMessage, so event handling runs wherever
     * m_handler is bound.
     */
    Gateway() {
        setCallback(new GatewayClient.Callback() {
            @Override
            public void call(int what, Object obj) {
                sendMessage(what, obj);
            }
        });
    }

    public Context getContext() {
        return Util.context;
    }

    public interface DoneCallback {
        void done(boolean bSuccess, String message);
    }

    /**
     * Connects to the ip and port from the last successful load; before any load they are null and
     * 0.
     */
    public boolean connect(DoneCallback doneCb) {
        m_connectDoneCallback = doneCb;
        return connect(m_ip, m_port, doneCb);
    }
    @Override
    public void disconnect(DoneCallback doneCb) {
        super.disconnect(doneCb);
    }

    /**
     * Posts a Message whose what field is the event code and whose obj field is its payload;
     * m_handler must be assigned first.
     */
    public boolean sendMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        return m_handler.sendMessage(msg);
    }


    /**
     * Skips the request while already connected, but returns true either way; a URL ending in
     * "?a=1" is sent as "?a=1&uuid=" followed by the device's uuid text.
     */
    public boolean load(String url, DoneCallback doneCb) {
        if (!isConnected()) {
            String urlUuid = url + "&uuid=" + Util.uuidToString();

            m_loadDoneCallback = doneCb;
            Util.requestHttp(getContext(), Request.Method.GET,
                urlUuid,
                requestSuccessListener(), requestErrorListener());
        }
        return true;
    }

    /**
     * Returns false and makes no request when no gateway URL is stored.
     */
    public boolean load(DoneCallback doneCb) {
        String url = Data.getInstance().getGatewayUrl();
        boolean bRet = false;
        if (null != url && !url.isEmpty()) {
            load(url, doneCb);
            bRet = true;
        }

        return bRet;
    }

    private Response.Listener<String> requestSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean bRet = false;
                String message = "";
                Util.log("Gateway", "RESPONSE:" + response);
                try {
                    JSONObject jsonDoc = new JSONObject(response);
                    // This return still runs the finally block, so the callback gets false and an
                    // empty message.
                    if (!jsonDoc.has("error_code")) {
                        return;
                    }

                    // 에러 코드를 판별한다.
                    switch (jsonDoc.getInt("error_code")) {
                        case 0:
                            if (jsonDoc.has("gateway_info")) {
                                JSONObject jsonGatewayInfo = jsonDoc.getJSONObject("gateway_info");

                                if (jsonGatewayInfo.has("ip")) m_ip = jsonGatewayInfo.getString("ip");
                                if (jsonGatewayInfo.has("port")) m_port = jsonGatewayInfo.getInt("port");

                                Util.log("Gateway", "ip:" + m_ip + " port:" + m_port);
                                // Success needs an ip and a nonzero port; for example, an
                                // error_code of 0 without "gateway_info" leaves bRet false.
                                if (m_ip != null && m_port != 0) {
                                    // 성공 처리.
                                    bRet = true;
                                } else {
                                    Util.log("Gateway", "error: ip or port is zero.");
                                }
                            }
                            break;
                        default:
                            // Any nonzero error_code counts as a failure and hands "error_desc" to
                            // the callback.
                            message = jsonDoc.getString("error_desc");
                            break;
                    }
                } catch (JSONException e) {
                    Util.log("Gateway", e.toString());
                    e.printStackTrace();
                } finally {
                    // The callback is cleared after its one report, so it is not called a second
                    // time.
                    if (m_loadDoneCallback != null) {
                        m_loadDoneCallback.done(bRet, message);
                        m_loadDoneCallback = null;
                    }
                }
            }
        };
    }

    private Response.ErrorListener requestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.log("Gateway", "ERROR:" + error.getMessage());
                // Network or HTTP failures report false with the error's message.
                if (m_loadDoneCallback != null) {
                    m_loadDoneCallback.done(false, error.getMessage());
                }
            }
        };
    }
    public static Gateway instance() {
        if (m_gateway == null) {
            m_gateway = new Gateway();
        }
        return m_gateway;
    }

}
