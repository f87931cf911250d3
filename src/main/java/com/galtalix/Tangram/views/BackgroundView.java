/*
 * Shows a cover-flow picker of wallpaper previews and reports the choice through the inherited
 * handler. initialize inflates the layout and queues a task on the application. That task decodes
 * each wallpaper at reduced size and posts it to uiHandler, which appends it to the adapter, so
 * previews appear one at a time. A click stores the position in LocalSettings and sends
 * SET_WALLPAPER_CMD. Back plays the slide-up animation and then sends GO_BACK_CMD. initialize must
 * run before show, getView or key handling, since they use the views it creates.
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

public class BackgroundView extends DefaultViewHolder implements AdapterView.OnItemClickListener
{

	private View view;
	private CoverFlow wallpapers;
	private Animation action_slide_up;
	private Animation action_slide_down;

	static final int CMD_ADD_WALLPAPER_ITEM = 500;

	WallpapersAdapter adapter;

	private FrameLayout home_bottom;

	private boolean animationSupported = true;

	static final int WALLPAPER_OPTION = 3;

	/**
	 * Built without a looper argument, this handler runs messages on the thread that constructed
	 * the view, so adapter changes happen there rather than on the decoding thread.
	 */
	private Handler uiHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case CMD_ADD_WALLPAPER_ITEM:
				Drawable d = (Drawable) msg.obj;
				adapter.addDrawable(d);
				break;
			}
		}
	};

	public BackgroundView(Handler handler)
	{
		super(handler);
	}

	@Override
	public View getView()
	{
		return view;
	}

	@Override
	public void initialize(final Activity ctx)
	{
		view = LayoutInflater.from(ctx).inflate(R.layout.background_view, null);
		home_bottom = (FrameLayout)view.findViewById(R.id.home_bottom);

		action_slide_up = AnimationUtils.loadAnimation(ctx, R.anim.action_slide_up);
		action_slide_down = AnimationUtils.loadAnimation(ctx, R.anim.action_slide_down);

		wallpapers = (CoverFlow) view.findViewById(R.id.wallpapers);
		adapter = new WallpapersAdapter(ctx);
		wallpapers.setAdapter(adapter);
		// A negative spacing overlaps neighbouring items by 25 pixels, which stacks the previews.
		wallpapers.setSpacing(-25);
		wallpapers.setAnimationDuration(1000);

		wallpapers.setOnItemClickListener(this);

		// Decode downscaled wallpaper previews in the background and hand them to the UI thread
		((TangramApp) ctx.getApplication()).addTask(new BaseTask()
		{
			@Override
			protected void onRun() throws Throwable
			{
				try 
				{ 
					Bitmap orig;
					BitmapFactory.Options op;
					byte[] buff = new byte[16384];

					int[] wallpapers = Constants.bitmap_wallpapers;
					Resources res = ctx.getResources();
					for (int i = 0; i < wallpapers.length; i++)
					{
						op = new BitmapFactory.Options();
						// A sample size above 1 decodes a reduced image, so the previews take far
						// less memory than full wallpapers.
						op.inSampleSize = 3;
						// One 16 KB scratch buffer is shared by every decode, which works because
						// the decodes run one after another in this task.
						op.inTempStorage = buff;
						
						orig = BitmapFactory.decodeResource(res, wallpapers[i], op);
						// Messages are sent in array order, so adapter position i matches
						// Constants.bitmap_wallpapers index i. The catch ends the loop at the
						// first throw, so wallpapers after that point never appear.
						Message msg = uiHandler.obtainMessage(CMD_ADD_WALLPAPER_ITEM, new BitmapDrawable(orig));
						msg.sendToTarget();
					}
				}
				catch (Throwable e) 
				{  
					
				}
			}
		});
	}

	@Override
	public void show(boolean back)
	{
		showAnimation();
		// The saved wallpaper index is used directly as the gallery position, which relies on
		// positions matching the resource array order.
		wallpapers.setSelection(LocalSettings.getInstance().getSelectedWallpaper(), true);
		showAnimation();
	}

	private void showAnimation()
	{
		if (animationSupported)
		{
			home_bottom.startAnimation(action_slide_down);
		}
	}

	private void hideAnimation()
	{
		if (animationSupported)
		{
			home_bottom.startAnimation(action_slide_up);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// getView tags every fresh item with WALLPAPER_OPTION, so a click on any preview takes
		// this branch.
		switch ((Integer) view.getTag())
		{
		case WALLPAPER_OPTION:
		{
			// The same position is saved and sent in arg1, so the owner and a later show agree on
			// which wallpaper is selected.
			LocalSettings.getInstance().setSelectedWallpaper(position);
			SoundEngine.getInstance().playSFX(R.raw.swoosh4hit);

			Message msg = handler.obtainMessage(Tangram.SET_WALLPAPER_CMD);
			msg.arg1 = position;
			handler.sendMessage(msg);

			break;
		}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
		{
			doBack();
			break;
		}
		}
		// Reports every key as consumed, whether or not it is Back.
		return true;
	}

	private void doBack()
	{
		hideAnimation();

		if (animationSupported)
		{
			// The delay lets the slide-up animation play before the owner handles GO_BACK_CMD.
			// Without animation it is sent at once.
			handler.sendEmptyMessageDelayed(Tangram.GO_BACK_CMD, 450);
		}
		else
		{
			handler.sendEmptyMessage(Tangram.GO_BACK_CMD);
		}
	}

	/**
	 * Lists the decoded previews in arrival order; getItem and getItemId both return the position,
	 * not the drawable.
	 */
	private class WallpapersAdapter extends BaseAdapter
	{
		private ArrayList<Drawable> drawables = new ArrayList<Drawable>();
		private Context ctx;

		public WallpapersAdapter(Context ctx)
		{
			this.ctx = ctx;
		}

		void addDrawable(Drawable d)
		{
			drawables.add(d);
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return drawables.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled view already has its size, scale type and tag, so only a fresh one needs
			// setting up.
			ImageView item = (ImageView) convertView;

			if (item == null)
			{
				item = new ImageView(ctx);
				// Each slot is 160 by 240 pixels, and FIT_XY stretches the preview to fill it
				// whatever its aspect ratio.
				item.setLayoutParams(new Gallery.LayoutParams(160, 240));
				item.setScaleType(ImageView.ScaleType.FIT_XY);
				item.setTag(WALLPAPER_OPTION);
			}

			if (drawables.size() > position)
			{
				Drawable d = drawables.get(position);
				item.setImageDrawable(d);
			}

			return item;
		}
	};

}
