package android.webkit;

import android.view.View;

/**
 * Stand-in for the hidden framework WebViewClassic, which the SDK here lacks: only its
 * TitleBarDelegate, as TitleBarWebView and TitleBarWebViewKitKat implement it. Nothing creates it.
 */
public interface WebViewClassic {
    interface TitleBarDelegate {
        int getTitleHeight();

        void onSetEmbeddedTitleBar(View title);
    }
}
