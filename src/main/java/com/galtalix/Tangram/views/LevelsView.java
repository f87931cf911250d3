/*
 * Shows a grid of the levels in the current package, each cell with a thumbnail, a name and, in
 * challenge mode, a completion time. Completion records are read through ScoreHelper when the
 * adapter is built and read again on every show. The "levels" shared preferences hold currentLevel
 * and loadFromGame. show restores the grid selection, a click saves the chosen position and sends
 * GO_BACK_CMD or GO_BACK_AND_PLAY after 500 ms, and back sends GO_BACK_CMD. prefs is first
 * assigned in show, so show must run before any click or back key.
 */
package com.galtalix.Tangram.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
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
import com.galtalix.Tangram.db.LevelRecord;
import com.galtalix.Tangram.db.ScoreHelper;
import com.galtalix.Tangram.engine.LocalSettings;
import com.galtalix.game.GaltaLixApplication;

import java.util.List;

public class LevelsView extends DefaultViewHolder implements AdapterView.OnItemClickListener {

	GridView inningView;
	GaltaLixApplication app;
	Context mContext;
	private View view;
	private boolean loadFromGame = false;
	private boolean animationSupported = true;

	TextView levelName;

	SharedPreferences prefs;

	private FrameLayout home_bottom;
	private Animation action_slide_up;
	private Animation action_slide_down;

	GridAdapter adapter;

	public LevelsView(Handler parentHandler) {
		super(parentHandler);
	}
	
	@Override
	public View getView() {
		return view;
	}


	@Override
	public void initialize(Activity activity) {
		mContext = activity;

		view = LayoutInflater.from(activity).inflate(R.layout.levels, null);
		// The root view stays out of focus while the grid takes it, so the selection highlight
		// lands on the grid.
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		
		inningView = (GridView) view.findViewById(R.id.GridView01);
		inningView.setSelector(R.drawable.list_item_selector);
		adapter = new GridAdapter(activity);

		inningView.setAdapter(adapter);

		inningView.setFocusable(true);
		inningView.setFocusableInTouchMode(true);
		inningView.setOnItemClickListener(this);

		home_bottom = (FrameLayout) view.findViewById(R.id.home_bottom);

		action_slide_up = AnimationUtils.loadAnimation(activity, R.anim.action_slide_up);
		action_slide_down = AnimationUtils.loadAnimation(activity, R.anim.action_slide_down);

		levelName = (TextView) view.findViewById(R.id.level_name);
	}

	@Override
	public void show(boolean fromButtonPress) {
		PuzzleStore.unBuildAllPuzzle();
		// onItemClick and doBack use this prefs field, so calling them before any show would find
		// it null.
		prefs = mContext.getSharedPreferences("levels", Context.MODE_PRIVATE);
		int currentLevel = prefs.getInt("currentLevel", -1);

		levelName.setText(PuzzleStore.getPackageName(LocalSettings.getInstance().getCurrentPackage()));

		// A value of -1 means no level has been saved yet; requestFocusFromTouch lets the
		// selection highlight show in touch mode.
		if (currentLevel != -1) {
			inningView.requestFocusFromTouch();
			inningView.setSelection(currentLevel);
		}

		showAnimation();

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

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		inningView.requestFocusFromTouch();

		// The flag is read before it is reset, so it is one-shot: it picks GO_BACK_CMD or
		// GO_BACK_AND_PLAY for this click only.
		loadFromGame = prefs.getBoolean("loadFromGame", false);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("currentLevel", position);
		editor.putBoolean("loadFromGame", false);
		editor.commit();

		hideAnimation();

		// Both commands wait a fixed 500 ms, whether or not animations are enabled.
		if (loadFromGame) {
			handler.sendEmptyMessageDelayed(Tangram.GO_BACK_CMD, 500);
		} else {
			handler.sendEmptyMessageDelayed(Tangram.GO_BACK_AND_PLAY, 500);
		}
	}

	/**
	 * Returns true for every key, so all keys are consumed here; only BACK does anything.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			doBack();
			break;
		}
		return true;
	}

	/**
	 * The cell count comes from PuzzleStore, not from mData. mData holds records only for levels
	 * that have one, found by level number, so a level without a record shows as not completed.
	 */
	private class GridAdapter extends BaseAdapter {
		private Context mContext;
		private List<LevelRecord> mData;

		public ScoreHelper helper;

		private boolean gameModeChallange = false;

		private LayoutInflater mInflater;

		public GridAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(context);

			gameModeChallange = LocalSettings.getInstance().getGameModeChallenge();

			try {
				// Mode 0 reads the normal records and 1 the challenge records for the current
				// package.
				int gameMode = 0;

				if (gameModeChallange) {
					gameMode = 1;
				}

				helper = new ScoreHelper(this.mContext);
				mData = helper.selectAll(gameMode, LocalSettings.getInstance().getCurrentPackage());
			} finally {
				helper.close();
			}
		}

		public void updateState() {
			// The list is then replaced by a fresh query, and notifyDataSetChanged makes the grid
			// rebind every visible cell with the new mode and records.
			mData.clear();

			gameModeChallange = LocalSettings.getInstance().getGameModeChallenge();

			try {
				int gameMode = 0;

				if (gameModeChallange) {
					gameMode = 1;
				}

				helper = new ScoreHelper(this.mContext);
				mData = helper.selectAll(gameMode, LocalSettings.getInstance().getCurrentPackage());
			} finally {
				helper.close();
			}

			notifyDataSetChanged();
		}

		/**
		 * Linear scan that returns the record whose level equals the argument, or null; with
		 * records for levels 0 and 3, asking for 2 gives null.
		 */
		private LevelRecord getLevelRecordFor(int level) {
			LevelRecord ret = null;

			for (int i = 0; i < mData.size(); i++) {
				ret = mData.get(i);

				if (ret.getLevel() == level) {
					break;
				}

				ret = null;
			}

			return ret;
		}

		public int getCount() {
			return PuzzleStore.getLevelCount(LocalSettings.getInstance().getCurrentPackage());
		}

		/**
		 * Returns the position as text, so 7 gives "7".
		 */
		public Object getItem(int position) {
			return position + "";
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.grid_view, null);
				// Every cell is forced to 120 by 160 pixels.
				convertView.setLayoutParams(new AbsListView.LayoutParams(120, 160));
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.gridImage);
				holder.textView = (TextView) convertView.findViewById(R.id.gridTime);
				holder.textName = (TextView) convertView.findViewById(R.id.gridName);
				holder.imageHint = (ImageView) convertView.findViewById(R.id.gridHint);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Puzzle puzzle = PuzzleStore.getPuzzleByNumber(LocalSettings.getInstance().getCurrentPackage(), position);

			// Prebuilt at 320 by 480, then drawn as an 80 by 120 bitmap, a quarter of each side.
			puzzle.preBuild(320, 480, false);

			LevelRecord rec = this.getLevelRecordFor(position);

			if (rec == null) {
				Bitmap bitmap = puzzle.getBitmap(80, 120, Color.WHITE);

				holder.imageView.setImageBitmap(bitmap);

				holder.imageView.setBackgroundResource(R.drawable.level_not_complete_back);

				// We have no completion record for this level.
				holder.textView.setText("");
			} else {
				// A level with a record gets a yellow thumbnail and the completed background; one
				// without gets white and the not-complete background.
				Bitmap bitmap = puzzle.getBitmap(80, 120, Color.YELLOW);

				holder.imageView.setImageBitmap(bitmap);

				holder.imageView.setBackgroundResource(R.drawable.level_complete_back);

				// The time is shown only in challenge mode; in normal mode the text is cleared so
				// a recycled cell shows no stale time.
				if (this.gameModeChallange) {
					holder.textView.setText(rec.getTimeText());
				} else {
					holder.textView.setText("");
				}
			}

			holder.textName.setText(puzzle.getName());

			// The hint icon shows on the first five levels (0 to 4) and then on every fifth, so 9
			// and 14 are visible while 7 is not.
			if (position % 5 == 4 || position < 5) {
				holder.imageHint.setVisibility(View.VISIBLE);
			} else {
				holder.imageHint.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Kept in the cell's tag so a recycled cell needs no findViewById calls.
		 */
		public class ViewHolder {
			public ImageView imageView;
			public TextView textView;
			public TextView textName;
			public ImageView imageHint;
		}

	}

	/**
	 * Clears loadFromGame, then returns via GO_BACK_CMD after 450 ms, or immediately when
	 * animations are off.
	 */
	private void doBack() {
		hideAnimation();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("loadFromGame", false);
		editor.commit();
		
		if (animationSupported) {
			handler.sendEmptyMessageDelayed(Tangram.GO_BACK_CMD, 450);
		} else {
			handler.sendEmptyMessage(Tangram.GO_BACK_CMD);
		}
	}
}
