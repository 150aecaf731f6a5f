package storage;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

/**
 * Keeps a WebView's lower edge above the soft keyboard: on each layout of the window it reports how far the
 * keyboard overlaps the WebView (dy), and a reset once the keyboard has closed.
 */
public class WebViewScroller {

    public interface ScrollCallback {
        void onScroll(int dy);

        void onScrollReset();
    }

    private final WebView webView;
    private int lastDy = 0;

    public WebViewScroller(WebView webView) {
        this.webView = webView;
    }

    public void attach(final ScrollCallback callback) {
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View root = webView.getRootView();
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int keyboard = root.getHeight() - visible.bottom;
                int dy = 0;
                if (keyboard > root.getHeight() * 0.15) {
                    int[] location = new int[2];
                    webView.getLocationOnScreen(location);
                    // the WebView's own lift (translationY) is already in its screen position
                    int bottom = location[1] + webView.getHeight() - (int) webView.getTranslationY();
                    dy = Math.max(0, bottom - visible.bottom);
                }
                if (dy == lastDy) return;
                lastDy = dy;
                if (dy > 0) callback.onScroll(dy);
                else callback.onScrollReset();
            }
        });
    }
}
