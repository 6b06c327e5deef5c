/*
 * Helpers that pull type and payload strings out of socket message events and build an outgoing
 * stop message. The vararg methods expect data[0] to be the event name "message" and data[1] to be
 * a JSONObject. For any other event they return an empty string, while a missing key makes them
 * throw JSONException.
 */
package io.vivi.display.util;

import org.json.JSONException;
import org.json.JSONObject;

public class IPCUtil {

    public static String extractIPCMessageType(Object...data) throws JSONException {
        if( data[0].equals("message") && data.length>1 ){
            JSONObject dataPayload = (JSONObject) data[1];
            if( dataPayload.getString("type").equals("ipc") ){
                // Here 'payload' holds JSON as text, so it is parsed again before its own 'type'
                // is read.
                JSONObject payload = new JSONObject(dataPayload.getString("payload"));
                return payload.getString("type");
            }
        }
        return "";
    }

    public static String extractMessageType(Object...data)  throws JSONException {
        if( data[0].equals("message") && data.length>1 ){
            JSONObject dataPayload = (JSONObject) data[1];
            return dataPayload.getString("type");
        }
        return "";
    }

    public static String extractIPCPayload(Object...data) throws JSONException {
        if( data[0].equals("message") && data.length>1 ){
            JSONObject dataPayload = (JSONObject) data[1];
            if( dataPayload.getString("type").equals("ipc") ){
                // This reads 'payload' as a nested object and returns the string under its inner
                // 'payload' key.
                return dataPayload.getJSONObject("payload").getString("payload");
            }
        }
        return "";
    }

    public static String extractSocketMessageType(JSONObject message) {
        try {
            // Converting to text and parsing again accepts 'payload' given either as an object or
            // as JSON text; a missing key or bad JSON yields an empty string.
            JSONObject payload = new JSONObject(message.get("payload").toString());
            return payload.get("type").toString();
        }catch(JSONException e){
            return "";
        }
    }

    public static String getCanvasStoppedMessage(){
        try {
            return new JSONObject()
                    .put("type", "canvasStopped")
                    .toString();
        }catch(JSONException e){
            return "";
        }
    }
}
