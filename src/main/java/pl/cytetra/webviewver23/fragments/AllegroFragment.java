package pl.cytetra.webviewver23.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.regex.Pattern;

import pl.cytetra.webviewver23.R;

public class AllegroFragment extends WebViewFragment {
    public AllegroFragment() {
        layoutID = R.layout.fragment_allegro;
        webViewID = R.id.allegroWebView;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        imageViewMonit = (ImageView) view.findViewById(R.id.imageViewMonit);
        imageViewAllegro = (ImageView) view.findViewById(R.id.imageViewAllegro);
        imageView.setOnClickListener(snajperListener);
        imageViewMonit.setOnClickListener(monitListener);
        imageViewAllegro.setOnClickListener(allegroListener);
        return view;
    }

    @Override
    protected boolean canRedir() {
        String url = webView.getUrl();
        return url != null && Pattern.compile("(allegro\\.pl|aukro\\.cz).*(/oferta/|-i\\d+\\.html$)").matcher(url).find();
    }

    @Override
    protected boolean canRedirMonit() {
        return canRedir();
    }

    @Override
    protected void getSettings() {
        // Loads the start page only while nothing is loaded, so later calls keep whatever page the
        // user is on.
        if (webView.getUrl() == null) loadURL("http://allegro.pl");
    }
}
