/*
 * Parses the reply to a click report, reading only the common status, error and session fields,
 * and tags its log lines CLICK.
 */
package com.evvavo.sdk.android.datasource.jsonworkers;

import com.evvavo.sdk.android.datasource.DataStorageException;
import com.evvavo.sdk.android.datasource.responce.ClickResponse;

public class ClickResponseParser extends RegisterEventResponseParser<ClickResponse> {

    public ClickResponseParser(String response) throws DataStorageException {
        super(response, new ClickResponse());
    }

    @Override
    protected String getRequestTag() {
        return "CLICK";
    }

}
