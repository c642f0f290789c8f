/*
 * Jackson bean exposing only the user's permission names, as a string array under the permissions
 * key.
 */
package digital.layers.Portal.Generated;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson bean for the "user" object. permissions stays null when the JSON omits it.
 */
public class User {

    private String[] permissions;

    public User() {
    }

    @JsonProperty("permissions")
    public String[] getPermissions() {
        return this.permissions;
    }

    @JsonProperty("permissions")
    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

}
