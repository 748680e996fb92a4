/*
 * Returns the entity body as a String, using the entity's declared charset or UTF-8 when none is
 * declared.
 */
package com.elnotec.api.decoders;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.util.EntityUtils;

/*
    Content payload is raw string data
 */
public class StringEntityDecoder extends EntityDecoder {
    private final static String TAG = "EntityDecoder";

    public Object decodeEntity(HttpEntity httpEntity) {
        String decodedObject = null;

        // Any failure, including a null entity, is logged and returns null.
        try {
            decodedObject = EntityUtils.toString(httpEntity, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "decodeEntity", e);
        }

        return decodedObject;
    }
}
