/*
 * Robolectric tests that start MainActivity and drive each page's WebViewClient and
 * WebChromeClient by hand. Helpers find a page by its pager tag, read the shadow web view's last
 * loaded URL, and call shouldOverrideUrlLoading directly. Dialog checks read the latest
 * AlertDialog and idle the main looper after a click so posted handlers run. A fresh activity is
 * built before every test, but mViewPager is static and shared across them.
 */
package pl.cytetra.webviewver23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.cytetra.webviewver23.activities.MainActivity;
import pl.cytetra.webviewver23.activities.SettingsActivity;
import pl.cytetra.webviewver23.fragments.AllegroFragment;
import pl.cytetra.webviewver23.fragments.EbayFragment;
import pl.cytetra.webviewver23.fragments.SnajperFragment;
import pl.cytetra.webviewver23.fragments.WebViewFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The default sniper base, which is what the "polski" language setting loads.
     */
    private static final String SNIPER = "https://snajper.net/m/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup() runs create, start and resume, so every page has already loaded its start URL
        // when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Uses the same tag format as MainActivity.onBackPressed. Returns null if that page was never
     * created.
     */
    private WebViewFragment page(int page) {
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + page);
    }

    private String loaded(int page) {
        // Reports the last URL passed to loadUrl, that is, what the fragment asked for rather than
        // a finished navigation.
        return shadowOf(page(page).webView).getLastLoadedUrl();
    }

    private WebViewClient client(int page) {
        return shadowOf(page(page).webView).getWebViewClient();
    }

    /**
     * True means the app handled the URL itself (dialed, started an activity, switched pages,
     * asked, or dropped it). False lets the web view load it in place.
     */
    private boolean follow(int page, String url) {
        return client(page).shouldOverrideUrlLoading(page(page).webView, url);
    }

    /** Loads a page as the web view would: load, started, finished. */
    private void open(int page, String url) {
        page(page).loadURL(url);
        // canRedir reads webView.getUrl(), so the control checks in later tests depend on
        // onPageFinished running after loadURL.
        client(page).onPageStarted(page(page).webView, url, null);
        client(page).onPageFinished(page(page).webView, url);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void back() {
        // Both down and up are sent because the activity acts on back when the key is released.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private Intent started() {
        // Each call removes one queued intent and returns null when none are left, which is what
        // assertNull(started()) relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        // Idling runs the dialog's click handler, so its effect (a started intent or a JsResult
        // answer) is visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String question() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void startShowsThreeLoadedPages() {
        assertTrue(page(0) instanceof SnajperFragment);
        assertTrue(page(1) instanceof AllegroFragment);
        assertTrue(page(2) instanceof EbayFragment);
        assertEquals(2, MainActivity.mViewPager.getOffscreenPageLimit());
        assertEquals(SNIPER, loaded(0));
        assertEquals("http://allegro.pl", loaded(1));
        assertEquals("http://ebay.pl", loaded(2));
    }

    @Test
    public void sniperLinksGoToTheirPages() {
        open(0, SNIPER);
        assertFalse(follow(0, SNIPER));
        assertTrue(follow(0, "tel:123456789"));
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        assertTrue(follow(0, SNIPER + "site/mode/L3BheS5waHA"));
        assertEquals(Uri.parse(SNIPER + "site/mode/L3BheS5waHA"), started().getData());
        assertTrue(follow(0, SNIPER + "shoot"));
        assertEquals(SNIPER + "shoot", loaded(0));
        assertTrue(follow(0, "https://www.otomoto.pl/oferta/auto"));
        assertEquals(1, MainActivity.mViewPager.getCurrentItem());
        assertEquals("https://www.otomoto.pl/oferta/auto", loaded(1));
        assertTrue(follow(0, "https://www.ebay.de/itm/1"));
        assertEquals(2, MainActivity.mViewPager.getCurrentItem());
        assertEquals("https://www.ebay.de/itm/1", loaded(2));
        assertTrue(follow(0, "https://accounts.google.com/login"));
        assertEquals("https://accounts.google.com/login", loaded(0));
        assertTrue(follow(0, "https://www.paypal.com/pay"));
        assertEquals("https://www.paypal.com/pay", loaded(0));
        assertTrue(follow(0, "http://example.com/"));
        assertEquals("https://www.paypal.com/pay", loaded(0));
        assertNull(started());
    }

    @Test
    public void allegroAsksBeforeLeaving() {
        assertFalse(follow(1, "https://allegro.pl/kategoria/rowery"));
        assertNull(dialog());
        assertTrue(follow(1, "http://example.com/"));
        assertEquals("Czy przejść do http://example.com/", question());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(started());
        assertTrue(follow(1, "http://example.com/"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("http://example.com/"), started().getData());
    }

    @Test
    public void ebayLinksStayOrAsk() {
        assertTrue(follow(2, "https://perfectsniper.com/m/login"));
        assertEquals(0, MainActivity.mViewPager.getCurrentItem());
        assertEquals("https://perfectsniper.com/m/login", loaded(0));
        assertFalse(follow(2, "https://www.ebay.co.uk/sch/i.html"));
        assertNull(dialog());
        assertTrue(follow(2, "https://www.paypal.com/"));
        assertTrue(question().endsWith(" https://www.paypal.com/"));
    }

    @Test
    public void snipeSendsAuctionToSniper() throws Exception {
        MainActivity.mViewPager.setCurrentItem(1);
        open(1, "https://allegro.pl/kategoria/rowery");
        click(R.id.imageView);
        assertEquals(1, MainActivity.mViewPager.getCurrentItem());
        assertEquals(SNIPER, loaded(0));
        String auction = "https://allegro.pl/oferta/rower-123";
        open(1, auction);
        click(R.id.imageView);
        assertEquals(0, MainActivity.mViewPager.getCurrentItem());
        assertEquals(SNIPER + "shoot/add?AuctionID=" + java.net.URLEncoder.encode(auction, "UTF-8"), loaded(0));
    }

    @Test
    public void monitSendsItemWithFinder() {
        MainActivity.mViewPager.setCurrentItem(2);
        click(R.id.monit);
        assertEquals(SNIPER, loaded(0));
        open(2, "https://www.ebay.pl/itm/42");
        click(R.id.monit);
        assertEquals(0, MainActivity.mViewPager.getCurrentItem());
        assertEquals(SNIPER + "shoot/add?AuctionID=https%3A%2F%2Fwww.ebay.pl%2Fitm%2F42&finder=tak", loaded(0));
    }

    @Test
    public void allegroButtonShowsOnOtodomAndOtomoto() {
        View back = activity.findViewById(R.id.imageViewAllegro);
        open(1, "https://www.otodom.pl/oferta/dom");
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals("http://allegro.pl", loaded(1));
        open(1, "https://allegro.pl/");
        assertEquals(View.INVISIBLE, back.getVisibility());
    }

    @Test
    public void backGoesBackInHistoryElseCloses() {
        MainActivity.mViewPager.setCurrentItem(2);
        shadowOf(page(2).webView).pushEntryToHistory("http://ebay.pl");
        shadowOf(page(2).webView).pushEntryToHistory("http://ebay.pl/itm/1");
        back();
        assertEquals("http://ebay.pl", page(2).webView.getUrl());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsChangeLanguageAndEbaySite() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0));
        Intent intent = started();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        controller.pause();
        ((ListPreference) settings.findPreference("list_lang")).setValue("english");
        ((ListPreference) settings.findPreference("list_ebay")).setValue("ebay.de");
        controller.resume();
        assertEquals("http://ebay.de", loaded(2));
        assertEquals("https://perfectsniper.com/m/", loaded(0));
        follow(1, "http://example.com/");
        assertEquals("Do you want to go to http://example.com/", question());
        controller.pause();
        ((ListPreference) settings.findPreference("list_lang")).setValue("polski");
        controller.resume();
        assertEquals(SNIPER, loaded(0));
        follow(1, "http://example.com/");
        assertTrue(question().startsWith("Czy przejść do"));
    }

    @Test
    public void loadingShowsProgressAndHighlightsControls() {
        // The progress bar is VISIBLE between started and finished, then GONE. Controls are marked
        // active only on item pages: monit gets active_button on an "/itm/" page, and the Allegro
        // snipe image goes from alpha 0.3 to 1.0 on "-i123.html", which matches the second half of
        // the regex.
        View progress = page(2).getView().findViewById(R.id.progressBar);
        client(2).onPageStarted(page(2).webView, "http://ebay.pl", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client(2).onPageFinished(page(2).webView, "http://ebay.pl");
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(R.drawable.inactive_button, shadowOf(activity.findViewById(R.id.button).getBackground()).getCreatedFromResId());
        open(2, "http://ebay.pl/itm/1");
        assertEquals(R.drawable.active_button, shadowOf(activity.findViewById(R.id.monit).getBackground()).getCreatedFromResId());
        open(1, "https://allegro.pl/kategoria");
        assertEquals(0.3f, activity.findViewById(R.id.imageViewMonit).getAlpha(), 0.01);
        open(1, "https://allegro.pl/rower-i123.html");
        assertEquals(1.0f, activity.findViewById(R.id.imageView).getAlpha(), 0.01);
    }

    @Test
    public void pageDialogsAnswerThePage() {
        JsResult alert = new JsResult(result -> { });
        shadowOf(page(0).webView).getWebChromeClient().onJsAlert(page(0).webView, SNIPER, "Hi", alert);
        assertEquals("Hi", question());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());
        JsResult confirm = new JsResult(result -> { });
        shadowOf(page(0).webView).getWebChromeClient().onJsConfirm(page(0).webView, SNIPER, "Sure?", confirm);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(confirm.getResult());
        JsResult dismissed = new JsResult(result -> { });
        shadowOf(page(0).webView).getWebChromeClient().onJsConfirm(page(0).webView, SNIPER, "Again?", dismissed);
        // Dismissing without a button must still cancel the JsResult, otherwise the page would be
        // left waiting for an answer.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(dismissed).wasCancelled());
    }
}
