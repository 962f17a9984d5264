/*
 * Opens RichpushActivity through Robolectric with a JSON entity in the RICHPUSH_ENTITY_JSON extra
 * and checks the screen each clickActionType selects. Type 1 shows articles as a list or a card by
 * listStyle, type 3 shows a popup in dialogStyle 1 or 2, type 4 shows a landing page with a
 * countdown, and type 5 shows a web page. Views are found by resource name, and clicks are checked
 * through the next activity the screen starts.
 */
package com.obretor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obretor.b.RichPushData;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RichpushActivityTest {
    /**
     * A JSON fragment without braces, holding a header title and two articles; open(String) wraps
     * it into an object.
     */
    private static final String ARTICLES = "\"headerTitle\":\"News\",\"articles\":["
            + "{\"title\":\"A\",\"summary\":\"a\",\"content\":\"all of a\"},"
            + "{\"title\":\"B\",\"summary\":\"b\",\"content\":\"all of b\"}]";

    private static Activity open(Intent intent) {
        // setup drives the activity through create, start and resume, so its views are filled
        // before the test reads them.
        return Robolectric.buildActivity(RichpushActivity.class, intent).setup().get();
    }

    private static Activity open(String json) {
        return open(new Intent(RuntimeEnvironment.getApplication(), RichpushActivity.class)
                .putExtra("RICHPUSH_ENTITY_JSON", "{" + json + "}"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Activity activity, String name) {
        // Resolves the view id from its resource name at run time, within the activity's package.
        return (T) activity.findViewById(
                activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    private static RichPushData started(Activity activity) {
        // Each click must start RichpushActivity again; its extra is parsed back into RichPushData
        // for checking.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RichpushActivity.class.getName(), next.getComponent().getClassName());
        return new RichPushData(next.getStringExtra("RICHPUSH_ENTITY_JSON"));
    }

    @Test
    public void infoListShowsItsArticlesAndARowOpensThatArticle() {
        Activity list = open("\"clickActionType\":1,\"listStyle\":2," + ARTICLES);
        assertEquals("News", text(list, "obretor_rp_title"));
        ListView listView = view(list, "obretor_rp_listview");
        assertEquals(View.VISIBLE, listView.getVisibility());
        assertEquals(2, listView.getAdapter().getCount());
        // getView builds row 1 directly, so its first text view shows the second article's title.
        View row = listView.getAdapter().getView(1, null, listView);
        assertEquals("B", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        // Clicking position 1 must start an activity with RICHPUSH_ARTICLE_POSITION 1, and opening
        // that intent shows B's full content.
        listView.performItemClick(row, 1, 1);
        Intent article = shadowOf(list).getNextStartedActivity();
        assertEquals(1, article.getIntExtra("RICHPUSH_ARTICLE_POSITION", -1));
        assertEquals("all of b", text(open(article), "obretor_rp_tv_article"));
    }

    @Test
    public void infoCardShowsTheFirstArticle() {
        Activity card = open("\"clickActionType\":1,\"listStyle\":1," + ARTICLES);
        // listStyle 1 shows the card layout, filled from the first article only.
        assertEquals(View.VISIBLE, view(card, "obretor_rp_rl_style2layout").getVisibility());
        assertEquals("A", text(card, "obretor_rp_infoflow_textview"));
        assertEquals("a", text(card, "obretor_rp_infoflow_content"));
    }

    private static Activity popup(int style) {
        // A clickActionType 3 entity: imagePath is read back through showsImage, and landingUrl
        // and clickUrl through the started screen.
        return open("\"clickActionType\":3,\"title\":\"Sale\",\"dialog2Text\":\"Today\","
                + "\"landingUrl\":\"http://pushsdk.example/land\",\"clickUrl\":\"http://pushsdk.example/click\","
                + "\"dialogStyle\":" + style + ",\"imagePath\":\"/sdcard/sale.png\"");
    }

    private static boolean showsImage(Activity activity, String name) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view(activity, name)).getDrawable()).getBitmap();
        // Robolectric's shadow records the path a bitmap was decoded from, so this proves the view
        // shows the imagePath file.
        return "/sdcard/sale.png".equals(shadowOf(bitmap).getCreatedFromPath());
    }

    @Test
    public void popupsShowTextAndImageAndAClickOpensTheUrlScreen() {
        Activity style1 = popup(1);
        assertEquals(View.VISIBLE, view(style1, "obretor_rp_rl_dialog1").getVisibility());
        assertEquals("Sale", text(style1, "obretor_rp_tv_dialog1msg"));
        assertTrue(showsImage(style1, "obretor_rp_iv_dialog"));
        // In style 1 the image is the click target and opens a type 5 screen on landingUrl.
        view(style1, "obretor_rp_iv_dialog").performClick();
        RichPushData url = started(style1);
        assertEquals(5, url.clickActionType);
        assertEquals("http://pushsdk.example/land", url.url);

        Activity style2 = popup(2);
        assertEquals(View.VISIBLE, view(style2, "obretor_rp_rl_dialog2").getVisibility());
        // Style 2 puts the title on the button and dialog2Text in its own text view; the button
        // opens clickUrl instead.
        assertEquals("Sale", text(style2, "obretor_rp_bt_dialogclick"));
        assertEquals("Today", text(style2, "obretor_rp_tv_dialog2title"));
        assertTrue(showsImage(style2, "obretor_rp_iv_dialog2"));
        view(style2, "obretor_rp_bt_dialogclick").performClick();
        assertEquals("http://pushsdk.example/click", started(style2).url);
    }

    @Test
    public void landingPageCountsDownAndTheSkipTextOrTheTimeoutClosesIt() {
        String landing = "\"clickActionType\":4,\"title\":\"Welcome\",\"delaySeconds\":3,\"showSkip\":1";
        Activity skipped = open(landing);
        assertEquals("Welcome", text(skipped, "obretor_rp_tv_msg"));
        // The label shows the seconds left ahead of the skip text; one second of looper time
        // lowers it from 3 to 2.
        assertEquals(" 3 跳过 ", text(skipped, "obretor_rp_tv_jump"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(" 2 跳过 ", text(skipped, "obretor_rp_tv_jump"));
        view(skipped, "obretor_rp_tv_jump").performClick();
        // Tapping the label closes the page before the countdown ends.
        assertTrue(skipped.isFinishing());

        Activity timedOut = open(landing);
        // The page closes at delaySeconds: it is still open after 2 seconds and finishing after
        // the third.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(timedOut.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(timedOut.isFinishing());
    }

    @Test
    public void urlScreenLoadsItsUrlAndAnEmptyUrlLoadsNothing() {
        WebView page = view(open("\"clickActionType\":5,\"url\":\"http://pushsdk.example/page\""),
                "obretor_rp_webview");
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("http://pushsdk.example/page", shadowOf(page).getLastLoadedUrl());

        WebView empty = view(open("\"clickActionType\":5,\"url\":\"\""), "obretor_rp_webview");
        // An empty url leaves the web view with no load at all.
        assertNull(shadowOf(empty).getLastLoadedUrl());
    }
}
