/*
 * Shows the help pages bundled under the app's HTML assets in a WebView, chosen by the locale from
 * AppPrefs. onCreate picks the start page from intent extras, while currentUrl keeps the locale's
 * index page for the home button. HelpPageClient decides which links leave the WebView: http and
 * mailto links go to other apps. Links with a '#' fragment load the page without it and keep the
 * fragment, which onPageFinished scrolls to by script. The wpea notice page also sets
 * pendingNotice, which plays one success sound on the next onPostResume.
 */
package su.norlarel.wizardprog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.wizardprog.mobile.R;

import android.support.v4.content.ContextCompat;
import unnamed.ToastHelper;
import unnamed.ScreenSize;
import unnamed.AppPrefs;
import unnamed.HexFormat;
import unnamed.FontSpan;
import unnamed.SoundEffects;

/**
 * Displays help pages.
 */
@SuppressLint("SetJavaScriptEnabled")
public final class WPAHelp extends Activity {

    @SuppressWarnings("unused")
    private static final String TAG = "WPAHelp";

    private WebView webView;

    private String currentUrl;

    /**
     * Set by resolveUrl for the wpea page and cleared once the sound plays. Since resolveUrl runs
     * only in onCreate, the sound plays at most once per activity instance.
     */
    private boolean pendingNotice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final String locale = AppPrefs.getLocale();

        ScreenSize.applyTheme(this, R.style.Fullscreen320ThemeDark);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.al06_help_browser);

        configureWindow();

        setTitle(buildTitle(buildHelpTitle(locale)));

        webView = (WebView)findViewById(R.id.v06_web_help_content);

        // resolveUrl must run here because it also fills currentUrl, which doHome reloads.
        webView.loadUrl(resolveUrl(locale, getIntent()));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        applyFontSize();

        webView.setWebViewClient(new HelpPageClient());
    } /* onCreate() */


    /**
     * onPostResume runs after every resume, but the flag limits the sound to the first one.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (pendingNotice) {
            SoundEffects.play(SoundEffects.SUCCESS);
            pendingNotice = false;
        }
    }

    /**
     * Picks the first matching size class: 14 for sw320dp, 16 for sw480dp, 18 for sw600dp,
     * otherwise 20.
     */
    private void applyFontSize() {
        int size;

        if (ScreenSize.SW320DP.isMatchingTestSize()) {
            size = 14;
        }

        else if (ScreenSize.SW480DP.isMatchingTestSize()) {
            size = 16;
        }

        else if (ScreenSize.SW600DP.isMatchingTestSize()) {
            size = 18;
        }

        else {
            size = 20;
        }

        webView.getSettings().setDefaultFontSize(size);
    }

    /**
     * Applies only on screens where isNotSw320dp holds. It centers the title and sets the height
     * to a resource percentage of the screen height (90 with 1000 px gives 900). The width wraps
     * content and outside touches do not close the window.
     */
    private void configureWindow() {
        if (ScreenSize.isNotSw320dp()) {
            int height = ScreenSize.getHeight(this);

            ((TextView) getWindow().getDecorView().findViewById(
                    android.R.id.title)).setGravity(Gravity.CENTER);

            float parts = getResources().getInteger(R.integer.help_window_height_percent) / 100f;

            getWindow().setLayout(
                    LayoutParams.WRAP_CONTENT,
                    (int) (parts * height));

            setFinishOnTouchOutside(false);
        }
    }

    private CharSequence buildTitle(final String title) {
        return new FontSpan( this,
                "wpb.ttf",
                getResources().getInteger(R.integer.dialog_themed_window_title_size))
            .setColor(ContextCompat.getColor(this, R.color.green_bright))
            .toSpannable(title);
    }

    /**
     * Stores the home URL and returns the URL to load.
     */
    private String resolveUrl(final String locale, final Intent src) {
        String url = currentUrl =
                "file:///android_asset/html/index" + locale + ".html";

        // The other pages live in a folder named by the detailed locale. When several extras are
        // present, eula wins over retry and retry over wpea.
        final String detailedLocale = AppPrefs.getDetailedLocale();

        if (src.hasExtra("eula")) {
            url = "file:///android_asset/html/"
                    + detailedLocale + "/eula.html";
        }

        else if (src.hasExtra("retry")) {
            url = "file:///android_asset/html/"
                    + detailedLocale + "/lvl.html";
        }

        else if (src.hasExtra("wpea")) {
            pendingNotice = true;

            url = "file:///android_asset/html/"
                    + detailedLocale + "/enotice.html";
        }

        return url;
    }

    /** Returns the title of the help window. */
    private String buildHelpTitle(String locale) {
        // RU puts the help word first, "<help> <app title>"; every other locale gives "<app title>
        // <help>".
        final StringBuilder title = new StringBuilder(HexFormat.APP_TITLE);

        // RU
        if (locale.equals("RU")) {
            title.insert(0, " ");
            title.insert(0, getString(R.string.menu_title_help));
        }

        // EN
        else {
            title.append(" ");
            title.append(getString(R.string.menu_title_help));
        }

        return title.toString();
    }

    /**
     * Back steps through the WebView history first and leaves the activity only when none is left.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    // buttons
    public void doCancel (View v) {
        finish();
    }

    /**
     * Reloads the locale's index page stored by resolveUrl, not the page the activity opened with.
     */
    public void doHome(View v) {
        webView.loadUrl(currentUrl);
    }


    /**
     * anchor carries a fragment from an intercepted link to onPageFinished; each intercepted
     * navigation resets it first.
     */
    class HelpPageClient extends WebViewClient {

        String anchor = null;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // From Android N the WebResourceRequest overload handles links, so this one leaves
            // them to the WebView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            anchor = null;
            boolean override = url != null
                                    ? handleUrl(view, url)
                                    : false;
            // Returning true stops the WebView from loading the URL itself.
            return override || super.shouldOverrideUrlLoading(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            anchor = null;
            boolean override = url != null
                    ? handleUrl(view, url)
                            : false;

            return override || super.shouldOverrideUrlLoading(view, request);
        }

        private boolean handleUrl(WebView view, String url) {
            boolean result = false;
            String[] params;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            if (url.startsWith("http://")) {
                view.getContext().startActivity(intent);
                result = true;
            }

            else if (url.contains("#")) {
                // For help.html#usage the base help.html is loaded and usage is kept as the
                // anchor; only the text between the first and second '#' is used.
                params = url.split("#");
                anchor = params[1];
                view.loadUrl(params[0]);
                result = true;
            }

            else if (url.startsWith("mailto:")) {
                try {
                    // Without a mail app the link is still consumed, and a toast reports it.
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastHelper.showWarning(view.getContext(), R.string.toast_failed_to_find_mailer_app, Toast.LENGTH_SHORT);
                }
                result = true;
            }

            return result;
        }

        /**
         * A finished URL that still carries a fragment sets the anchor. The anchor stays set until
         * the next intercepted link, so reloads and back steps to a page scroll again.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            if (url != null && url.contains("#")) {
                String[] params = url.split("#");
                anchor = params[1];
            }

            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again. The script adds offsetLeft and offsetTop up the
            // offsetParent chain to get the element's page position, then scrolls there; a missing
            // id gives 0, 0, the top.
            if (anchor != null) {
                // escape for the JS string literal
                String safeAnchor = anchor.replace("\\", "\\\\").replace("'", "\\'");

                // scroll to the anchor element
                view.loadUrl(String.format("javascript:"
                        + "(function() { "
                            + "var elem = document.getElementById('%s');"
                            + "var x = 0;"
                            + "var y = 0;"
                            + "while (elem != null) {"
                                + "x += elem.offsetLeft;"
                                + "y += elem.offsetTop;"
                                + "elem = elem.offsetParent;"
                            + "}"
                            + "window.scrollTo(x, y);"
                        + "})()", safeAnchor));
            }
        } /* onPageFinished() */

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

    } /* class HelpPageClient */

} /* class */
