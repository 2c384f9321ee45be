/*
 * Parses the reply to a video report into a VideoReportResponse, reading only the common status,
 * error and session fields, and tags its log lines VIDEO_REPORT.
 */
package com.evvavo.sdk.android.datasource.jsonworkers;

import com.evvavo.sdk.android.datasource.DataStorageException;
import com.evvavo.sdk.android.datasource.responce.VideoReportResponse;

public class VideoReportResponseParser extends RegisterEventResponseParser<VideoReportResponse> {

    public VideoReportResponseParser(String response) throws DataStorageException {
        super(response, new VideoReportResponse());
    }

    @Override
    protected String getRequestTag() {
        return "VIDEO_REPORT";
    }

}
