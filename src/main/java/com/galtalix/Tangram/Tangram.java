/*
 * Runs the game's single activity, which shows one screen at a time from a stack kept by
 * MultiViewHolder and caches each screen in a SparseArray keyed by the view-id constants. The home
 * screen is built on resume when the cache is empty, and every other screen is built the first
 * time it is asked for. Screens steer the activity by posting messages to the UiHandler, which
 * selects, pops or feeds data to screens, changes the wallpaper or clears scores. performInit must
 * create the handler and MultiViewHolder before loadViews runs, because the screens and selectView
 * both use them.
 */
package com.galtalix.Tangram;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.galtalix.Tangram.controllers.GameController;
import com.galtalix.Tangram.data.PuzzleStore;
import com.galtalix.Tangram.db.ScoreHelper;
import com.galtalix.Tangram.engine.LocalSettings;
import com.galtalix.Tangram.views.BackgroundView;
import com.galtalix.Tangram.views.CategoriesView;
import com.galtalix.Tangram.views.HomeViewHolder;
import com.galtalix.Tangram.views.LevelsView;
import com.galtalix.Tangram.views.OptionsView;
import com.galtalix.Tangram.views.SliceSelectorView;
import com.galtalix.game.GaltaLixActivity;
import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.ads.BannerMediation;
import com.galtalix.game.ads.FullPageMediation;
import com.galtalix.game.ads.IAd;
import com.galtalix.game.ads.impl.AdSenseBannerAd;
import com.galtalix.game.ads.impl.GaltaLixGamesAd;
import com.galtalix.game.ads.impl.RhythmBannerAd;
import com.galtalix.game.ads.impl.RhythmInterstitialAd;
import com.galtalix.game.engine.SoundEngine;

public class Tangram extends GaltaLixActivity {

    public static final String TAG = Tangram.class.getSimpleName();

    /**
     * Message.what codes that screens post to the activity handler; UiHandler switches on them.
     */
    public static final int SELECT_VIEW_BY_ID_CMD = 300;
    public static final int GO_BACK_CMD = 301;
    public static final int SET_VIEW_DATA_CMD = 302;
    public static final int SET_WALLPAPER_CMD = 303;
    public static final int HIDE_BANNER_CMD = 304;
    public static final int SHOW_BANNER_CMD = 305;
    public static final int GO_BACK_AND_PLAY = 306;
    public static final int AD_HAS_BEEN_SHOWN = 307;
    public static final int RESET_GAME_PROGRESS = 308;

    static final int CMD_REFRESH = 1;
    static final int CMD_HIDE_BANNER = 2;
    static final int CMD_SHOW_BANNER = 3;
    static final int CMD_EXPLICIT_HIDE_BANNER = 4;
    static final int CMD_EXPLICIT_SHOW_BANNER = 5;
    static final int CMD_HIDE_BANNER_INVISIBLE = 6;

    public static final int CHANGE_LAYOUT_VIEW = 5;
    /**
     * Screen ids used as keys in the views cache and as the Integer payload of
     * SELECT_VIEW_BY_ID_CMD; they must differ from one another, because SparseArray.put replaces
     * the entry under an existing key.
     */
    public static final int HOME_VIEW = 1;
    public static final int CHANGE_SET_VIEW = 6;
    public static final int HIGHSCORE_MAIN_VIEW = 7;
    public static final int GAME_VIEW = 2;
    public static final int BACKGROUND_VIEW = 14;
    public static final int SLICE_SELECTOR_VIEW = 15;
    public static final int CATEGORIES_VIEW = 16;

    public static final int NATIONAL_HIGHSCORE_TABLE_VIEW = 8;
    public static final int INTERNATIONAL_HIGHSCORE_TABLE_VIEW = 9;
    public static final int PLAYER_DETAILS_VIEW = 10;
    public static final int TOPSTARS_HIGHSCORE_TABLE_VIEW = 11;
    public static final int ACCOUNT_VIEW = 12;
    public static final int ABOUT_VIEW = 13;

    public static final int OPTIONS_VIEW = 3;
    public static final int LEVELS_VIEW = 4;
    
    /**
     * Self-reposting message that keeps the window fullscreen; its value is kept apart from the
     * 300-range command codes because both go through the same handler.
     */
    public static final int MSG_UPDATE_WINDOW = 17;
    private static final String CHANNEL_ID = "YOUR_ADSENSE_CHANNEL_ID";
    private static final String CLIENT_ID = "YOUR_ADSENSE_CLIENT_ID";
    
    private static final String COMPANY_NAME = "Sample Studio Ltd";   
    /**
     * Created in performInit; the screens and the fullscreen loop both post to it.
     */
    private Handler handler;

    /**
     * Mirrors the top of the MultiViewHolder stack and is set again by selectView and goBack; it
     * stays null until loadViews has run.
     */
    private IViewHolder currentView;
    private GaltaLixApplication app;
    private boolean isActivityPaused;
    private MultiViewHolder multiViewHolder;
    /**
     * Cache of screens that are already built, so each screen is initialized once and reused when
     * it is selected again.
     */
    private SparseArray<IViewHolder> views = new SparseArray<IViewHolder>();

    /**
     * Flag that indicates if is the first start.
     */
    private boolean isFirstStart = true;

    /**
     * Payload for SET_VIEW_DATA_CMD that pairs the target screen id with the data it receives;
     * viewId is unboxed when it is used as a SparseArray key.
     */
    public class DataWrapper {
        Integer viewId;
        Object data;

        public DataWrapper(Integer viewId, Object data) {
            super();
            this.viewId = viewId;
            this.data = data;
        }
    }

    /**
     * Wipes every stored score; the finally block closes the helper even when deleteAll throws.
     */
    private void resetGameProgress() {
        ScoreHelper scoreHelper = new ScoreHelper(this);
        try {
            scoreHelper.deleteAll();
        } finally {
            scoreHelper.close();
        }
    }

    /**
     * Sound is released while paused and reloaded in onResume, and the current screen is told so
     * it can pause its own work.
     */
    protected void onPause() {
        isActivityPaused = true;
        super.onPause();
        SoundEngine.getInstance().release();
        
        if(currentView!=null){
            currentView.onPause();
        }
    }
    
    /**
     * On the first resume currentView is still null, so only loadViews runs, and that step selects
     * and shows the home screen.
     */
    protected void onResume() {
        isActivityPaused = false;
        long start = SystemClock.uptimeMillis();
        super.onResume();
        SoundEngine.getInstance().loadUp((GaltaLixApplication)getApplication());
        if(currentView!=null){
            currentView.onResume();
        }
        // The cache is empty only before the first load, so later resumes keep the screens already
        // built.
        if(views.size()==0){
            loadViews();
        }
        if (Constants.DBG)
            Log.v(TAG, "onResume time: " + (SystemClock.uptimeMillis() - start));
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fullscreen message reposts itself, so it is removed with the activity.
        handler.removeMessages(MSG_UPDATE_WINDOW);
        TangramApp.settings().saveSettings();
        LocalSettings.getInstance().saveSettings();
    }

    /**
     * Only the home screen is built here; the initialize loop covers every cached entry, so a
     * screen added above it would be initialized as well. The home screen is then pushed onto the
     * stack and shown.
     */
    private void loadViews() {
        views.clear();
        
        IViewHolder view;
        view = new HomeViewHolder(handler);
        views.put(HOME_VIEW, view);
        
        // initializing all views
        int size = views.size();
        for (int i = 0; i < size; i++) {
            (views.valueAt(i)).initialize(this);
        }

        // setting up the first view
        selectView(views.get(HOME_VIEW));
        currentView.show(false);
    }
    

    /**
     * Builds one screen on demand and does nothing if the id is already cached. An unknown id
     * leaves view null, so nothing is stored, and the callers' second indexOfKey check then skips
     * the selection.
     */
    private void loadViewById(int viewId) {
        IViewHolder view = null;
        if (views.indexOfKey(viewId) < 0) {
            switch (viewId) { 
            case GAME_VIEW:
                view = new GameController(handler);
                views.put(GAME_VIEW, view);
                break;
            case OPTIONS_VIEW:
                view = new OptionsView(handler);
                views.put(OPTIONS_VIEW, view);
                break;
            case LEVELS_VIEW:
                view = new LevelsView(handler);
                views.put(LEVELS_VIEW, view);
                break;
            case BACKGROUND_VIEW:
                view = new BackgroundView(handler);
                views.put(BACKGROUND_VIEW, view);
                break;
            case SLICE_SELECTOR_VIEW:
                view = new SliceSelectorView(handler);
                views.put(SLICE_SELECTOR_VIEW, view);
                break; 
            case CATEGORIES_VIEW:
                view = new CategoriesView(handler);
                views.put(CATEGORIES_VIEW, view);
                break;              
            }
            if(view!=null){
                view.initialize(this);
            }
        }
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentView != null) {
            currentView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The home screen never receives the back key. Another screen gets the first chance to consume
     * it, and if it returns false the exit dialog opens. Back always returns true, so the system
     * never finishes the activity directly.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if ((currentView != null && currentView.getClass() != HomeViewHolder.class && currentView.onKeyDown(
                    keyCode, event))) {
                result = true;
            } else {
                showExitDialog();
                result = true;
            }
            break;
        default:
            result = (currentView != null && currentView.onKeyDown(keyCode, event)) ? true : super.onKeyDown(keyCode,
                    event);
        }
        return result;
    }

    /**
     * Tells the leaving screen, lets MultiViewHolder pop its stack, and then re-reads the top so
     * that currentView matches it. The callers in UiHandler ignore the returned flag.
     */
    private boolean goBack() {
        if (currentView != null) {
            currentView.onBack();
        }
        
        boolean handled = multiViewHolder.handleBack();
        // get current view
        currentView = multiViewHolder.getView();
        return handled;
    }

    private void setWallpaper(int selWallpaper) {
        ViewGroup frame = (ViewGroup) findViewById(R.id.main);
        // An index outside the table, for example -1 or the table's length, leaves both
        // backgrounds unchanged.
        if (selWallpaper >= 0 && selWallpaper < Constants.bitmap_wallpapers.length) {
            frame.setBackgroundResource(Constants.bitmap_wallpapers[selWallpaper]);

            // The loading splash gets the same drawable, so it matches the main frame.
            findViewById(R.id.loadingSplash).setBackgroundResource(Constants.bitmap_wallpapers[selWallpaper]);
        }
    }

    /**
     * The exit button finishes the activity; cancel, or a touch outside the dialog, only dismisses
     * it.
     */
    private void showExitDialog() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setCancelable(true);
        alertbox.setTitle(R.string.exit_dialog_title);

        alertbox.setPositiveButton(R.string.exit_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alertbox.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertbox.setIcon(R.drawable.icon);
        alertbox.create().show();
    }

    /**
     * Updates currentView before the push, so the handler and key routing see the new screen at
     * once.
     */
    protected void selectView(IViewHolder viewHolder) {
        currentView = viewHolder;
        multiViewHolder.pushView(viewHolder, true);
    }

    protected void performOnNewIntent(Intent intent) {        
    }

    /**
     * An id that loadViewById cannot build is ignored without a change of screen.
     */
    private void selectViewById(int id) {

        if (views.indexOfKey(id) < 0) {
            loadViewById(id);
        }
        if (views.indexOfKey(id) >= 0) {
            selectView(views.get(id));
        }
    }

    @Override
    public String getAdSenseChannelId() {
        return getString(R.string.adsense_channelid);
    }

    @Override
    public String getRhythmAppId() {
        return getString(R.string.rhythmApId);
    }
    
    /**
     * Created in performInit with the no-argument Handler constructor, so it runs messages on that
     * thread's looper and every screen change stays on that thread.
     */
    private class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case MSG_UPDATE_WINDOW:
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Reposting makes this repeat every 1000 ms until onDestroy removes it.
                handler.sendEmptyMessageDelayed(MSG_UPDATE_WINDOW, 1000);
                break;
            case SELECT_VIEW_BY_ID_CMD:
                selectViewById((Integer) msg.obj);
                break;
            case GO_BACK_CMD:
                goBack();
                break;
            // Data can reach a screen before it is ever shown; building it first means a later
            // SELECT_VIEW_BY_ID_CMD with the same id finds this same instance holding the data.
            case SET_VIEW_DATA_CMD: {
                DataWrapper dataWrapper = (DataWrapper) msg.obj;
                if (views.indexOfKey(dataWrapper.viewId) < 0) {
                    loadViewById(dataWrapper.viewId);
                }
                if (views.indexOfKey(dataWrapper.viewId) >= 0) {
                    views.get(dataWrapper.viewId).setData(dataWrapper.data);
                }
            }
                break;
            // Pops two screens and then pushes the game; because GAME_VIEW is cached after its
            // first build, the existing GameController instance is reused.
            case GO_BACK_AND_PLAY:
                goBack();
                goBack();
                selectViewById(GAME_VIEW);
                break;
            // arg1 carries the wallpaper index and goes through the range check in setWallpaper.
            case SET_WALLPAPER_CMD:
                setWallpaper(msg.arg1);
                break;
            case RESET_GAME_PROGRESS:
                resetGameProgress();
                break;
            }
        }
    };

    @Override
    protected void performInit() {
        // The layout must be set before any findViewById call, and the settings must be loaded
        // before setWallpaper reads the selected wallpaper.
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        setContentView(R.layout.main);
        ViewGroup root = ((ViewGroup) findViewById(R.id.mainframe));  
        LocalSettings settings = LocalSettings.getInstance();
        settings.loadSettings(this);
        setWallpaper(LocalSettings.getInstance().getSelectedWallpaper());        

        // The handler is created before the first fullscreen message is posted below.
        this.handler = new UiHandler();
        this.multiViewHolder = new MultiViewHolder(this, root);        
        ResourceCache.getInstance().loadResources(this);        
        app = ((GaltaLixApplication)getApplication());
        PuzzleStore.preloadAll(this);
        // keep re-applying the fullscreen flag every second
        handler.sendEmptyMessageDelayed(MSG_UPDATE_WINDOW,1000);
    }

    
    /**
     * The splash is made visible before the base class runs its launch sequence; showMainScreen
     * hides it again.
     */
    @Override
    public void showAppLaunch() {        
        findViewById(R.id.loadingSplash).setVisibility(View.VISIBLE);
        super.showAppLaunch();
    }
    
    @Override
    public BannerMediation createBannerMediation() {
        return new SweepBannerMediation();
    }

    @Override
    protected int getAppLaunchAdId() {
        return R.id.app_launch;
    }
    
    @Override
    protected ViewGroup getAppLaunchContainer() {
        return (ViewGroup) findViewById(R.id.applaunch_ad_container);
    }
    
    /**
     * Only the first call does more than hide the splash; the home screen is pushed only when
     * showOnlyRoot returns false.
     */
    @Override
    protected void showMainScreen() {
        findViewById(R.id.loadingSplash).setVisibility(View.GONE);
        if (isFirstStart) {
            isFirstStart = false;
            if (!multiViewHolder.showOnlyRoot()) {
                selectView(views.get(HOME_VIEW));
            }
        }
    }

    @Override
    protected FullPageMediation createFullPageMediation() {
        return new SweepFullPageMediation();
    }

    /**
     * Registers two banners, at slots 0 and 1. The test-mode flag is parsed with Boolean.valueOf,
     * so it is true only when the resource reads "true", ignoring case, and false for any other
     * text.
     */
    private class SweepBannerMediation extends BannerMediation {

        @Override
        protected void performInitializationOfBanners() {
            IAd banner = new RhythmBannerAd();

            banner.init((ViewGroup) findViewById(R.id.rhythmBannerWrapper), R.id.banner);
            addBanner(0, banner);

            AdSenseBannerAd adSenseBanner = new AdSenseBannerAd();
            adSenseBanner.init((ViewGroup) findViewById(R.id.adSenseBannerWrapper), R.id.adview, Boolean.valueOf(getString(R.string.adsense_test_mode)).booleanValue());
            addBanner(1, adSenseBanner);
        }

    }

    /**
     * Puts both full-page ads in the same wrapper, at slots 0 and 1; findTitle reaches the outer
     * activity for the shared title view.
     */
    private class SweepFullPageMediation extends FullPageMediation {
       
        @Override
        protected void performInitializationOfBanners() {
            IAd ad = new RhythmInterstitialAd();
            ad.init((ViewGroup) findViewById(R.id.fullPageAdWrapper), R.id.rhythmFullPage);
            addBanner(0, ad);
            
            ad = new GaltaLixGamesAd();
            ad.init((ViewGroup) findViewById(R.id.fullPageAdWrapper), R.id.afBannerAd);
            addBanner(1,  ad);           
        }

        @Override
        protected TextView findTitle() {
            return (TextView) Tangram.this.findViewById(R.id.adTitle);
        }

        
    }

}
