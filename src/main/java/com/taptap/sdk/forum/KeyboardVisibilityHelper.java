/*
 * Detects the soft keyboard by watching the global layout passes of a view and reports each change
 * of state once to a listener. attachToView registers the layout listener, and setListener may be
 * called before or after it because the listener field is read on every pass. Both return this, so
 * they can be chained as the fragment does.
 */
package com.taptap.sdk.forum;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityHelper {
    boolean keyboardVisible = false;

    private KeyboardVisibilityListener listener;

    /**
     * The fragment's view must already exist, so call this from onViewCreated or later.
     */
    public KeyboardVisibilityHelper attachToFragment(Fragment fragment) {
        return attachToView(fragment.getView());
    }

    public KeyboardVisibilityHelper attachToView(final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                view.getWindowVisibleDisplayFrame(visibleFrame);
                // The keyboard shrinks the visible frame, so the gap between the root height and
                // the visible frame height is taken as its size, and more than 100 dp counts as
                // open. At density 3 the threshold is 300 px, so a 900 px gap reads as open and a
                // 60 px gap as closed.
                int heightDiff = view.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);

                if (heightDiff > 100 * view.getResources().getDisplayMetrics().density) {
                    // keyboardVisible makes the listener fire only on transitions, not on every
                    // layout pass.
                    if (!keyboardVisible) {
                        keyboardVisible = true;
                        if (listener != null) {
                            listener.onVisibilityChanged(true);
                        }
                    }
                } else {
                    if (keyboardVisible) {
                        keyboardVisible = false;
                        if (listener != null) {
                            listener.onVisibilityChanged(false);
                        }
                    }
                }
            }
        });
        return this;
    }

    public KeyboardVisibilityHelper setListener(KeyboardVisibilityListener listener) {
        this.listener = listener;
        return this;
    }

    public interface KeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
}
