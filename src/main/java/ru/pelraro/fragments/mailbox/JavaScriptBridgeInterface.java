/*
 * Renders a mail body in the fragment's WebView in two passes. The first template's load script
 * measures the page and calls refresh through the bridge named MailApp in that script. refresh
 * rebuilds the page from the second template, filling in viewport width, minimum scale and padding
 * from that measured width, and reloads the body. The second template's trailing script then calls
 * finishedRendering, which hides the loading indicator after a delay. Each callback first checks
 * that the fragment still has an activity, because it can arrive after the fragment is detached.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.D, tag = "JavaScriptBridgeInterface")
public class JavaScriptBridgeInterface {
    /** Lets only the templates' own two scripts run (by their hashes), never scripts in the mail body. */
    static final String SCRIPT_POLICY = "<meta http-equiv='Content-Security-Policy' content=\"script-src"
            + " 'sha256-AnRR52Rig7+SRh7mQ4O1kKwM8ZqDi6866tgCx8XYsCU=' 'sha256-eg1zXPYrG8JP7O9d4D/v3y3FvcbytI4z6bX7Cjey5tg='\" />";
    /**
     * The load handler blanks the viewport element's id, so a later load event in the same
     * document finds no viewport and does not call refresh again; a scrollWidth of 0 is sent as
     * 'device-width'.
     */
    static final String HTML_TEMPLATE_WITH_JS = "<!DOCTYPE html>" +
            "<html id='root'>" +
            "<head>" +
            "<style type=\"text/css\">body {font-family:helvetica; font-size: 11.5pt; }</style>" +
            "<meta charset='utf-8' />" + SCRIPT_POLICY +
            "<meta id='viewport' name='viewport' content='width=320, initial-scale=1.0, maximum-scale=5.0' />" +
            "<script type=\"application/javascript\" >" +
            "window.addEventListener('load', function(){" +
            "$v = document.getElementById('viewport');" +
            "if( $v ){" +
            "$r = document.getElementById('root');" +
            "$v.id = '';" +
            "MailApp.refresh($r.scrollWidth == 0 ? 'device-width' : $r.scrollWidth);" +
            "}" +
            "});" +
            "</script>" +
            "</head>" +
            "<body style='margin: 0px 0px 0px 0px; -khtml-nbsp-mode:space; -khtml-line-break:after-white-space; -webkit-text-size-adjust: none; word-wrap: break-word;' >" +
            "PLACE FOR MESSAGE BODY" +
            "</body>" +
            "</html>";

    /**
     * refresh fills VIEWPORT_WIDTH, MIN_SCALE, CONTENT_PADDING and the body marker by plain string
     * replacement; the script sits after the body so it runs once the body has been parsed.
     */
    private static final String HTML_TEMPLATE_WITHOUT_JS = "<!DOCTYPE html>" +
            "<html id='root'>" +
            "<head>" +
            "<style type=\"text/css\">body {font-family:helvetica; font-size: 11.5pt; }</style>" +
            "<meta charset='utf-8' />" + SCRIPT_POLICY +
            "<meta id='viewport' name='viewport' content='width=VIEWPORT_WIDTH, user-scalable=yes, minimum-scale=MIN_SCALE, maximum-scale=10' />" +
            "</head>" +
            "<body style='padding: CONTENT_PADDINGpx; margin: 0px 0px 0px 0px; word-wrap:break-word; -khtml-nbsp-mode:space; -khtml-line-break:after-white-space;' >" +
            "PLACE FOR MESSAGE BODY" +
            "<script type=\"application/javascript\" >" +
            "MailApp.finishedRendering();" +
            "</script>" +
            "</body>" +
            "</html>";


    private static final Log LOG = Log.forClass(JavaScriptBridgeInterface.class);

    private final MailViewFragment mailViewFragment;

    public JavaScriptBridgeInterface(MailViewFragment fragment) {
        this.mailViewFragment = fragment;
    }

    @android.webkit.JavascriptInterface
    @SuppressWarnings("unused")
    public void showToast(String toast) {
        Toast.makeText(mailViewFragment.getActivity(), toast, Toast.LENGTH_LONG).show();
    }

    @android.webkit.JavascriptInterface
    @SuppressWarnings("unused")
    public void refresh(final String width) {
        FragmentActivity activity = mailViewFragment.getActivity();
        if (activity == null) {
            return;
        }

        // Bridge methods are not called on the UI thread, but the WebView must be used there; the
        // activity is checked again inside because it can go away before the runnable runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mailViewFragment.getActivity() == null) {
                    return;
                }

                String HTML_TEMPLATE;
                if (width.equals("device-width")) {
                    HTML_TEMPLATE = HTML_TEMPLATE_WITHOUT_JS.replace("CONTENT_PADDING", String.valueOf(0)).replace("VIEWPORT_WIDTH", "device-width").replace("MIN_SCALE", "1");
                } else {
                    final int padding = mailViewFragment.getLetterPadding();
                    // Example: WebView 360 px wide and width "720" give scale 0.5; a padding of 10
                    // becomes 20, and the viewport width 760, so the padding looks 10 px wide
                    // after the page is zoomed out.
                    float scale = (float) getWebViewWidth() / Integer.valueOf(width);
                    // Scale is 0 only when the WebView has width 0; forcing it to 1 keeps padding
                    // / scale finite.
                    if (scale == 0) {
                        scale = 1;
                    }
                    int paddingWithScale = (int) (padding / scale);
                    long scaledWidth = Long.valueOf(width) + paddingWithScale * 2;

                    HTML_TEMPLATE = HTML_TEMPLATE_WITHOUT_JS.replace("CONTENT_PADDING", String.valueOf(paddingWithScale)).replace("VIEWPORT_WIDTH", String.valueOf(scaledWidth)).replace("MIN_SCALE", String.valueOf(scale));
                }

                String data = mailViewFragment.getMessageContent().getBodyHTML();
                mailViewFragment.getWebView().getSettings().setLoadsImagesAutomatically(true);
                mailViewFragment.getWebView().clearView();
                // The body HTML is inserted into the template unchanged; the base URL built from
                // the resource host is what relative links and images in it resolve against.
                mailViewFragment.getWebView().loadDataWithBaseURL("http://" + mailViewFragment.getString(R.string.webview_base_host), HTML_TEMPLATE.replace("PLACE FOR MESSAGE BODY", data), "text/html", "utf-8", null);
            }

            private int getWebViewWidth() {
                return mailViewFragment.getWebView().getWidth();
            }
        });
    }

    @android.webkit.JavascriptInterface
    @SuppressWarnings("unused")
    public void finishedRendering() {
        if (mailViewFragment.getActivity() == null) {
            return;
        }

        // Posted to the main looper because this call also arrives off the UI thread; hiding waits
        // 500 ms and checks the activity again when it fires.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mailViewFragment.getActivity() != null) {
                    mailViewFragment.hideLoading();
                }
            }
        }, 500);
    }

}
