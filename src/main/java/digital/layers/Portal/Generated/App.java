/*
 * Jackson bean holding only the id of an app entry; the annotations map the JSON key id to getID
 * and setID.
 */
package digital.layers.Portal.Generated;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson bean for an entry of "modules.apps".
 */
public class App {

    private String id;

    public App() {
    }

    @JsonProperty("id")
    public String getID() {
        return this.id;
    }

    @JsonProperty("id")
    public void setID(String id) {
        this.id = id;
    }

}
