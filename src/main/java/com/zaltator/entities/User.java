/*
 * Holds the user's count of pending notifications, read from JSON pending_notifications.
 */
package com.zaltator.entities;

import com.google.gson.annotations.SerializedName;

public class User {

    @SerializedName("pending_notifications")
    public int pendingNotifications;
}
