/*
 * Builds the main menu from a layout, wires its five buttons to one click handler, and plays
 * staggered animations as the menu appears and leaves. initialize must run before show or onClick,
 * because it loads the animations and looks up the views both of them use. A click on start,
 * levels or options plays the exit animation and then posts a view-selection message to the parent
 * handler after a delay, so the switch lands once the buttons have moved. buttonPressed blocks
 * further clicks until show clears it. Share opens a dialog listing apps that accept plain text,
 * and more games opens a market search.
 */
package com.galtalix.Tangram.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalix.Tangram.R;
import com.galtalix.Tangram.Tangram;
import com.galtalix.Tangram.ResourceCache;
import com.galtalix.game.GaltaLixActivity;
import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.engine.SoundEngine;

import java.util.Collections;
import java.util.List;

public class HomeViewHolder extends DefaultViewHolder implements View.OnClickListener {
	private View homeView;
	private Activity ctx;
	private ImageView home_bottom;
	/**
	 * Starts true so the first showAnimation only clears it and skips the slide-down of the bottom
	 * image; every later show slides it down.
	 */
	private boolean home_bottom_disabled = true;
	private Button startGame;
	private Button levels;
	private Button options;
	private Button share;
	private Button moreGames;

	/**
	 * Each button gets its own Animation instance so each can carry its own start offset; A is
	 * played by showAnimation, B by hideAnimation.
	 */
	private Animation actionA1, actionA2, actionA3, actionA4, actionA5;
	private Animation actionB1, actionB2, actionB3, actionB4, actionB5;
	private Animation action_slide_up;
	private Animation action_slide_down;

	private final int duration = 500;
	/**
	 * Delay, in ms, between a click and the view-change message, giving the 1000 ms exit animation
	 * time to play.
	 */
	private final int duration2 = 1000;

	/**
	 * When false, no animations are loaded or started and the messages go out with no delay.
	 */
	private boolean animationSupported = true;
	/**
	 * Set by hideAnimation and cleared by show; while true, onClick ignores every button, so a
	 * double tap cannot queue two view switches.
	 */
	private boolean buttonPressed = false;

	public HomeViewHolder(Handler parentHandler) {
		super(parentHandler);
	}

	@Override
	public View getView() {
		return homeView;
	}

	@Override
	public void initialize(Activity activity) {
		ctx = activity;

		if (animationSupported) {
			actionA1 = AnimationUtils.loadAnimation(activity, R.anim.action_a_err);
			actionA2 = AnimationUtils.loadAnimation(activity, R.anim.action_a_err);
			actionA3 = AnimationUtils.loadAnimation(activity, R.anim.action_a_err);
			actionA4 = AnimationUtils.loadAnimation(activity, R.anim.action_a_err);
			actionA5 = AnimationUtils.loadAnimation(activity, R.anim.action_a_err);
			// Offsets of 0, 100, 200, 300 and 400 ms make startGame move first and moreGames last,
			// one button every 100 ms.
			actionA2.setStartOffset(100);
			actionA3.setStartOffset(200);
			actionA4.setStartOffset(300);
			actionA5.setStartOffset(400);

			actionB1 = AnimationUtils.loadAnimation(activity, R.anim.action_b);
			actionB2 = AnimationUtils.loadAnimation(activity, R.anim.action_b);
			actionB3 = AnimationUtils.loadAnimation(activity, R.anim.action_b);
			actionB4 = AnimationUtils.loadAnimation(activity, R.anim.action_b);
			actionB5 = AnimationUtils.loadAnimation(activity, R.anim.action_b);
			actionB2.setStartOffset(100);
			actionB3.setStartOffset(200);
			actionB4.setStartOffset(300);
			actionB5.setStartOffset(400);

			action_slide_up = AnimationUtils.loadAnimation(activity, R.anim.action_slide_up);
			// The bottom image starts 200 ms after the exit animation, once the first buttons are
			// already moving.
			action_slide_up.setStartOffset(200);
			action_slide_down = AnimationUtils.loadAnimation(activity, R.anim.action_slide_down);
		}

		// Inflate the menu
		homeView = LayoutInflater.from(activity).inflate(R.layout.menu, null);

		// Connect actions
		startGame = (Button) homeView.findViewById(R.id.startGame);
		levels = (Button) homeView.findViewById(R.id.levels);
		options = (Button) homeView.findViewById(R.id.options);
		share = (Button) homeView.findViewById(R.id.share);
		moreGames = (Button) homeView.findViewById(R.id.more_games);

		home_bottom = (ImageView) homeView.findViewById(R.id.home_bottom);

		//Set the listeners
		startGame.setOnClickListener(this);
		levels.setOnClickListener(this);
		options.setOnClickListener(this);
		share.setOnClickListener(this);
		moreGames.setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	/**
	 * Skips playStart when the menu is reached by a button, re-enables clicks, replays the entry
	 * animation and tells the hosting activity that gameplay has ended.
	 */
	@Override
	public void show(boolean fromButtonPress) {
		if (!fromButtonPress) {
			playStart();
		}

		buttonPressed = false;
		showAnimation();
		
		((GaltaLixActivity) ctx).gameplayFinished();
	}

	private void showAnimation() {

		if (animationSupported) {
			if (!home_bottom_disabled) {
				home_bottom.startAnimation(action_slide_down);
			} else {
				home_bottom_disabled = false;
			}

			startGame.startAnimation(actionA1);
			levels.startAnimation(actionA2);
			options.startAnimation(actionA3);
			share.startAnimation(actionA4);
			moreGames.startAnimation(actionA5);
		}
	}

	/**
	 * The order of these calls does not set the order on screen; the offsets do, so startGame (B1,
	 * 0 ms) still leaves first and moreGames (B5, 400 ms) last.
	 */
	private void hideAnimation(boolean toGame) {
		// Set before animating so that clicks made during the exit animation are dropped.
		buttonPressed = true;

		if (animationSupported) {
			home_bottom.startAnimation(action_slide_up);
			moreGames.startAnimation(actionB5);
			share.startAnimation(actionB4);
			options.startAnimation(actionB3);
			levels.startAnimation(actionB2);
			startGame.startAnimation(actionB1);
		}
	}

	public void onClick(View v) {
		if(!buttonPressed) {
			switch (v.getId()) {
			case R.id.startGame:
				playClick();
				hideAnimation(true);
				// The view change goes out at duration2 + 200 = 1200 ms and the banner hide at
				// 1000 ms, so the banner hide reaches the handler first.
				Message msg = this.handler.obtainMessage(Tangram.SELECT_VIEW_BY_ID_CMD, Tangram.GAME_VIEW);
				this.sendMessageAfterAnimation(msg, duration2 + 200);
				sendEmptyMessageAfterAnimation(Tangram.HIDE_BANNER_CMD, duration2);
				break;
			case R.id.levels:
				playClick();
				hideAnimation(false);
				// Levels gets no banner command and switches at 1000 ms.
				Message msg2 = this.handler.obtainMessage(Tangram.SELECT_VIEW_BY_ID_CMD, Tangram.CATEGORIES_VIEW);
				this.sendMessageAfterAnimation(msg2, duration2);
				break;
			case R.id.options:
				GaltaLixApplication.trackPage("/options");
				playClick();
				hideAnimation(false);
				Message msg3 = this.handler.obtainMessage(Tangram.SELECT_VIEW_BY_ID_CMD, Tangram.OPTIONS_VIEW);
				this.sendMessageAfterAnimation(msg3, duration2);
				break;
			case R.id.share:
				playClick();
				// Share plays no exit animation and leaves buttonPressed false, so the menu stays
				// usable once the dialog closes.
				sendShareIntent();
				break;
			case R.id.more_games:
				playClick();
				// startActivity throws when no installed app handles the market scheme; the catch
				// prints the trace so the menu keeps running.
				try {
					GaltaLixApplication.trackPage("/moreGames");
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://market.android.com/search?q=pub:samplegames"));
					ctx.startActivity(marketIntent);
				} catch (Exception ext) {
					ext.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The duration parameter hides the field of the same name; with animations off the message is
	 * sent at once and no time is waited.
	 */
	private void sendMessageAfterAnimation(Message msg, int duration) {

		if (this.animationSupported) {
			this.handler.sendMessageDelayed(msg, duration);
		} else {
			this.handler.sendMessage(msg);
		}

	}

	private void sendEmptyMessageAfterAnimation(int messageId, int duration) {

		if (this.animationSupported) {
			this.handler.sendEmptyMessageDelayed(messageId, duration);
		} else {
			this.handler.sendEmptyMessage(messageId);
		}

	}

	public void newGame(Handler parentHandler, Context parentContext) {

	}

	/**
	 * Lists one row per ResolveInfo, with its label and icon loaded from the PackageManager on
	 * every bind; a recycled row view is reused and only rebound.
	 */
	static class AppAdapter extends ArrayAdapter<ResolveInfo> {
		private PackageManager pm = null;

		AppAdapter(Context context, PackageManager pm, List<ResolveInfo> apps) {
			super(context, R.layout.row, apps);
			this.pm = pm;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = newView(parent);
			}

			bindView(position, convertView);

			return (convertView);
		}

		private View newView(ViewGroup parent) {
			return (View.inflate(getContext(), R.layout.row, null));
		}

		private void bindView(int position, View row) {
			TextView label = (TextView) row.findViewById(R.id.label);

			label.setText(getItem(position).loadLabel(pm));

			ImageView icon = (ImageView) row.findViewById(R.id.icon);

			icon.setImageDrawable(getItem(position).loadIcon(pm));
		}
	}


	/**
	 * Instead of the system chooser, the apps that can take a plain-text ACTION_SEND are listed in
	 * a dialog sorted by display name. The chosen app's component is set on the intent, so that
	 * app is launched directly.
	 */
	private void sendShareIntent() {
		GaltaLixApplication.trackPage("/sendShare");
		
		final String subject = ResourceCache.getInstance().get(R.string.share_subject);
		final String body = ResourceCache.getInstance().get(R.string.share_body);
		final String marketUrl = ResourceCache.getInstance().get(R.string.share_url);

		final Intent i = new Intent(Intent.ACTION_SEND);

		i.setType("text/plain");
		// NEW_TASK lets the target app start in its own task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(Intent.EXTRA_TEXT, body);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);

		AlertDialog.Builder b = new AlertDialog.Builder(ctx);

		b.setTitle(R.string.select_activity_to_share);

		final PackageManager pm = ctx.getPackageManager();

		// A flags value of 0 returns every matching activity, not only the default ones.
		List<ResolveInfo> launchables = pm.queryIntentActivities(i, 0);

		Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));

		final AppAdapter adapter = new AppAdapter(ctx, pm, launchables);
		b.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ResolveInfo info = (ResolveInfo) adapter.getItem(which);

				// Check for facebook specially.
				if (info.activityInfo.name.equals("com.facebook.katana.ShareLinkActivity")) {
					// For that one activity name, the body text is replaced with the store URL
					// before launch.
					i.putExtra(Intent.EXTRA_TEXT, marketUrl);
				}

				// Setting an explicit component makes the intent go only to the activity the user
				// picked.
				ComponentName name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
				
				i.setComponent(name);
				
				ctx.startActivity(i);
				
				dialog.dismiss();
			}
		});

		b.create().show();
	}

	private void playClick() {
		SoundEngine.getInstance().playSFX(R.raw.chime2);

	}

	private void playStart() {

	}
}
