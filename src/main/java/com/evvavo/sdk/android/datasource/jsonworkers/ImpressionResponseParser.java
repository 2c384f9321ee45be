/*
 * Parses an impression report reply into an ImpressionResponse with only the common fields; unlike
 * its siblings, its IMPRESSION tag getter is public.
 */
package com.evvavo.sdk.android.datasource.jsonworkers;

import com.evvavo.sdk.android.datasource.DataStorageException;
import com.evvavo.sdk.android.datasource.responce.ImpressionResponse;

public class ImpressionResponseParser extends RegisterEventResponseParser<ImpressionResponse> {

    public ImpressionResponseParser(String response) throws DataStorageException {
        super(response, new ImpressionResponse());
    }

    @Override
    public String getRequestTag() {
        return "IMPRESSION";
    }
}
