/*
 * Hosts a JavaScript-enabled ScrolledWebView inside a pager page and routes every navigation
 * through InnerWebViewClient, which keeps a link in the current view, sends it to another page's
 * fragment, opens it externally or swallows it, depending on which WebView raised it and which
 * host pattern matches. Subclasses supply the layout and WebView ids and the
 * canRedir/canRedirMonit/getSettings hooks. The field url is shared state: the client updates it
 * on every page start, finish and in-place redirect, and the routing compares against it. onResume
 * reapplies the saved language before calling getSettings, and onPause/onDestroy pause and release
 * the WebView.
 */
package pl.cytetra.webviewver23.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.cytetra.webviewver23.R;
import pl.cytetra.webviewver23.ScrolledWebView;
import pl.cytetra.webviewver23.activities.MainActivity;

/**
 * Base for the pager pages; layoutID and webViewID must be set before onCreateView runs, since
 * that method inflates and looks up views with them.
 */
abstract public class WebViewFragment extends Fragment {
    /**
     * Decides whether the current page may be sent to the first page's add form; it also drives
     * the alpha of imageView and the background of both buttons.
     */
    protected abstract boolean canRedir();
    protected abstract boolean canRedirMonit();
    protected abstract void getSettings();

    /**
     * Ids read in onCreateView; an unset id of zero would make the inflate or lookup fail.
     */
    int webViewID;
    int layoutID;
    /**
     * Found in onCreateView; every use checks for null, so a layout without a progress bar still
     * works.
     */
    ProgressBar progressBar = null;

    public ScrolledWebView webView;

    private String lang;

    /**
     * Last URL seen by the client callbacks; shouldOverrideUrlLoading compares against it to avoid
     * reloading the same address.
     */
    String url;

    /**
     * These views and buttons are null until assigned, and every use in this class is guarded by a
     * null check.
     */
    ImageView imageView;
    ImageView imageViewAllegro = null;
    ImageView imageViewMonit;

    Button button;
    Button monit;

    /**
     * Safe to call before onCreateView or after onDestroy, because a null webView simply reports
     * no history.
     */
    public boolean canGoBack() {
        return (webView != null && webView.canGoBack());
    }

    public void goBack() {
        if (webView != null) webView.goBack();
    }

    /**
     * Sends the page shown here to page 0: selects that page, finds its fragment by the
     * "android:switcher:<container id>:<index>" tag that FragmentPagerAdapter gives its pages, and
     * loads its add form with the current URL as AuctionID.
     */
    final View.OnClickListener snajperListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (canRedir()) {
                MainActivity.mViewPager.setCurrentItem(0);
                SnajperFragment firstFragment = (SnajperFragment) getFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.container) + ":0");
                if (firstFragment != null) {
                    try {
                        firstFragment.loadURL(firstFragment.getSniperURL() + "shoot/add?AuctionID=" + URLEncoder.encode(webView.getUrl(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Loads a fixed home page into the fragment on page 1; nothing happens if that fragment has
     * not been created yet.
     */
    final View.OnClickListener allegroListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AllegroFragment allegroFragment = (AllegroFragment) getFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.container) + ":1");
            if (allegroFragment != null) {
                allegroFragment.loadURL("http://allegro.pl");
            }
        }
    };

    /**
     * Same flow as snajperListener, gated by canRedirMonit instead, with "&finder=tak" appended
     * after the encoded AuctionID.
     */
    final View.OnClickListener monitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (canRedirMonit()) {
                MainActivity.mViewPager.setCurrentItem(0);
                SnajperFragment firstFragment = (SnajperFragment) getFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.container) + ":0");
                if (firstFragment != null) {
                    try {
                        firstFragment.loadURL(firstFragment.getSniperURL() + "shoot/add?AuctionID=" + URLEncoder.encode(webView.getUrl(), "UTF-8") + "&finder=tak");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Attached to the root view and the WebView; returning false leaves all key handling,
     * including back, to the default processing.
     */
    private final View.OnKeyListener listener = new View.OnKeyListener() {
        @Override public boolean onKey(View v, int keyCode, KeyEvent event) {

            return false; // Do not consume the event
        }
    };

    /**
     * Asks before leaving the app: the message is the localized prompt plus the URL, and only the
     * positive button starts an ACTION_VIEW intent for it.
     */
    private void popupURL(final String URLParam) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setCancelable(false) means back or an outside tap cannot dismiss the dialog; one of the
        // two buttons must be chosen.
        builder.setMessage(getResources().getString(R.string.czy_przejsc) + " " + URLParam)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.go), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLParam));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shared client for all three WebViews; the view id passed to each callback decides which
     * routing rules apply.
     */
    private class InnerWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Delegates to the default WebViewClient handling of certificate errors.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // On M and later the newer callback is reduced to the legacy signature, so both error
            // paths end in the same empty handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL containing "tel:" opens the dialer instead of loading, whichever WebView
            // raised it.
            if (url.contains("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            } else {
                if (view.getId() == R.id.snajperWebview) {
                    // The slash appended to the URL lets an address without a trailing slash still
                    // match a base pattern that ends in one.
                    final Matcher matcherSniper = Pattern.compile(SnajperFragment.baseUrl).matcher(url + "/");
                    if (matcherSniper.find()) {
                        // Links matching this path are opened by an external app instead of the
                        // WebView.
                        if(Pattern.compile("/m/site/mode/L3BheS5waHA").matcher(url).find()){
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }else{
                        // Returning false for the same URL lets WebView load it itself; any other
                        // URL is stored first and loaded explicitly, so url always holds the
                        // address being loaded.
                        if (WebViewFragment.this.url.equals(url)) return false;
                        else {
                            WebViewFragment.this.url = url;
                            view.loadUrl(WebViewFragment.this.url);
                            return true;
                        }}
                    } else {
                        final Matcher matcherSniperSites = Pattern.compile("([/.])(snajper.net|persniper.pl|perfectsniper.com)").matcher(url);
                        if(matcherSniperSites.find()){
                            WebViewFragment.this.url = url;
                            view.loadUrl(WebViewFragment.this.url);
                            return true;
                        }else{
                            final Matcher matcherAllegro = Pattern.compile("([/.])(allegro.pl|aukro.cz|otodom.pl|otomoto.pl)").matcher(url);
                            if(matcherAllegro.find()){
                                // Switches to page 1 and hands the link to its fragment; true is
                                // returned even if the fragment is missing, so the link is then
                                // dropped.
                                MainActivity.mViewPager.setCurrentItem(1);
                                AllegroFragment allegroFragment = (AllegroFragment) getFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.container) + ":1");
                                if (allegroFragment != null) {
                                    allegroFragment.loadURL(url);
                                }
                                return true;
                            }else{
                                final Matcher matcherEbay = Pattern.compile("([/.])(ebay)").matcher(url);

                                if(matcherEbay.find()){
                                    // Any URL containing "/ebay" or ".ebay" goes to page 2's
                                    // fragment, using the same tag lookup as the other pages.
                                    MainActivity.mViewPager.setCurrentItem(2);
                                    EbayFragment ebayFragment = (EbayFragment) getFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.container) + ":2");
                                    if (ebayFragment != null) {
                                        ebayFragment.loadURL(url);
                                    }
                                    return true;
                                }else{
                                    // Login and payment hosts load in place; a URL matching
                                    // neither is not loaded at all, because true is returned for
                                    // both outcomes.
                                    final Matcher matcherLogin = Pattern.compile("([/.])(google|www.facebook.com/dialog/oauth|m.facebook.com/v2.1/dialog/oauth|m.facebook.com/login.php|persniper.pl|accounts.google|snajper.net|perfectsniper.com)").matcher(url);
                                    if (matcherLogin.find()) {
                                        WebViewFragment.this.url = url;
                                        view.loadUrl(WebViewFragment.this.url);
                                    }else{
                                        final Matcher matcherPayment = Pattern.compile("([/.])(platnosci.pl|paypal.com)").matcher(url);
                                        if (matcherPayment.find()) {
                                            WebViewFragment.this.url = url;
                                            view.loadUrl(WebViewFragment.this.url);
                                        }

                                    }
                                    return true;
                                }
                            }
                        }
                    }

                } else if (view.getId() == R.id.allegroWebView) {
                    // Re-enabled on every navigation in this view, so cookies stay accepted even
                    // if the global setting was changed elsewhere.
                    CookieManager.getInstance().setAcceptCookie(true);
                    final Matcher matcherAllegro = Pattern.compile("([/.])(allegro.pl|aukro.cz|otodom.pl|otomoto.pl)").matcher(url);
                    // Hosts in the allowed list load in place via false; everything else goes
                    // through the confirmation dialog.
                    if(matcherAllegro.find()){
                        return  false;
                    }else{
                        popupURL(url);
                        return true;
                    }

                } else if (view.getId() == R.id.EbaywebView) {
                    // Links to the sniper sites switch to page 0 and load there, keeping this view
                    // on its current page.
                    final Matcher matcherSniperSites = Pattern.compile("([/.])(snajper.net|persniper.pl|perfectsniper.com)").matcher(url);
                    if(matcherSniperSites.find()){
                        MainActivity.mViewPager.setCurrentItem(0);
                        SnajperFragment snajperFragment = (SnajperFragment) getFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.container) + ":0");
                                if (snajperFragment != null) {
                                    snajperFragment.loadURL(url);
                            }
                        return true;
                    }else{
                        final Matcher matcherEbay = Pattern.compile("([/.])(ebay.com|ebay.de|ebay.co.uk|ebay.ca|ebay.nl|ebay.it|ebay.fr|ebay.pl|ebay.at|ebay.ie)").matcher(url);
                            if(matcherEbay.find()){
                            return false;
                        }else{
                               popupURL(url);
                               return true;
                            }

                    }

                }
                return false;
            }
        }

        /**
         * Picks the active or inactive drawable by canRedir() alone, whichever button is passed
         * in, so both buttons share one state.
         */
        private void loadBackgroundButton(Button button){
            final Drawable highlighted   = getDrawable(getActivity(), R.drawable.active_button);
            final Drawable nonHighlighted = getDrawable(getActivity(), R.drawable.inactive_button);
            if(canRedir()) {
                button.setBackground(highlighted);
            }else {
                button.setBackground(nonHighlighted);
            }
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The extra image is shown only while the loading URL belongs to one of the two listed
            // hosts, and hidden otherwise.
            final Matcher matcherOto = Pattern.compile("(otomoto.pl|otodom.pl)").matcher(url);
            if (matcherOto.find()) {
                if (imageViewAllegro != null) imageViewAllegro.setVisibility(View.VISIBLE);
            } else {
                if (imageViewAllegro != null) imageViewAllegro.setVisibility(View.INVISIBLE);
            }
            // Preset cookies are written on every page start so they exist before requests to
            // those hosts go out, even after cookies are cleared.
            CookieManager.getInstance().setCookie( "http://allegro.pl/", "TestIfCookie=ok" );
            CookieManager.getInstance().setCookie( "http://allegro.pl/", "TestIfCookieP=ok" );
            CookieManager.getInstance().setCookie( "http://allegro.pl/", "tbanner-closed=true" );
            CookieManager.getInstance().setCookie( "http://allegro.pl/", "mobileSplash=1" );
            CookieManager.getInstance().setCookie( "http://allegro.pl/", "smartbanner-closed=true" );

            CookieManager.getInstance().setCookie( "http://ebay.pl/", "sab=0" );
            CookieManager.getInstance().setCookie( "http://m.ebay.pl/", "sab=0" );
            CookieManager.getInstance().setCookie( "http://www.ebay.pl/", "sab=0" );

            // Storing the starting URL here also covers navigations that did not pass through
            // shouldOverrideUrlLoading.
            WebViewFragment.this.url = url;
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);

           if(button != null){
                loadBackgroundButton(button);
            }
            if(monit != null){
                loadBackgroundButton(monit);
            }
        }

        @Override
    public void onPageFinished(final WebView view, final String url) {
            // super receives the previously stored URL; the field is only updated to the finished
            // URL on the next line.
            super.onPageFinished(view, WebViewFragment.this.url);

            WebViewFragment.this.url = url;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        // The icons and buttons are refreshed only while the fragment still owns a WebView, so
        // callbacks after onDestroy leave them alone.
        if (webView != null) {
            if (imageView != null) {
                if (canRedir()) {
                    // Full opacity marks an available action and 0.3 a dimmed one, matching the
                    // hook results for the loaded page.
                    imageView.setAlpha(1.0f);
                } else {
                    imageView.setAlpha(0.3f);
                }
            }
            if (imageViewMonit != null) {
                if (canRedirMonit()) {
                    imageViewMonit.setAlpha(1.0f);
                } else {
                    imageViewMonit.setAlpha(0.3f);
                }
            }

            if(button != null){
                loadBackgroundButton(button);
            }
            if(monit != null){
                loadBackgroundButton(monit);
            }
        }
    }
}

    private class InnerChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only shows the bar while progress is below 100; hiding it is left to onPageFinished.
            if (newProgress < 100) {
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true means the page waits for this dialog; since it cannot be cancelled,
            // OK is the only exit and always confirms the JsResult.
            new AlertDialog.Builder(getContext()).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setCancelable(false)
                    .create()
                    .show();


            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Every exit resolves the JsResult: OK confirms, Cancel and back-dismissal cancel, so
            // the page's script is never left waiting.
            new AlertDialog.Builder(getContext()).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            }).create().show();

            return true;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Focus is requested so the root view receives key events and the shared key listener sees
        // them.
        View view = inflater.inflate(layoutID, container, false);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(listener);

        // A WebView already held by this fragment is kept instead of being looked up again in the
        // new layout.
        if(webView == null){
            webView = (ScrolledWebView) view.findViewById(webViewID);
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Cookies are accepted for all WebViews before any page is loaded.
        CookieManager.getInstance().setAcceptCookie(true);

        webView.setOnKeyListener(listener);
        webView.setWebViewClient(new WebViewFragment.InnerWebViewClient());
        webView.setWebChromeClient(new WebViewFragment.InnerChromeClient());
        final WebSettings webSettings = webView.getSettings();
        // Overview mode with a wide viewport fits pages to the screen width; built-in zoom
        // controls are set while zoom support itself is turned off.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(false);
        // JavaScript, DOM storage and script-opened windows are enabled, which the sites loaded
        // here rely on, as are the onJsAlert and onJsConfirm dialogs.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // pauseTimers affects every WebView in the process, which is why onResume resumes them
            // for whichever fragment comes back.
            webView.stopLoading();
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        // Timers are resumed before super so JavaScript runs again as soon as the fragment is
        // visible.
        if (webView != null) {
            webView.resumeTimers();
        }
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // The first resume always applies a locale because lang starts null; later ones only when
        // the stored choice changes, e.g. "polski" gives Locale("pl") and any unknown value falls
        // back to "en".
        String str =  sharedPreferences.getString("list_lang", "polski");
        if(!str.equals(this.lang)){
            this.lang = str;
            final Locale locale;
            switch (str){
                case "polski":
                    locale = new Locale("pl");
                    break;
                case "english":
                    locale = new Locale("en");
                    break;
                default:
                    locale = new Locale("en");
                    break;
            }

            Locale.setDefault(locale);

            final  Configuration configuration = new Configuration();
            configuration.locale = locale;
            if (mainActivity != null) {
                // Updates the activity's base-context resources so strings loaded afterwards, such
                // as the popupURL prompt, use the new locale.
                mainActivity.getBaseContext().getResources().updateConfiguration(configuration, mainActivity.getBaseContext().getResources().getDisplayMetrics());
            }
        }




        // Runs after the locale update, so subclass settings work sees the current language.
        getSettings();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Clearing the field after destroy makes canGoBack, goBack and the page-finished
            // refresh treat the WebView as gone.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Requires a live WebView, so it may only be called between onCreateView and onDestroy; the
     * listeners and router call it on other pages' fragments.
     */
    public void loadURL(String URL) {
        webView.loadUrl(URL);
    }

    @SuppressWarnings("deprecation")
    private static Drawable getDrawable(Context context, int id) {
        // Lollipop and later use ContextCompat; older releases fall back to the deprecated
        // Resources.getDrawable(int).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(context, id);
        } else {
            return context.getResources().getDrawable(id);
        }
    }
}
