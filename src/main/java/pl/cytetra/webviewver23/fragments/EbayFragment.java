/*
 * Page 2 of the pager: a web view on the site chosen by the list_ebay preference, with snipe and
 * monitor buttons bound to listeners inherited from WebViewFragment. Both buttons accept only item
 * pages, recognised by "/itm/" in the current URL.
 */
package pl.cytetra.webviewver23.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import pl.cytetra.webviewver23.R;

public class EbayFragment extends WebViewFragment {
    /**
     * The last site loaded from settings. It is null until the first getSettings call, so that
     * call always loads a page.
     */
    private String ebay;

    public EbayFragment() {
        layoutID = R.layout.fragment_ebay;
        webViewID = R.id.EbaywebView;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        button = (Button) view.findViewById(R.id.button);
        monit = (Button) view.findViewById(R.id.monit);
        button.setOnClickListener(snajperListener);
        monit.setOnClickListener(monitListener);
        return view;
    }

    @Override
    protected boolean canRedir() {
        String url = webView.getUrl();
        return url != null && url.contains("/itm/");
    }

    @Override
    protected boolean canRedirMonit() {
        return canRedir();
    }

    @Override
    protected void getSettings() {
        String site = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("list_ebay", "ebay.pl");
        if (!site.equals(ebay)) {
            ebay = site;
            loadURL("http://" + site);
        }
    }
}
