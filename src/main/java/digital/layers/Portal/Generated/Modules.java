/*
 * Jackson bean for the modules object read in LayersCore.updateContext, holding only the array
 * under the JSON key "apps".
 */
package digital.layers.Portal.Generated;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Modules {

    private App[] apps;

    public Modules() {
    }

    @JsonProperty("apps")
    public App[] getApps() {
        return this.apps;
    }

    @JsonProperty("apps")
    public void setApps(App[] apps) {
        this.apps = apps;
    }

}
