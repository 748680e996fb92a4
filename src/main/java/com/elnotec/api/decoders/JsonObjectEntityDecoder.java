/*
 * Reads the entity as text, trims it, and parses it as a JSON object, returning a JSONObject or
 * null.
 */
package com.elnotec.api.decoders;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import org.json.JSONObject;

/*
    Content payload is a JSON object
 */
public class JsonObjectEntityDecoder extends EntityDecoder {
    private final static String TAG = "JsonObjectEntityDecoder";

    public Object decodeEntity(HttpEntity httpEntity) {
        JSONObject decodedObject = null;

        if (httpEntity != null) {
            try {
                String resultString = EntityUtils.toString(httpEntity).trim();

                // An empty or whitespace-only body returns null without logging. Malformed JSON is
                // logged and also returns null.
                if (!resultString.isEmpty())
                    decodedObject = new JSONObject(resultString);
            } catch (Exception e) {
                Log.e(TAG, "decodeEntity", e);
            }
        }

        return decodedObject;
    }
}
