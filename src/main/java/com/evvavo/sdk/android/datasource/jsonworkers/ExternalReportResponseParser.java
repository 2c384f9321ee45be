/*
 * Parses the reply to an external report into an ExternalReportResponse; only the common status,
 * error and session fields are read, and log lines carry EXTERNAL_REPORT.
 */
package com.evvavo.sdk.android.datasource.jsonworkers;

import com.evvavo.sdk.android.datasource.DataStorageException;
import com.evvavo.sdk.android.datasource.responce.ExternalReportResponse;

public class ExternalReportResponseParser extends RegisterEventResponseParser<ExternalReportResponse> {

    public ExternalReportResponseParser(String response) throws DataStorageException {
        super(response, new ExternalReportResponse());
    }

    @Override
    protected String getRequestTag() {
        return "EXTERNAL_REPORT";
    }

}
