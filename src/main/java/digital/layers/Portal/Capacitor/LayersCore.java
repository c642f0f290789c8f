/*
 * Capacitor plugin that holds the app-wide Layers context for other native code. updateContext
 * parses the user, community and modules objects sent from the web side with Jackson. It stores
 * them, with the preferred timezone and languages, in a LayersContext that other classes read
 * through the static instance. requestStoreReview runs the ReviewManager built in
 * handleOnNewIntent. Parse failures are swallowed, so the call is then neither resolved nor
 * rejected.
 */
package digital.layers.Portal.Capacitor;

import android.content.Intent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import digital.layers.Portal.Generated.Community;
import digital.layers.Portal.Generated.Modules;
import digital.layers.Portal.Generated.User;
import digital.layers.Portal.LayersContext;
import digital.layers.Portal.PortalUtil;
import digital.layers.Portal.ReviewManager;

import org.json.JSONException;

@NativePlugin()
public class LayersCore extends Plugin {

    /**
     * Set in the constructor, so it refers to the most recently constructed plugin. LayersPortal
     * reads the context through it.
     */
    static LayersCore instance;

    /**
     * The current Layers context, set through updateContext
     */
    private LayersContext layersContext;

    private ReviewManager reviewManager;


    public LayersCore() {
        instance = this;

    }

    public static LayersCore getInstance() {
        return instance;
    }


    @Override
    protected void handleOnNewIntent(Intent data) {
        reviewManager = new ReviewManager(getActivity());
    }


    @PluginMethod
    public void updateContext(PluginCall call) {
        try {
            applyContext(call);
        } catch (JSONException | JsonProcessingException e) {
            // Caught here because Capacitor rethrows what a plugin method throws on its plugin
            // thread, which would end the app.
        }
    }

    /**
     * The three objects are parsed one after another. If any parse throws, the method leaves
     * before layersContext is replaced or the call is resolved, so the previous context stays in
     * place.
     */
    private void applyContext(PluginCall call) throws JSONException, JsonProcessingException {

        ObjectMapper objectMapper = new ObjectMapper();
        // Lets the web side send fields that the generated classes don't declare without failing
        // the parse.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        User user = objectMapper.readValue(
                call.getObject("user").toString(),
                User.class
        );

        Community community = objectMapper.readValue(
                call.getObject("community").toString(),
                Community.class
        );

        Modules modules = objectMapper.readValue(
                call.getObject("modules").toString(),
                Modules.class
        );

        // The whole context is swapped in one assignment, so readers never see a mix of old and
        // new values.
        layersContext = new LayersContext(
                user,
                community,
                modules,
                call.getString("preferredTimezone"),
                PortalUtil.toStringArrayList(call.getArray("preferredLanguages"))
        );

        call.success();
    }


    @PluginMethod
    public void requestStoreReview(PluginCall call) {

        // Uses the ReviewManager created in handleOnNewIntent. The call is resolved as soon as
        // init returns.
        reviewManager.init();

        call.success();
    }

    public LayersContext getLayersContext() {
        return layersContext;
    }

}
