/*
 * Shows a grid of puzzle packages, each cell with a thumbnail, the package name and how many of
 * its levels are solved in the current game mode. initialize inflates the layout and connects the
 * grid to the inner adapter. show unbuilds all puzzles, plays the slide-down animation and rebinds
 * the cells. Tapping a cell stores the package number in LocalSettings and then asks the parent
 * handler to switch to the levels view, while Back sends GO_BACK_CMD. initialize must come before
 * show, clicks and key events, since they all use the views it creates.
 */
package com.galtalix.Tangram.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalix.Tangram.R;
import com.galtalix.Tangram.Tangram;
import com.galtalix.Tangram.data.Puzzle;
import com.galtalix.Tangram.data.PuzzleStore;
import com.galtalix.Tangram.db.ScoreHelper;
import com.galtalix.Tangram.engine.LocalSettings;
import com.galtalix.game.GaltaLixApplication;

public class CategoriesView extends DefaultViewHolder implements AdapterView.OnItemClickListener
{
	GridView inningView;
	Context mContext;

	GaltaLixApplication app;

	private Animation action_slide_up;
	private Animation action_slide_down;
	private FrameLayout					home_bottom;

	/**
	 * Never changed here, so both animations always run and doBack always takes the delayed path.
	 */
	private boolean animationSupported = true;

	private View view;

	GridView homescoreView;
	GridAdapter adapter;

	public CategoriesView(Handler parentHandler)
	{
		super(parentHandler);
	}

	@Override
	public View getView()
	{
		return view;
	}

	@Override
	public void initialize(final Activity ctx)
	{
		view = LayoutInflater.from(ctx).inflate(R.layout.categories_view, null);

		// The root view is not focusable while the grid is, so focus and key navigation land on
		// the grid.
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);

		inningView = (GridView) view.findViewById(R.id.GridView01);
		inningView.setSelector(R.drawable.list_item_selector); 

		adapter = new GridAdapter(ctx);

		inningView.setAdapter(adapter);
		inningView.setFocusable(true);
		inningView.setFocusableInTouchMode(true);
		inningView.setOnItemClickListener(this);

		home_bottom = (FrameLayout) view.findViewById(R.id.home_bottom);

		action_slide_up = AnimationUtils.loadAnimation(ctx, R.anim.action_slide_up);
		action_slide_down = AnimationUtils.loadAnimation(ctx, R.anim.action_slide_down);

		
	}

	@Override
	public void show(boolean clearBackStack)
	{
		PuzzleStore.unBuildAllPuzzle();
		inningView.requestFocusFromTouch();
		showAnimation();
		// notifyDataSetChanged makes the visible cells rebind, which reads the solved counts from
		// the database again.
		adapter.updateState();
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

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{

		inningView.requestFocusFromTouch();

		// Packages are numbered from 1, so grid position 0 selects package 1.
		LocalSettings.getInstance().setCurrentPackage(position + 1);

		hideAnimation();

		// переход к списку уровней выбранного пакета
		Message msg = handler.obtainMessage(Tangram.SELECT_VIEW_BY_ID_CMD, Tangram.LEVELS_VIEW);
		// The 500 ms delay lets the slide-up animation play before the view switches. Unlike
		// doBack, this path does not check animationSupported.
		handler.sendMessageDelayed(msg, 500);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			doBack();

			break;

		default:
			break;
		}

		// Returns true for every key, so the key is consumed even when it is not Back.
		return true;
	}

	private void doBack() {
		hideAnimation();
		// The delay lets the hide animation run. When animation is off, GO_BACK_CMD is sent at
		// once.
		if (animationSupported) {

			handler.sendEmptyMessageDelayed(Tangram.GO_BACK_CMD, 450);
		} else {
			handler.sendEmptyMessage(Tangram.GO_BACK_CMD);
		}
	}

	private class GridAdapter extends BaseAdapter
	{

	    private Context					mContext;
	    private LayoutInflater			mInflater;

	    public ScoreHelper helper;

	    public GridAdapter(Context context)
	    {
	        mContext = context;
	        mInflater = LayoutInflater.from(context);
	    }
	    
	    public void updateState() {
	    	notifyDataSetChanged();
	    }

	    /**
	     * Mode 1 is challenge and 0 is the other mode. Each call opens a new ScoreHelper and
	     * closes it in finally, so no database handle stays open between cells.
	     */
	    private int getCompletedLevelsCount(int packNumber) {
	    	int ret = 0;

			try {
		        int mode = 0;
		        if (LocalSettings.getInstance().getGameModeChallenge()) mode = 1;
	        	
				helper = new ScoreHelper(mContext);
				ret = helper.getCompletedLevel(mode, packNumber);
			}

			finally {
				helper.close();
			}

			return ret;
		}

	    public int getCount()
	    {
	        return PuzzleStore.getPackagesCount();
	    }

	    public Object getItem(int position)
	    {
	        // Returns the position as text. The click handler works from the position itself and
	        // does not use this value.
	        return "" + position;
	    }

	    public long getItemId(int position)
	    {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        ViewHolder holder;
	        if (convertView == null)
	        {
	            convertView = mInflater.inflate(R.layout.package_view, null);
	            // Each cell has a fixed size of 120 by 160 pixels.
	            convertView.setLayoutParams(new AbsListView.LayoutParams(120, 160));

	            holder = new ViewHolder();
	            holder.imageView = (ImageView) convertView.findViewById(R.id.gridImage);
	            holder.textView = (TextView) convertView.findViewById(R.id.gridTime);
	            holder.textName = (TextView) convertView.findViewById(R.id.gridName);
	            convertView.setTag(holder);
	        } else
	        {
	            // A recycled cell reuses the holder stored in its tag, which avoids repeating the
	            // findViewById lookups.
	            holder = (ViewHolder) convertView.getTag();
	        }

	        // The thumbnail comes from the puzzle fetched with position+1 and 0, prebuilt at
	        // 320x480 and rendered into a 160x240 bitmap. This work is repeated every time a cell
	        // is bound.
	        Puzzle puzzle = PuzzleStore.getPuzzleByNumber(position + 1, 0);
	        puzzle.preBuild(320, 480, false);
	        Bitmap bitmap = puzzle.getBitmap(160, 240, -1);

	        holder.imageView.setImageBitmap(bitmap);
	        holder.imageView.setBackgroundResource(R.drawable.level_package);

			// The count is queried on every bind, so scrolling reads from the database once per
			// cell shown.
			int count = getCompletedLevelsCount(position + 1);

			// A package with 3 solved levels out of 20 shows "solved 3 of 20".
			holder.textView.setText("solved " + count + " of " + PuzzleStore.getLevelCount(position + 1));
			holder.textName.setText(PuzzleStore.getPackageName(position + 1));

	        return convertView;
	    }

	    public class ViewHolder
	    {
	        public ImageView imageView;
	        public TextView textView;
	        public TextView textName;
	    }
	}

}
