/*
 * Builds the description of a bottom-sheet dialog that is also the promise answering it. Each
 * chained setter writes one key into a single JSObject, which getInput() hands out, and type tells
 * the shower what the dialog is about.
 */
package digital.layers.Portal.Async;

import com.getcapacitor.JSObject;

/**
 * A dialog shown in the portal's bottom sheet. The input holds what the activity shows:
 * message, title, subtitle, icon (a drawable resource id), btnNegative, btnPositive,
 * showInputText and defaultInputText. A null value leaves its key out, so that part is hidden.
 * The positive button resolves the dialog (with the typed text when it shows an input, else
 * true); the negative button, back or a newer dialog reject it.
 */
public class DialogAction extends Promise<Object> {

    public enum Type {
        Default,
        BarcodeScanning,
        Network,
        PermissionRequest
    }

    /**
     * Default unless setType is called; PermissionAction.buildDialog sets PermissionRequest.
     */
    public Type type = Type.Default;
    /**
     * Final and returned as is by getInput, so keys put on the returned object after building also
     * change what is shown.
     */
    private final JSObject input = new JSObject();

    public JSObject getInput() {
        return input;
    }

    public DialogAction setType(Type type) {
        this.type = type;
        return this;
    }

    public DialogAction setMessage(String message) {
        input.put("message", message);
        return this;
    }

    public DialogAction setTitle(String title) {
        input.put("title", title);
        return this;
    }

    public DialogAction setSubtitle(String subtitle) {
        input.put("subtitle", subtitle);
        return this;
    }

    public DialogAction setIcon(int iconResourceId) {
        input.put("icon", iconResourceId);
        return this;
    }

    public DialogAction setNegativeAction(String label) {
        input.put("btnNegative", label);
        return this;
    }

    public DialogAction setPositiveAction(String label) {
        input.put("btnPositive", label);
        return this;
    }

    /**
     * Both keys are set together; passing null still turns the input on and only leaves the
     * default text out.
     */
    public DialogAction withInputText(String defaultInputText) {
        input.put("showInputText", true);
        input.put("defaultInputText", defaultInputText);
        return this;
    }
}
