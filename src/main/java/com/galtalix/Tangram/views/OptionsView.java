/*
 * Builds the options screen: a four-row list that toggles sound, vibration, music and challenge
 * mode, plus three buttons for resetting progress, choosing a background and choosing pieces. Each
 * row reads its flag from the shared settings or from LocalSettings when drawn, and a tap flips
 * that flag, saves it and redraws the list. The buttons and the back key play hide animations and
 * post delayed commands to the owner's handler, which switches screens. initialize must run before
 * show or any tap, since it creates the adapter, animations and views these use.
 */
package com.galtalix.Tangram.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtalix.Tangram.R;
import com.galtalix.Tangram.Tangram;
import com.galtalix.Tangram.ResourceCache;
import com.galtalix.Tangram.engine.LocalSettings;
import com.galtalix.Tangram.engine.Settings;
import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.engine.GaltaLixSettings;
import com.galtalix.game.engine.SoundEngine;

/**
 * Options view with settings like sound, vibration, music and game mode.
 */
public class OptionsView extends DefaultViewHolder implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Root inflated from options_view in initialize; getView returns null before that.
	 */
	private View view;
	
	private RelativeLayout levelsView;
	private FrameLayout home_bottom;
	
	private DeviceOptionsAdapter deviceAdapter;
	private ListView deviceOptions;
	
	/**
	 * Indicator images: bubblev marks an enabled option and bubblex a disabled one; the adapter
	 * picks one per row.
	 */
	private Drawable enabledImg;
	private Drawable disabledImg;
	private GaltaLixSettings settings;
	
	private Context mContext;
	/**
	 * Three entry animations (A) and three exit animations (B), one instance per button, because
	 * each instance carries its own start offset.
	 */
	private Animation actionA1;
	private Animation actionA2;
	private Animation actionA3;
	private Animation actionB1;
	private Animation actionB2;
	private Animation actionB3;
	private Animation action_slide_up;
	private Animation action_slide_down;

	/**
	 * Row positions in the list, also stored as each row's tag and read back in onItemClick to
	 * pick the setting to toggle.
	 */
	static final int SOUND_OPTION = 0;
	static final int VIBRATION_OPTION = 1;
	static final int MUSIC_OPTION = 2;
	static final int MODE_OPTION = 3;	
	
	/**
	 * Sent to uiHandler 500 ms after a row tap to lift the listPressed lock.
	 */
	static final int CMD_ENABLE_LIST = 101;
	final static int CMD_ADD_WALLPAPER_ITEM = 500;
	
	/**
	 * When false, show and hide skip every animation and the back key posts its command at once
	 * instead of after 700 ms.
	 */
	private boolean animationSupported = true;
	
	private Button buttonResetPuzzles;
	private Button buttonBackground;
	private Button buttonPiecesSelector;
	
	/**
	 * Taps are ignored while these are true. buttonPressed stays set after a button that leaves
	 * the screen until show runs again; listPressed stays set for 500 ms after a row tap.
	 */
	private boolean buttonPressed = false;
	private boolean listPressed = false;
	
	/**
	 * Handles only CMD_ENABLE_LIST; other message codes are dropped.
	 */
	private Handler uiHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case CMD_ENABLE_LIST:
				listPressed = false;
				break;
			}
		};
	};
	
	public OptionsView(Handler handler) {
		super(handler);
	}

	public View getView() {
		return this.view;
	}

	/**
	 * The settings object comes from the application and is later cast to Settings, so the
	 * application must return that subtype or the adapter and taps throw.
	 */
	@Override
	public void initialize(Activity ctx) {
		
		settings = ((GaltaLixApplication)GaltaLixApplication.getBaseCtx().getApplicationContext()).getSettings();
		
		enabledImg = ctx.getResources().getDrawable(R.drawable.bubblev);
		disabledImg = ctx.getResources().getDrawable(R.drawable.bubblex);
		
		this.mContext = ctx;
		view = LayoutInflater.from(ctx).inflate(R.layout.options_view, null);
		deviceOptions = (ListView)view.findViewById(R.id.deviceOptions);
		deviceOptions.setScrollingCacheEnabled(false);
		deviceAdapter = new DeviceOptionsAdapter(ctx);
		deviceOptions.setAdapter(deviceAdapter);
		deviceOptions.setOnItemClickListener(this);
		levelsView = (RelativeLayout)view.findViewById(R.id.levels);
		home_bottom = (FrameLayout)view.findViewById(R.id.home_bottom);
		
		actionA1 = AnimationUtils.loadAnimation (ctx, R.anim.action_a_err);
		actionA2 = AnimationUtils.loadAnimation (ctx, R.anim.action_a_err);
		actionA3 = AnimationUtils.loadAnimation (ctx, R.anim.action_a_err);
		// The same animation is loaded three times so the buttons start 0, 100 and 200 ms after
		// show, giving a staggered entry; a shared instance could hold only one offset.
		actionA2.setStartOffset(100);
		actionA3.setStartOffset(200);
		actionB1 = AnimationUtils.loadAnimation (ctx, R.anim.action_b );
		actionB2 = AnimationUtils.loadAnimation (ctx, R.anim.action_b );
		actionB3 = AnimationUtils.loadAnimation (ctx, R.anim.action_b );
		actionB2.setStartOffset(100);
		actionB3.setStartOffset(200);

		action_slide_up = AnimationUtils.loadAnimation (ctx, R.anim.action_slide_up);
		// The bottom bar starts sliding up 200 ms after the buttons begin their exit.
		action_slide_up.setStartOffset(200); 
		action_slide_down = AnimationUtils.loadAnimation (ctx, R.anim.action_slide_down);
		
		buttonResetPuzzles = (Button)view.findViewById(R.id.buttonResetPuzzles);
		buttonBackground = (Button)view.findViewById(R.id.buttonBackground);
		buttonPiecesSelector = (Button)view.findViewById(R.id.buttonPiecesSelector);
		
		buttonResetPuzzles.setOnClickListener(this);
		buttonBackground.setOnClickListener(this);
		buttonPiecesSelector.setOnClickListener(this);		
	}

	/**
	 * Called each time the screen appears: replays the entry animations, redraws the rows from
	 * current settings and clears both tap locks. This is the only place buttonPressed is cleared.
	 */
	@Override
	public void show(boolean back) {
		showAnimation();
		deviceAdapter.updateDataSet();
	
		listPressed = false;
		buttonPressed = false;

	}

    private void showAnimation(){
		if (animationSupported == true){
			home_bottom.startAnimation(action_slide_down);

			buttonResetPuzzles.startAnimation(actionA1);
			buttonBackground.startAnimation(actionA2);
			buttonPiecesSelector.startAnimation(actionA3);

		}
	}
	
	private void hideAnimation(){
		if (animationSupported == true){
			home_bottom.startAnimation(action_slide_up);

			buttonResetPuzzles.startAnimation(actionB1);
			buttonBackground.startAnimation(actionB2);
			buttonPiecesSelector.startAnimation(actionB3);
		}
	}
	
	/**
	 * Fixed four-row adapter with no backing list; each row's state is read straight from the
	 * settings when drawn, so notifyDataSetChanged is enough to refresh it.
	 */
	private class DeviceOptionsAdapter extends BaseAdapter {
		
		private Context ctx;
		private static final int DEVICE_OPTIONS_COUNT = 4;

		public DeviceOptionsAdapter(Context ctx){
			this.ctx = ctx;
		}
		
		@Override
		public int getCount() {
			return DEVICE_OPTIONS_COUNT;
		}

		@Override
		public Object getItem(int pos) {
			// The boxed position stands in for the item.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		public void updateDataSet(){
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View item = view;
			
			// Reuses the recycled row when one is given and inflates device_options_list_item only
			// for new rows.
			if ( item == null) {
				item = LayoutInflater.from( ctx ).inflate(R.layout.device_options_list_item, parent, false );
			}
			
			ImageView indicator = (ImageView)item.findViewById(R.id.indicator);
			TextView title = (TextView) item.findViewById(R.id.title);
			
			Settings s = (Settings)settings;
			
			switch (position) {
			case SOUND_OPTION:
				// The tag is set on every row, recycled ones too, since onItemClick unboxes it and
				// a null tag would throw.
				item.setTag(SOUND_OPTION);
				title.setText(ResourceCache.getInstance().get(R.string.enable_sounds));
				indicator.setImageDrawable(
						((s).isSoundEnabled()) ? OptionsView.this.enabledImg : OptionsView.this.disabledImg);
				break;
				
			case VIBRATION_OPTION:
				item.setTag(VIBRATION_OPTION);
				title.setText(ResourceCache.getInstance().get(R.string.enable_vibration));
				indicator.setImageDrawable(
						(s).isVibrationEnabled() ? OptionsView.this.enabledImg : OptionsView.this.disabledImg);
				break;
				
			case MUSIC_OPTION:
				item.setTag(MUSIC_OPTION);
				title.setText(ResourceCache.getInstance().get(R.string.enable_music));
				indicator.setImageDrawable(
						(s).isMusicEnabled() ? OptionsView.this.enabledImg : OptionsView.this.disabledImg);
				break;
				
			// Challenge mode is read from LocalSettings, not from the shared settings object.
			case MODE_OPTION:
				item.setTag(MODE_OPTION);
				title.setText(ResourceCache.getInstance().get(R.string.enable_challenge));
				indicator.setImageDrawable(
						LocalSettings.getInstance().getGameModeChallenge() ? 
								OptionsView.this.enabledImg : OptionsView.this.disabledImg);
				break;			
			
			}			
			return item;
		}

	}

	/**
	 * Example: tapping the vibration row while it is on turns it off, the row shows bubblex after
	 * the refresh, and further row taps are ignored for 500 ms.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if(!listPressed){
			this.listPressed = true;
			Settings settings = (Settings) this.settings;
			
			SoundEngine engine;
			// Switches on the row's tag rather than the position, so the tag set in getView
			// decides which option changes.
			switch ( (Integer) view.getTag() ) {
			case SOUND_OPTION:
				engine = SoundEngine.getInstance ();
				// Flipped first, so the engine is loaded when sound has just turned on and
				// released when it has just turned off.
				settings.setSoundEnabled(!settings.isSoundEnabled());
				boolean enabled = settings.isSoundEnabled();
				if (enabled) {
					engine.loadUp((GaltaLixApplication) view.getContext().getApplicationContext() );				
				} else {
					engine.release ();
				}
				engine.switchSound(view.getContext() );
				playSwoosh();
				break;
			case VIBRATION_OPTION:
				settings.setVibrationEnabled(!settings.isVibrationEnabled());
				playSwoosh();
				break;
			case MUSIC_OPTION:
				settings.setMusicEnabled( !settings.isMusicEnabled());
				SoundEngine.getInstance().switchSound(view.getContext() );
				playSwoosh();	
				break;				
			case MODE_OPTION:
				LocalSettings settingsLocale = LocalSettings.getInstance();
				settingsLocale.setGameModeChallenge(!settingsLocale.getGameModeChallenge());
				playSwoosh();	
				break;			
			}
			// Persists the change, then refreshes the rows so the indicators match the new values.
			settings.saveSettings();
			deviceOptions.invalidate();
			deviceAdapter.updateDataSet();
			uiHandler.sendEmptyMessageDelayed(CMD_ENABLE_LIST, 500);
		}
	}

	/**
	 * Asks before resetting. Only OK posts RESET_GAME_PROGRESS to the owner; Cancel, or back while
	 * the dialog is cancelable, just closes it.
	 */
	private void showConfirmationDialog(){
		AlertDialog.Builder bld = new AlertDialog.Builder(mContext);

		bld.setCancelable(true);
		bld.setTitle(R.string.conformation);

		  bld.setPositiveButton(R.string.ok_btn,
		          new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int which) {
		                  
							// The owner's handler resets the progress.
							handler.sendEmptyMessage(Tangram.RESET_GAME_PROGRESS); 
							dialog.cancel();
		                  
		              }
		          });
		  bld.setNegativeButton(R.string.cancel_btn,
		          new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int which) {
		                  dialog.cancel();
		              }
		          });
		  bld.setIcon(R.drawable.icon);

		  bld.create().show();
	}
	
	/**
	 * Button taps are dropped while buttonPressed is set. The reset button leaves the lock clear,
	 * so it can be tapped again after its dialog closes; the other two set it so a second tap
	 * cannot post a second view switch.
	 */
	@Override
	public void onClick(View v) {
		if(!buttonPressed){
			switch(v.getId()){
				case R.id.buttonResetPuzzles:
					playClick();
					showConfirmationDialog();
					break;
					
				case R.id.buttonBackground:	
					buttonPressed = true;
					playClick();
					hideAnimation();
					// The 700 ms delay lets the hide animations run before the owner acts.
					Message msg = handler.obtainMessage(Tangram.SELECT_VIEW_BY_ID_CMD, Tangram.BACKGROUND_VIEW);
					handler.sendMessageDelayed(msg, 700);
					break;
					
				case R.id.buttonPiecesSelector:							
					buttonPressed = true;
					playClick();
					hideAnimation();
					Message mesg = handler.obtainMessage(Tangram.SELECT_VIEW_BY_ID_CMD, Tangram.SLICE_SELECTOR_VIEW);
					handler.sendMessageDelayed(mesg, 700);
					break;
			}
		}
	}

	/**
	 * Returns true for every key, consuming it, but only Back does anything.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			doBack();
			break;
		}
		
		return true;
	}
	
	/**
	 * Sends GO_BACK_CMD after 700 ms when animating, to match the delay of the button paths, or
	 * immediately otherwise.
	 */
	private void doBack(){
		// hideAnimation checks animationSupported itself, so it is called unconditionally here.
		hideAnimation();
		if(animationSupported){
			handler.sendEmptyMessageDelayed(Tangram.GO_BACK_CMD, 700);
		}else{
			handler.sendEmptyMessage(Tangram.GO_BACK_CMD);
		}
	}
	
	/**
	 * Sound effects go through the SoundEngine singleton: the click for buttons, the swoosh for
	 * row toggles.
	 */
	private void playClick(){
		SoundEngine.getInstance().playSFX(R.raw.chime2);
	}
	
	private void playSwoosh(){
		SoundEngine.getInstance().playSFX(R.raw.swoosh4hit);
	}
}
