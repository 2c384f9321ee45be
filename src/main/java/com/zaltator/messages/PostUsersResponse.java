/*
 * Holds the user object that Gson reads from the reply's user key.
 */
package com.zaltator.messages;

import com.google.gson.annotations.SerializedName;
import com.zaltator.entities.User;

public class PostUsersResponse extends ZaltatorApiResponse {
    @SerializedName("user")
    public User user;
}
