/*
 * Page 0 of the pager: the sniper site, whose base URL follows the list_lang preference. It never
 * counts as a page to snipe or monitor, since both checks return false.
 */
package pl.cytetra.webviewver23.fragments;

import android.preference.PreferenceManager;

import pl.cytetra.webviewver23.R;

public class SnajperFragment extends WebViewFragment {
    public static String baseUrl = "https://snajper.net/m/";

    private String sniperURL;

    public SnajperFragment() {
        layoutID = R.layout.fragment_snajper;
        webViewID = R.id.snajperWebview;
    }

    public String getSniperURL() {
        String lang = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("list_lang", "polski");
        // Any value other than "polski" selects the second base, for example "english".
        return lang.equals("polski") ? baseUrl : "https://perfectsniper.com/m/";
    }

    @Override
    protected boolean canRedir() {
        return false;
    }

    @Override
    protected boolean canRedirMonit() {
        return false;
    }

    @Override
    protected void getSettings() {
        String url = getSniperURL();
        // sniperURL starts null, so the first call always loads. Later calls reload only after a
        // language change.
        if (!url.equals(sniperURL)) {
            sniperURL = url;
            loadURL(url);
        }
    }
}
