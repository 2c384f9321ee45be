/*
 * Banner ad data object that keeps its fields in a BannerData holder and exposes them through
 * typed getters and setters; the id, server id and parent id from BaseDataObject always read 0,
 * and their setters discard input.
 */
package com.evvavo.sdk.android.datasource.dataobjects;

import com.evvavo.sdk.android.datasource.data.BannerData;

public class Banner extends BaseDataObject {

    private BannerData data = new BannerData();

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public void setId(long id) {
    }

    @Override
    public long getServerId() {
        return 0;
    }

    @Override
    public void setServerId(long id) {
    }

    @Override
    public long getParentId() {
        return 0;
    }

    @Override
    public void setParentId(long id) {
    }

    public String getHtml() {
        return getData().html;
    }

    public void setHtml(String html) {
        getData().html = html;
    }

    public String getAdType() {
        return getData().adType;
    }

    public void setAdType(String adType) {
        getData().adType = adType;
    }

    public int getRefreshInterval() {
        return getData().refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        getData().refreshInterval = refreshInterval;
    }

    public int getWidth() {
        return getData().width;
    }

    public void setWidth(int width) {
        getData().width = width;
    }

    public int getHeight() {
        return getData().height;
    }

    public void setHeight(int height) {
        getData().height = height;
    }

    /**
     * This overloads rather than overrides the base setData(BaseData), so a call made with a
     * BaseData-typed argument reaches the empty base method instead. Null is accepted.
     */
    public void setData(BannerData data) {
        this.data = data;
    }


    /**
     * The holder is recreated lazily, so every accessor above still works after setData(null).
     */
    @Override
    public BannerData getData() {
        if (data == null) {
            data = new BannerData();
        }
        return data;
    }

}
