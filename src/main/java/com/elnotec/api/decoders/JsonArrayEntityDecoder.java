/*
 * Reads the whole entity as text and parses it as a JSON array, returning a JSONArray or null.
 */
package com.elnotec.api.decoders;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import org.json.JSONArray;

/*
    Content payload is a JSON array
 */
public class JsonArrayEntityDecoder extends EntityDecoder {
    private final static String TAG = "JsonArrayEntityDecoder";

    public Object decodeEntity(HttpEntity httpEntity) {
        JSONArray decodedObject = null;

        // A null entity, a read failure, or text that is not a JSON array, including an empty
        // body, all yield null. Parse errors are only logged.
        if (httpEntity != null) {
            try {
                String resultString = EntityUtils.toString(httpEntity);
                decodedObject = new JSONArray(resultString);
            } catch (Exception e) {
                Log.e(TAG, "decodeEntity", e);
            }
        }

        return decodedObject;
    }
}
