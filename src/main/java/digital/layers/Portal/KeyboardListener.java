/*
 * Tracks whether the on-screen keyboard is visible by reading the decor view's root window insets
 * after every global layout pass, and tells registered listeners only when that visibility flips.
 * The constructor installs the layout hook, so a listener added later hears only changes that
 * happen after it registers.
 */
package digital.layers.Portal;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

public class KeyboardListener {
    interface Listener {
        void accept(boolean value);
    }

    private final List<Listener> listeners;
    private boolean isOpened = false;

    public KeyboardListener(View decorView) {
        listeners = new ArrayList<>();
        final ViewTreeObserver observer = decorView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(() -> {
            final WindowInsetsCompat windowInsetsCompat = ViewCompat.getRootWindowInsets(decorView);
            if (windowInsetsCompat != null) {
                setOpened(windowInsetsCompat.isVisible(WindowInsetsCompat.Type.ime()));
            }
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    private void setOpened(boolean value) {
        // The state starts closed, so a first layout with the keyboard hidden notifies no one.
        if (value != isOpened) {
            for (Listener listener : listeners)
                listener.accept(value);
        }
        isOpened = value;
    }
}
