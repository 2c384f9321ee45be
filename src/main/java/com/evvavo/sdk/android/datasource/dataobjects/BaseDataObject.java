package com.evvavo.sdk.android.datasource.dataobjects;

import com.evvavo.sdk.android.datasource.data.BaseData;

/**
 * Business object with a local id, a server-side id and a parent id, backed by a data holder.
 */
public abstract class BaseDataObject {

    /**
     * Getting id or primary key of Business Object
     * @return id or primary key
     */
    public abstract long getId();

    /**
     * Setting Id
     * @param id primary key of record
     */
    public abstract void setId(long id);

    /**
     * Getting id of this object on server side
     * @return server side id
     */
    public abstract long getServerId();

    /**
     * Setting server id
     * @param server_id server id
     */
    public abstract void setServerId(long server_id);

    /**
     * Getting parent id
     * @return parent primary key
     */
    public abstract long getParentId();

    /**
     * Setting id of object parent
     * @param parent_id parent id or primary key
     */
    public abstract void setParentId(long parent_id);

    /**
     * Getting data object representor of this object
     * @return Data object
     */
    public abstract BaseData getData();

    /**
     * Does nothing by default. A subclass is reached through this type only if it overrides with
     * the same BaseData parameter.
     */
    public void setData(BaseData data) {
    }

}
