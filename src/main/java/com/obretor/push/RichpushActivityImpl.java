/*
 * Shows a rich push message inside a host Activity, with a layout chosen by the message's click
 * action type. onCreate parses the RICHPUSH_ENTITY_JSON intent extra into a RichPushData, calls
 * initViews to inflate one shared layout, and makes visible only the section for that type: an
 * info list, a single article, a popup dialog, a timed landing page or a web page. Clicks and back
 * presses either relaunch RichpushActivity with a changed JSON payload or close the screen and
 * delete cached image files. A Handler drives the landing-page timeout and the once-a-second skip
 * countdown. Every view field stays null until initViews has run.
 */
package com.obretor.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obretor.b.ClickActionType;
import com.obretor.b.Logger;
import com.obretor.b.RichPushData;
import com.obretor.e.ArticleListAdapter;
import com.obretor.plugin.IRichpushActivity;

import java.util.List;

/**
 * Receives the host Activity's lifecycle calls through IRichpushActivity, and listens for view
 * clicks and list item clicks, all of which are routed by view id in onClick.
 */
public class RichpushActivityImpl implements View.OnClickListener,
        AdapterView.OnItemClickListener, IRichpushActivity {
    /**
     * Milliseconds left on the skip countdown; tickCountdown lowers it 1000 at a time and the skip
     * label shows it divided by 1000.
     */
    long countdownMillis;
    private Activity activity;
    private WebView webView;
    private RelativeLayout landingPageLayout;
    private RelativeLayout dialog1Layout;
    private RelativeLayout dialog2Layout;
    private LinearLayout titleLayout;
    private RelativeLayout backLayout;
    private RelativeLayout style2Layout;
    private ScrollView articleScrollView;
    TextView skipText;
    private ImageView landingPageImage;
    private ImageView dialogImage;
    private ImageView dialog2Image;
    private Button dialogButton;
    private ImageView cancelImage;
    private ImageView cancel2Image;
    private ListView listView;
    private TextView titleText;
    private TextView dialog2Title;
    private TextView messageText;
    private TextView dialog1Message;
    private TextView articleText;
    private ImageView articleImage;
    private TextView infoflowTitle;
    private TextView infoflowContent;
    private ImageView infoflowImage;
    private RelativeLayout rootLayout;

    /**
     * Landing-page display time in milliseconds, from delaySeconds times 1000, so 5 seconds gives
     * 5000.
     */
    private long delayMillis;
    /**
     * Built with this instance so that tasks posted to it can reach back into this object; the
     * timeout and the countdown ticks both run through it.
     */
    private Handler handler = new MessageHandler(this);

    /**
     * Reads the payload from the host intent, works out the effective click action type, and
     * builds the matching screen; action types without a case leave the Activity with no content
     * view.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Logger.log("RichpushActivityImpl", "RichpushActivityImpl onCreate called!");
        this.activity = activity;
        String richpushDataJson = this.activity.getIntent().getStringExtra("RICHPUSH_ENTITY_JSON");
        RichPushData richpushData = new RichPushData(richpushDataJson);
        if (richpushData == null) {
            Logger.log("RichpushActivityImpl", "RichPushNotificationData is null!");
            return;
        }
        int clickActionType = richpushData.clickActionType;
        // An article opened from the list overrides the pushed click action.
        if (this.activity.getIntent().getBooleanExtra("RICHPUSH_ARTICLE_STYLE", false)) {
            clickActionType = ClickActionType.RICHPUSH_INFOMATION_CUSTOM_ARTICLE
                    .getCode();
        }
        Logger.log("RichpushActivityImpl", "dispatchRichpushEvent is start!, richpushData.mClickActionTyp is " + ClickActionType.fromCode(clickActionType));
        // Each case calls initViews only after any window feature or theme change, because these
        // must happen before setContentView.
        switch (ClickActionType.fromCode(clickActionType)) {
            case RICHPUSH_INFOMATION:
                // Android throws if a window feature is requested after content has been added, so
                // this has to come before initViews.
                this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                initViews();
                titleLayout.setVisibility(View.VISIBLE);
                // getIdentifier returns 0 when the app defines no such color, and then the
                // layout's own background stays.
                int bkgId = this.activity.getResources().getIdentifier("infoflow_bkg", "color", this.activity.getPackageName());
                if (bkgId != 0) {
                    this.rootLayout.setBackgroundResource(bkgId);
                }
                titleText.setText(richpushData.headerTitle);
                // A listStyle of 2 shows every article in a list; any other value shows only the
                // first article in the style2 block, which opens article 0 when tapped.
                if (2 == richpushData.listStyle) {
                    this.listView.setVisibility(View.VISIBLE);
                    List<Logger> models = richpushData.articles;
                    this.listView.setAdapter(new ArticleListAdapter(this.activity, models));
                    this.listView.setOnItemClickListener(this);
                } else {
                    this.style2Layout.setVisibility(View.VISIBLE);
                    List<Logger> models = richpushData.articles;
                    // With an empty article list the style2 block stays visible but its title,
                    // text and image are never set.
                    if (!models.isEmpty() && models.get(0) != null) {
                        Logger firstArticle = models.get(0);
                        infoflowTitle.setText(firstArticle.title);
                        infoflowContent.setText(firstArticle.summary);
                        Bitmap bmp = BitmapFactory.decodeFile(firstArticle.imagePath);
                        this.infoflowImage.setImageBitmap(bmp);
                    }
                }
                break;
            case RICHPUSH_INFOMATION_CUSTOM_ARTICLE:
                this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                initViews();
                this.titleLayout.setVisibility(View.VISIBLE);
                this.articleScrollView.setVisibility(View.VISIBLE);
                titleText.setText(richpushData.headerTitle);
                // The position defaults to 0 and must be a valid index into articles, or List.get
                // throws.
                int filePosition = this.activity.getIntent().getIntExtra("RICHPUSH_ARTICLE_POSITION", 0);
                Logger article = richpushData.articles.get(filePosition);
                if (article != null) {
                    if (!TextUtils.isEmpty(article.imagePath)) {
                        Bitmap bmp = BitmapFactory.decodeFile(article.imagePath);
                        this.articleImage.setImageBitmap(bmp);
                    }
                    articleText.setText(article.content);
                }
                break;
            case RICHPUSH_POPUP:
                // Popups use a dialog theme looked up by name instead of the no-title feature;
                // without that style the screen closes at once.
                int dialogStyleId = this.activity.getResources().getIdentifier("obretorDialogStyle", "style", this.activity.getPackageName());
                if (dialogStyleId == 0) {
                    Logger.log("RichpushActivityImpl", "dialogStyle is null!");
                    this.activity.finish();
                    return;
                }
                this.activity.setTheme(dialogStyleId);
                initViews();
                WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                // Worked example: a 1080 px wide screen at density 3 gives 20 dp = 60 px, so the
                // root layout becomes a 1020 by 1020 square.
                int screenWidth = display.getWidth();
                int padding = -1;
                if (activity != null) {
                    padding = (int) TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    20, activity.getResources()
                                            .getDisplayMetrics());
                }
                int width = screenWidth - padding;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, width);
                this.rootLayout.setLayoutParams(lp);

                // dialogStyle 1 shows the image with a message line; any other value shows the
                // image, a title and a button holding the message title.
                if (1 == richpushData.dialogStyle) {
                    this.dialog1Layout.setVisibility(View.VISIBLE);
                    Bitmap bmp = BitmapFactory.decodeFile(richpushData.imagePath);
                    dialog1Message.setText(richpushData.title);
                    this.dialogImage.setImageBitmap(bmp);
                } else {
                    this.dialog2Layout.setVisibility(View.VISIBLE);
                    Bitmap bmp = BitmapFactory.decodeFile(richpushData.imagePath);
                    this.dialog2Image.setImageBitmap(bmp);
                    this.dialogButton.setText(richpushData.title);
                    dialog2Title.setText(richpushData.dialog2Text);
                }
                break;
            case RICHPUSH_LANDINGPAGE:
                this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                initViews();
                this.landingPageLayout.setVisibility(View.VISIBLE);
                messageText.setText(richpushData.title);
                Bitmap bmp = BitmapFactory.decodeFile(richpushData.imagePath);
                this.landingPageImage.setImageBitmap(bmp);
                // Worked example: delaySeconds 3 gives 3000 ms, after which the posted
                // LandingPageTimeout runs with this same payload.
                this.delayMillis = richpushData.delaySeconds * 1000;
                this.handler.postDelayed(new LandingPageTimeout(this,
                        richpushData), this.delayMillis);
                // The label first shows the full seconds, e.g. " 5 " for 5000 ms, and then
                // tickCountdown is called at once, so the first tick is already scheduled.
                if (richpushData.showSkip == 1) {
                    this.skipText.setVisibility(View.VISIBLE);
                    this.countdownMillis = this.delayMillis;
                    skipText.setText(" " + (countdownMillis / 1000) + " 跳过 ");
                    tickCountdown();
                } else {
                    this.skipText.setVisibility(View.GONE);
                }
                break;
            case RICHPUSH_URL:
                this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                initViews();
                // The URL screen reuses the title bar only for its back area, so the title text is
                // cleared.
                titleText.setText("");
                this.titleLayout.setVisibility(View.VISIBLE);
                this.webView.setVisibility(View.VISIBLE);
                // With an empty URL the title bar and web view are already visible, so the screen
                // stays open with a blank page.
                if (TextUtils.isEmpty(richpushData.url)) {
                    Logger.log("RichpushActivityImpl", "url地址为空, data is :"
                            + richpushData.toJson() + "  ");
                    return;
                }
                this.webView.loadUrl(richpushData.url);
                break;
        }
    }

    /**
     * Lowers the countdown by one second and schedules another CountdownTask only while time is
     * left. Example: 3000 becomes 2000 and schedules, 2000 becomes 1000 and schedules, 1000
     * becomes 0 and stops. It never updates the label itself.
     */
    final void tickCountdown() {
        this.countdownMillis -= 1000L;
        if (this.countdownMillis > 0L) {
            this.handler.postDelayed(new CountdownTask(this), 1000L);
        }
    }

    /**
     * Inflates the shared layout by resource name and binds every view field, whichever screen
     * type is being shown. This is why every name below must exist in the app's resources.
     */
    private void initViews() {
        Resources resources = activity.getResources();
        String packageName = activity.getPackageName();
        activity.setContentView(resources.getIdentifier("obretor_richpush_layout", "layout", packageName));

        this.webView = ((WebView) findViewByName(resources, packageName, "obretor_rp_webview", "id"));
        this.rootLayout = ((RelativeLayout) findViewByName(resources, packageName, "richpushRootLayout", "id"));
        this.landingPageImage = ((ImageView) findViewByName(resources, packageName, "obretor_rp_iv_landingpage", "id"));
        this.dialogImage = ((ImageView) findViewByName(resources, packageName, "obretor_rp_iv_dialog", "id"));
        this.dialog2Image = ((ImageView) findViewByName(resources, packageName, "obretor_rp_iv_dialog2", "id"));
        this.dialogButton = ((Button) findViewByName(resources, packageName, "obretor_rp_bt_dialogclick", "id"));

        this.cancelImage = ((ImageView) findViewByName(resources, packageName, "obretor_rp_iv_cancle", "id"));
        this.cancel2Image = ((ImageView) findViewByName(resources, packageName, "obretor_rp_iv_cancle2", "id"));
        this.listView = ((ListView) findViewByName(resources, packageName, "obretor_rp_listview", "id"));
        this.titleText = ((TextView) findViewByName(resources, packageName, "obretor_rp_title", "id"));
        this.dialog2Title = ((TextView) findViewByName(resources, packageName, "obretor_rp_tv_dialog2title", "id"));
        this.messageText = ((TextView) findViewByName(resources, packageName, "obretor_rp_tv_msg", "id"));
        this.dialog1Message = ((TextView) findViewByName(resources, packageName, "obretor_rp_tv_dialog1msg", "id"));
        this.skipText = ((TextView) findViewByName(resources, packageName, "obretor_rp_tv_jump", "id"));
        this.landingPageLayout = ((RelativeLayout) findViewByName(resources, packageName, "obretor_rp_rl_landingpage", "id"));
        this.titleLayout = ((LinearLayout) findViewByName(resources, packageName, "obretor_titleLayout", "id"));
        this.backLayout = ((RelativeLayout) findViewByName(resources, packageName, "obretor_rp_rl_back", "id"));
        this.dialog1Layout = ((RelativeLayout) findViewByName(resources, packageName, "obretor_rp_rl_dialog1", "id"));
        this.dialog2Layout = ((RelativeLayout) findViewByName(resources, packageName, "obretor_rp_rl_dialog2", "id"));

        this.articleScrollView = (ScrollView) findViewByName(resources, packageName, "obretor_rp_sv_article", "id");
        this.articleText = ((TextView) findViewByName(resources, packageName, "obretor_rp_tv_article", "id"));
        this.articleImage = ((ImageView) findViewByName(resources, packageName, "obretor_rp_iv_article", "id"));

        this.style2Layout = (RelativeLayout) findViewByName(resources, packageName, "obretor_rp_rl_style2layout", "id");
        this.infoflowTitle = ((TextView) findViewByName(resources, packageName, "obretor_rp_infoflow_textview", "id"));
        this.infoflowImage = (ImageView) findViewByName(resources, packageName, "obretor_rp_infoflow_imageview", "id");
        this.infoflowContent = ((TextView) findViewByName(resources, packageName, "obretor_rp_infoflow_content", "id"));

        // All clickable views share this listener; onClick tells them apart by id, so every id
        // here must be distinct.
        this.skipText.setOnClickListener(this);
        this.landingPageImage.setOnClickListener(this);
        this.cancel2Image.setOnClickListener(this);
        this.backLayout.setOnClickListener(this);
        this.messageText.setOnClickListener(this);
        this.cancelImage.setOnClickListener(this);
        this.dialogButton.setOnClickListener(this);
        this.dialogImage.setOnClickListener(this);
        this.style2Layout.setOnClickListener(this);
        this.dialog1Message.setOnClickListener(this);
        this.dialog2Image.setOnClickListener(this);
        // JavaScript is turned on for every screen type, because the web view is set up even when
        // it stays hidden.
        this.webView.setWebViewClient(new WebClient(this));
        this.webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Looks up an id by resource name and throws NullPointerException with the name when the app
     * has no such resource. An id that exists but is not in the inflated layout still makes
     * findViewById return null.
     */
    private View findViewByName(Resources resources, String packageName,
                                String viewName, String type) {
        int id = resources.getIdentifier(viewName, type, packageName);
        if (0 == id) {
            Logger.log("RichpushActivityImpl", "initContentView, " + viewName
                    + " is not found!");
            throw new NullPointerException(viewName
                    + " is not found! please check you layout file.");
        }
        return this.activity.findViewById(id);
    }

    /**
     * The remaining lifecycle hooks are required by IRichpushActivity and do nothing here.
     */
    public void onRestart() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPostResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Deletes the cached file when a path is given, then closes the screen. If the top task holds
     * more than one Activity, for example 3, it only finishes. Otherwise, including a null task
     * list, which counts as 0, it cancels the notification before finishing, unless the Activity
     * is already finishing.
     */
    private void closeWithFile(String filePath) {
        Logger.log("RichpushActivityImpl", "filePath: " + filePath + " ");
        if (!TextUtils.isEmpty(filePath)) {
            Logger.deleteFile(filePath);
        }
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = Logger.getRunningTasks(this.activity);
        int numActivities = (runningTaskInfos == null) ? 0 : runningTaskInfos.get(0).numActivities;
        if (1 < numActivities) {
            this.activity.finish();
        } else if (!this.activity.isFinishing()) {
            MessageSender.cancelNotification(this.activity);
            this.activity.finish();
        }
    }

    /**
     * Parses the payload again, because no parsed copy is kept in a field. An article screen just
     * finishes, a URL screen deletes its image and closes, and an info screen deletes every
     * article image before closing. Popup and landing-page types match no case and do nothing
     * here.
     */
    public void onBackPressed() {
        String richpushDataJson = this.activity.getIntent().getStringExtra("RICHPUSH_ENTITY_JSON");
        RichPushData richpushData = new RichPushData(richpushDataJson);
        if (richpushData == null) {
            this.activity.finish();
            return;
        }
        int clickActionType = richpushData.clickActionType;
        boolean isCustomArticle = this.activity.getIntent().getBooleanExtra("RICHPUSH_ARTICLE_STYLE", false);
        ClickActionType actionType;
        if (isCustomArticle) {
            actionType = ClickActionType.RICHPUSH_INFOMATION_CUSTOM_ARTICLE;
        } else {
            actionType = ClickActionType.fromCode(clickActionType);
        }
        switch (actionType) {
            case RICHPUSH_URL:
                closeWithFile(richpushData.imagePath);
                break;
            case RICHPUSH_INFOMATION:
                // Every article's image file is removed, not only the ones that were opened, since
                // the whole info screen is going away.
                for (Logger article : richpushData.articles) {
                    Logger.deleteFile(article.imagePath);
                }
                closeWithFile(null);
                break;
            case RICHPUSH_INFOMATION_CUSTOM_ARTICLE:
                this.activity.finish();
                break;
        }
    }

    /**
     * A null field never matches. Matching is by id rather than by reference, so any view carrying
     * the same id counts.
     */
    private static boolean isViewMatch(View view, int id) {
        return view == null ? false : view.getId() == id;
    }

    @Override
    public void onClick(View view) {
        // A fresh RichPushData is parsed on each click, so changes that openUrl makes to it never
        // reach the intent of this Activity.
        RichPushData richPushData = new RichPushData(this.activity.getIntent().getStringExtra("RICHPUSH_ENTITY_JSON"));
        // Skip and both cancel icons close the screen. Images open landingUrl, while message texts
        // and the dialog button open clickUrl. The back area acts like the back key, and the
        // style2 block opens article 0.
        if (isViewMatch(this.skipText, view.getId())) {
            closeWithFile(richPushData.imagePath);
        } else if (isViewMatch(this.landingPageImage, view.getId())) {
            openUrl(richPushData, richPushData.landingUrl);
        } else if (isViewMatch(this.messageText, view.getId())) {
            openUrl(richPushData, richPushData.clickUrl);
        } else if (isViewMatch(this.dialogImage, view.getId())) {
            openUrl(richPushData, richPushData.landingUrl);
        } else if (isViewMatch(this.dialogButton, view.getId())) {
            openUrl(richPushData, richPushData.clickUrl);
        } else if (isViewMatch(this.cancelImage, view.getId())) {
            closeWithFile(richPushData.imagePath);
        } else if (isViewMatch(this.backLayout, view.getId())) {
            onBackPressed();
        } else if (isViewMatch(this.style2Layout, view.getId())) {
            openArticle(0);
        } else if (isViewMatch(this.dialog1Message, view.getId())) {
            openUrl(richPushData, richPushData.clickUrl);
        } else if (isViewMatch(this.dialog2Image, view.getId())) {
            openUrl(richPushData, richPushData.landingUrl);
        } else if (isViewMatch(this.cancel2Image, view.getId())) {
            closeWithFile(richPushData.imagePath);
        }
    }

    /**
     * Turns the payload into a URL-type message for the given address and relaunches
     * RichpushActivity with it, then closes this screen. A null payload or an empty address does
     * nothing, so a tap whose URL field is empty is ignored.
     */
    private void openUrl(RichPushData richPushData, String url) {
        if ((richPushData == null) || (TextUtils.isEmpty(url))) {
            return;
        }
        richPushData.url = url;
        richPushData.clickActionType = ClickActionType.RICHPUSH_URL.getCode();
        Intent intent = new Intent();
        intent.setClassName(this.activity, "com.obretor.push.RichpushActivity");
        intent.putExtra("RICHPUSH_ENTITY_JSON", richPushData.toJson());
        this.activity.startActivity(intent);
        // The image is deleted only after the new Activity is started. The new payload still names
        // this path, and the URL screen's back press tries to delete it again.
        Logger.deleteFile(richPushData.imagePath);

        this.activity.finish();
    }

    @Override
    public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
        openArticle(position);
    }

    /**
     * Starts a new RichpushActivity with the unchanged payload, the chosen position and the
     * article flag, which onCreate and onBackPressed both treat as overriding the click action
     * type. This screen is not finished, so the list is still there when the article is closed
     * with back.
     */
    private void openArticle(int position) {
        Logger.log("RichpushActivityImpl", "onItemClick , toArticle, position is :" + position + "．");
        String richpushDataJson = this.activity.getIntent().getStringExtra("RICHPUSH_ENTITY_JSON");
        RichPushData richPushData = new RichPushData(richpushDataJson);
        List<Logger> articles = richPushData.articles;
        if (articles.isEmpty()) {
            return;
        }
        // position must be a valid index into articles; both callers pass a list position or 0.
        Logger article = articles.get(position);
        if (article == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(this.activity, "com.obretor.push.RichpushActivity");
        intent.putExtra("RICHPUSH_ENTITY_JSON", richPushData.toJson());
        intent.putExtra("RICHPUSH_ARTICLE_POSITION", position);
        intent.putExtra("RICHPUSH_ARTICLE_STYLE", true);
        this.activity.startActivity(intent);
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    /**
     * A new payload is not shown in place; a fresh RichpushActivity is started with it, and an
     * empty extra is ignored.
     */
    public void onNewIntent(Intent intent) {
        Log.e("RichpushActivityImpl", "onNewIntent is called~ ");
        String data = intent.getStringExtra("RICHPUSH_ENTITY_JSON");
        if (!TextUtils.isEmpty(data)) {
            Intent intent2 = new Intent();
            intent2.setClassName(this.activity, "com.obretor.push.RichpushActivity");
            intent2.putExtra("RICHPUSH_ENTITY_JSON", data);
            this.activity.startActivity(intent2);
        }
    }
}
