package com.elnotec.api.decoders;

import ch.boye.httpclientandroidlib.HttpEntity;

/*
    Decodes HTTP content entities

    When building an API specification, provide the appropriate EntityDecoder
    for your API resource's results.
 */
public abstract class EntityDecoder {
    /**
     * The returned value becomes resultObject. null means nothing was decoded.
     */
    public abstract Object decodeEntity(HttpEntity httpEntity);
}
