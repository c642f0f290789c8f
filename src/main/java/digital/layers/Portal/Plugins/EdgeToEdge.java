/*
 * Each instance binds to one view. It applies the current root insets at once if they are
 * available, then installs a listener so every later inset change recalculates the margins.
 * Because the listener returns CONSUMED, the insets are not passed on to the view's children.
 */
package digital.layers.Portal.Plugins;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Applies edge to edge to a view
 * Sets its margins from the system bar insets, using the keyboard inset at the bottom
 * while the keyboard is visible
 */
public class EdgeToEdge {

    private final View view;

    public EdgeToEdge(View view) {
        this.view = view;
        applyInsets();
    }

    private void applyInsets() {

        // getRootWindowInsets returns null while the view is not attached; the margins are then
        // first set when the listener fires.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets != null) {
            updateMargins(insets, view);
        }


        ViewCompat.setOnApplyWindowInsetsListener(view, (v, compat) -> {


            updateMargins(compat, v);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private static void updateMargins(WindowInsetsCompat compat, View view) {


        int typeMask = WindowInsetsCompat.Type.systemBars();

        Insets insets = compat.getInsets(typeMask);

        Insets keyboard = compat.getInsets(WindowInsetsCompat.Type.ime());
        boolean isKeyboardVisible = compat.isVisible(WindowInsetsCompat.Type.ime());

        // The cast requires the view's layout params to support margins, which depends on the
        // parent layout type.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // While the keyboard is shown, its bottom inset is used instead of the system bar's,
        // keeping the view's bottom edge above the keyboard.
        p.bottomMargin = isKeyboardVisible ? keyboard.bottom : insets.bottom;
        p.topMargin = insets.top;
        p.leftMargin = insets.left;
        p.rightMargin = insets.right;
        view.setLayoutParams(p);

    }

    public void setBackgroundColor(int color) {
        // Colors the parent, which shows through the margin area left around the view. This
        // requires the parent to be a ViewGroup.
        ViewGroup backgroundView = (ViewGroup) view.getParent();
        backgroundView.setBackgroundColor(color);
    }
}
