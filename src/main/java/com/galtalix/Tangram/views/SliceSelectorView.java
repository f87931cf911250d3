/*
 * Lets the user pick a floor texture from a cover flow of thumbnails. initialize() inflates the
 * layout, attaches an empty adapter and queues a background task; the task decodes each wallpaper
 * resource and posts it to uiHandler, which appends it to the adapter. A click stores the item's
 * position through LocalSettings.setSelectedLayout, the same index ShapeView.initialize switches
 * on, so thumbnail order must match that index. A pick or a Back press sends GO_BACK_CMD to the
 * handler given to the constructor.
 */
package com.galtalix.Tangram.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import com.galtalix.Tangram.Constants;
import com.galtalix.Tangram.R;
import com.galtalix.Tangram.Tangram;
import com.galtalix.Tangram.TangramApp;
import com.galtalix.Tangram.engine.LocalSettings;
import com.galtalix.Tangram.widgets.CoverFlow;
import com.galtalix.game.engine.SoundEngine;
import com.galtalix.game.http.BaseTask;

import java.util.ArrayList;

/**
 * Shows the wallpapers in a cover flow. Picking one stores its position as the selected layout and
 * sends GO_BACK_CMD to the owner's handler.
 */
public class SliceSelectorView extends DefaultViewHolder implements AdapterView.OnItemClickListener {

    /**
     * Message code the loader task uses to hand each decoded thumbnail to uiHandler.
     */
    static final int CMD_ADD_WALLPAPER_ITEM = 500;

    /**
     * Tag value set on every thumbnail view; onItemClick acts only on views carrying it.
     */
    static final int WALLPAPER_OPTION = 3;

    private View view;

    private CoverFlow wallpapers;

    private FrameLayout home_bottom;

    WallpapersAdapter adapter;

    private Animation action_slide_up;

    private Animation action_slide_down;

    private boolean animationSupported = true;

    public SliceSelectorView(Handler handler) {
        super(handler);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void initialize(Activity ctx) {
        view = LayoutInflater.from(ctx).inflate(R.layout.slice_selector_view, null);

        home_bottom = (FrameLayout) view.findViewById(R.id.home_bottom);

        wallpapers = (CoverFlow) view.findViewById(R.id.slice_selector);
        adapter = new WallpapersAdapter(ctx);
        wallpapers.setAdapter(adapter);
        // A negative spacing makes neighbouring thumbnails overlap by 25 px.
        wallpapers.setSpacing(-25);
        // The adapter is still empty at this point because thumbnails arrive asynchronously, so
        // show() applies the selection again.
        wallpapers.setSelection(LocalSettings.getInstance().getSelectedLayout(), true);
        wallpapers.setAnimationDuration(1000);

        action_slide_up = AnimationUtils.loadAnimation(ctx, R.anim.action_slide_up);
        action_slide_down = AnimationUtils.loadAnimation(ctx, R.anim.action_slide_down);

        wallpapers.setOnItemClickListener(this);

        ((TangramApp) ctx.getApplication()).addTask(new BaseTask() {
            @Override
            protected void onRun() throws Throwable {
                try {
                    // One 16 KB scratch buffer serves every decode in the loop as inTempStorage,
                    // which only works because the decodes run one after another on this task's
                    // thread. If any decode throws, the loop stops and the later thumbnails are
                    // never added.
                    byte[] buff = new byte[16 * 1024];

                    int[] wallpapers = Constants.bitmap_floors;

                    Resources res = ctx.getResources();
                    for (int i = 0; i < wallpapers.length; i++) {
                        BitmapFactory.Options op = new BitmapFactory.Options();
                        // inSampleSize 2 halves both dimensions, so a 512x512 resource decodes to
                        // 256x256, a quarter of the pixels.
                        op.inSampleSize = 2;
                        op.inTempStorage = buff;

                        Bitmap orig = BitmapFactory.decodeResource(res, wallpapers[i], op);
                        // The adapter is not touched from this background thread. Messages are
                        // handled in sending order, so each adapter position equals its index in
                        // Constants.bitmap_floors.
                        Message msg = uiHandler.obtainMessage(CMD_ADD_WALLPAPER_ITEM, new BitmapDrawable(
                                orig));
                        msg.sendToTarget();
                    }
                } catch (Throwable e) {

                }
            }
        });
    }

    /**
     * Created without an explicit looper, so it handles messages on the looper of the thread that
     * constructs this object, and adapter changes happen there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_ADD_WALLPAPER_ITEM:
                    Drawable d = (Drawable) msg.obj;
                    adapter.addDrawable(d);
                    break;
            }
        }
    };

    @Override
    public void show(boolean back) {
        showAnimation();
        wallpapers.setSelection(LocalSettings.getInstance().getSelectedLayout(), true);
        showAnimation();
    }

    private void showAnimation() {
        if (animationSupported) {
            home_bottom.startAnimation(action_slide_down);
        }
    }

    private void hideAnimation() {
        if (animationSupported) {
            home_bottom.startAnimation(action_slide_up);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getView tags every item WALLPAPER_OPTION, so any thumbnail passes. An untagged view
        // would make the unboxing cast throw.
        switch ((Integer) view.getTag()) {
            case WALLPAPER_OPTION:
                LocalSettings.getInstance().setSelectedLayout(position);

                SoundEngine.getInstance().playSFX(R.raw.swoosh4hit);

                // Unlike doBack, a pick sends GO_BACK_CMD at once, without the slide-up animation.
                handler.sendEmptyMessage(Tangram.GO_BACK_CMD);
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                doBack();
                break;
        }
        // Returning true for every key code consumes all key presses, not only Back.
        return true;
    }

    private void doBack() {
        hideAnimation();
        if (animationSupported) {
            // The 450 ms delay lets the slide-up animation play before the owner acts on
            // GO_BACK_CMD.
            handler.sendEmptyMessageDelayed(Tangram.GO_BACK_CMD, 450);
        } else {
            handler.sendEmptyMessage(Tangram.GO_BACK_CMD);
        }
    }

    private class WallpapersAdapter extends BaseAdapter {

        private Context ctx;

        private ArrayList<Drawable> drawables = new ArrayList<Drawable>();

        public WallpapersAdapter(Context ctx) {
            this.ctx = ctx;
        }

        void addDrawable(Drawable d) {
            drawables.add(d);
            // Tells the cover flow that the count grew, so it requests a view for the new item.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return drawables.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position, not the drawable.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view when one is given. New views get fixed 163x159 px gallery
            // params, FIT_XY stretching and the tag onItemClick checks.
            ImageView item = (ImageView) convertView;
            if (item == null) {
                item = new ImageView(ctx);
                item.setLayoutParams(new Gallery.LayoutParams(163, 159));
                item.setScaleType(ImageView.ScaleType.FIT_XY);
                item.setTag(WALLPAPER_OPTION);
            }

            // If the position is beyond the loaded list, the view keeps whatever image it already
            // had.
            if (drawables.size() > position) {
                Drawable d = drawables.get(position);
                item.setImageDrawable(d);
            }
            return item;
        }
    }
}
