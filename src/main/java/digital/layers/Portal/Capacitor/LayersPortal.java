/*
 * Capacitor plugin that opens a PortalActivity for a web call and answers that call when the
 * activity returns. open copies the call's options, plus the timezone and languages from
 * LayersCore's context, into intent extras. It then saves the call and starts the activity with
 * REQUEST_OPEN_PORTAL. handleOnActivityResult resolves the saved call with any payload and
 * goToPath extras, then frees it. Only one portal call is held at a time, and notifyPortalClosed
 * separately sends a "close" event with the app id to web listeners.
 */
package digital.layers.Portal.Capacitor;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import digital.layers.Portal.LayersContext;
import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.PortalUtil;

import java.util.ArrayList;

/**
 * Registering the request code makes Capacitor route that activity's result back to this plugin's
 * handleOnActivityResult.
 */
@NativePlugin(
        requestCodes = {
                LayersPortal.REQUEST_OPEN_PORTAL,
        }
)
public class LayersPortal extends Plugin {

    // Tags the portal activity's result; handleOnActivityResult only answers results carrying this
    // code.
    public static final int REQUEST_OPEN_PORTAL = 32323;

    private static LayersPortal instance;


    public LayersPortal() {
    }

    @Override
    public void load() {
        super.load();
        // Assigned on load rather than in the constructor, so getInstance returns null until
        // Capacitor has loaded the plugin.
        instance = this;
    }

    public static LayersPortal getInstance() {
        return instance;
    }


    // Builds an object that describes two calls side by side. Each is described by its title,
    // communityId and location options.
    private JSObject definePortalError(PluginCall previousCall, PluginCall currentCall) {
        JSObject err = new JSObject();
        err.put("previousCall", defineCallErrorObject(previousCall));
        err.put("currentCall", defineCallErrorObject(currentCall));
        return err;
    }

    private JSObject defineCallErrorObject(PluginCall call) {
        JSObject callError = new JSObject();
        callError.put("portalTitle", call.getString("title"));
        callError.put("portalCommunity", call.getString("communityId"));
        callError.put("portalLocation", call.getString("location"));

        return callError;
    }

    @PluginMethod
    public void open(final PluginCall originCall) {


        // While a portal call is saved, a new open returns without answering the new call. The
        // saved call stays the one that receives the activity result.
        if (getSavedCall() != null) {
            return;
        }

        Intent intent = new Intent(getContext(), PortalActivity.class);


        //Define mandatory intent extras
        intent.putExtra("id", originCall.getString("id"));
        intent.putExtra("alias", originCall.getString("alias"));
        intent.putExtra("title", originCall.getString("title"));
        intent.putExtra("appId", originCall.getString("appId"));
        intent.putExtra("appName", originCall.getString("appName"));
        intent.putExtra("communityId", originCall.getString("communityId"));
        intent.putExtra("description", originCall.getString("description"));
        intent.putExtra("session", originCall.getString("session"));
        intent.putExtra("userId", originCall.getString("userId"));
        intent.putExtra("accountId", originCall.getString("accountId"));
        intent.putExtra("accountToken", originCall.getString("accountToken"));

        //Define context properties
        LayersContext layersContext = LayersCore.getInstance().getLayersContext();

        intent.putStringArrayListExtra(
                "preferredLanguages",
                layersContext.getPreferredLanguages()
        );

        intent.putExtra(
                "preferredTimezone",
                layersContext.getPreferredTimezone()
        );


        // Define optional intent extras
        if (originCall.hasOption("features")) {
            try {
                intent.putStringArrayListExtra("features", PortalUtil.toStringArrayList(originCall.getArray("features")));
            } catch (Exception e) {
                originCall.reject("features is invalid: " + e);
                return;
            }
        } else {
            intent.putExtra("features", new ArrayList<String>());
        }

        // Unlike features, origins gets no default, so this extra may be absent from the intent.
        if (originCall.hasOption("origins")) {
            try {
                intent.putStringArrayListExtra("origins", PortalUtil.toStringArrayList(originCall.getArray("origins")));
            } catch (Exception e) {
                originCall.reject("origins is invalid: " + e);
                return;
            }
        }
        intent.putExtra("location", originCall.getString("location"));
        if (originCall.hasOption("baseLocation")) {
            intent.putExtra("baseLocation", originCall.getString("baseLocation"));
        }
        intent.putExtra("icon", originCall.getString("icon"));

        // The call is saved before the activity starts so handleOnActivityResult can find it. If
        // an Error is thrown, the saved call is freed so later opens are not blocked.
        try {
            saveCall(originCall);

            startActivityForResult(originCall, intent, REQUEST_OPEN_PORTAL);
        } catch (Error e) {
            originCall.reject("Failed to open portal: " + e);
            freeSavedCall();
        }

    }


    /**
     * Notifies app that portal has been closed
     */
    public void notifyPortalClosed(String appId) {
        // Only the app id is sent, under the key appId, to listeners of the "close" event.
        JSObject eventData = new JSObject();
        eventData.put("appId", appId);

        notifyListeners("close", eventData);
    }



    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {

        super.handleOnActivityResult(requestCode, resultCode, data);
        // With no saved call there is nothing to answer, so the result is dropped.
        PluginCall originCall = getSavedCall();

        if (originCall == null) {
            return;
        }

        if (requestCode == REQUEST_OPEN_PORTAL) {
            JSObject result = new JSObject();

            // A null intent or missing extras still resolve the call, with an empty object or a
            // partial one. For example, an intent with only RESULT_PAYLOAD set resolves with just
            // a payload key.
            if (data != null) {
                if (data.hasExtra(PortalActivity.RESULT_PAYLOAD)) {
                    String payload = data.getStringExtra(PortalActivity.RESULT_PAYLOAD);

                    result.put("payload", payload);
                }

                if (data.hasExtra(PortalActivity.RESULT_GO_TO_PATH)) {
                    String goToPath = data.getStringExtra(PortalActivity.RESULT_GO_TO_PATH);
                    result.put("goToPath", goToPath);
                }
            }

            originCall.success(result);
            // Freeing after resolving clears the guard in open, allowing the next portal to open.
            freeSavedCall();

        }
    }

}
