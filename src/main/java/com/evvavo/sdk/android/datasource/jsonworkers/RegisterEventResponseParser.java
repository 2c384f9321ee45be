/*
 * Base for parsers of event-registration replies that carry nothing beyond status, error and
 * session data.
 */
package com.evvavo.sdk.android.datasource.jsonworkers;

import com.evvavo.sdk.android.datasource.DataStorageException;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;

public abstract class RegisterEventResponseParser<T extends BaseResponse> extends AbstractResponseParser<T> {

    protected RegisterEventResponseParser(String response, T baseResponse) throws DataStorageException {
        super(response, baseResponse);
    }

    /**
     * Empty: parse has already filled the common fields, so a success reply needs nothing more.
     */
    protected void parseResponse() throws DataStorageException {
    }

}
