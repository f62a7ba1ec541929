/*
 * Copies a Facebook AccessToken into a Gson-serializable form for the login response. The expiry
 * and last-refresh Date values become DateUnit built from their epoch milliseconds. Only token is
 * public, but Gson serializes the private fields through reflection, so all seven reach the JSON.
 */
package com.allatra.libsocial.facebook;

import com.facebook.AccessToken;
import com.google.gson.annotations.SerializedName;
import com.allatra.commons.primitives.dateunit.DateUnit;

import java.util.Set;

public class FBTokenPojo {

    @SerializedName("permissions")
    private Set<String> permissions;
    @SerializedName("expires")
    private DateUnit expires;
    @SerializedName("declinedPermissions")
    private Set<String> declinedPermissions;
    @SerializedName("token")
    public String token;
    @SerializedName("lastRefresh")
    private DateUnit lastRefresh;
    @SerializedName("applicationId")
    private String applicationId;
    @SerializedName("userId")
    private String userId;


    //region --- Constructors ---
    public FBTokenPojo() {
    }

    /**
     * The token must be non-null with non-null expiry and last-refresh dates, since getTime is
     * called on them directly.
     */
    public FBTokenPojo(AccessToken token) {
        this.expires = new DateUnit(token.getExpires().getTime());
        this.permissions = token.getPermissions();
        this.declinedPermissions = token.getDeclinedPermissions();
        this.token = token.getToken();
        this.lastRefresh = new DateUnit(token.getLastRefresh().getTime());
        this.applicationId = token.getApplicationId();
        this.userId = token.getUserId();
    }
    //endregion
}
