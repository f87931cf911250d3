/*
 * Runs the play screen of a tangram puzzle. It loads the saved level, builds the puzzle and its
 * shelf of pieces, turns touches on the board and the shelf into selecting, dragging, rotating and
 * shelving pieces, and detects when the figure is complete. A level begins in show or in newGame,
 * which hands control to the activity. initGameUI then prepares the puzzle, and a MSG_START_LEVEL
 * message to uihandler runs startUI to reveal it and start the clock. Several paths share state:
 * the touch handlers, the UiHandler messages, the accelerometer listener and the pause and resume
 * code all read and change the selected piece, the pause flag, the shelf state and the elapsed
 * time. The clock counts elapsed time upward from a banked value, and a score row keeps the lowest
 * time for each mode, package and level.
 */
package com.galtalix.Tangram.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtalix.Tangram.Constants;
import com.galtalix.Tangram.R;
import com.galtalix.Tangram.Tangram;
import com.galtalix.Tangram.data.Puzzle;
import com.galtalix.Tangram.data.PuzzleStore;
import com.galtalix.Tangram.data.Shape;
import com.galtalix.Tangram.db.ScoreHelper;
import com.galtalix.Tangram.engine.LocalSettings;
import com.galtalix.Tangram.views.BoardView;
import com.galtalix.Tangram.views.DefaultViewHolder;
import com.galtalix.Tangram.views.RealShapeView;
import com.galtalix.Tangram.views.ShapeView;
import com.galtalix.game.GaltaLixActivity;
import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.ads.IFullPageAdHiddenCallback;
import com.galtalix.game.engine.GaltaLixSettings;
import com.galtalix.game.engine.SoundEngine;

import java.util.Random;

/**
 * Serves as the click listener for the top buttons and the touch listener for the board and both
 * shelf images. It also receives the full-page ad hidden callback, which builds the level UI.
 */
public class GameController extends DefaultViewHolder implements
		View.OnClickListener, IFullPageAdHiddenCallback, View.OnTouchListener {
	private static final String TAG = GameController.class.getSimpleName();

	/**
	 * The what codes that uihandler handles. MSG_LEVEL_COMPLETE adds one to currentLevel before
	 * calling newGame, and MSG_START_LEVEL reveals a level that initGameUI has already prepared.
	 */
	public static final int MSG_LEVEL_COMPLETE = 101;
	public static final int MSG_START_LEVEL = 102;
	private static final int MSG_NOT_RESTORE_SAVE = 104;
	private static final int MSG_POPULATE_GAME_UI = 103;
	private static final int MSG_HIDE_HINT = 105;
	private static final int MSG_DISABLE_LIGHT = 107;
	private static final int MSG_SHOW_END_ANIMATION = 106;
	private static final int MSG_MAKE_SHELF = 108;

	/**
	 * Length of one countdown: 3599000 ms is 59 minutes 59 seconds. The text shows elapsed time,
	 * which grows from beginTimerValue toward this limit.
	 */
	private static final int TIME_FOR_LEVEL = 3599000; // ms

	public static final int START_LEVEL = 0;

	public static Random random = new Random(System.currentTimeMillis());

	private GaltaLixActivity mContext;

	private GaltaLixSettings settings;

	private View gameView;

	ImageView completeImageIn;
	ImageView completeImageOut;

	private FrameLayout touchView;

	private BoardView boardView;

	private ShapeView shapeView;

	private RealShapeView realShapeView;

	private Button buttonLevel;

	private Button buttonNextLevel;

	private LinearLayout buttonTime;
	private TextView textTime;

	private Button buttonHint;

	/**
	 * Puzzle of the level being played. initGameUI replaces it, and most handlers read it without
	 * a null check.
	 */
	private Puzzle mCurrentPuzzle;

	private View gamePausedLabel;

	/**
	 * Keys for the puzzle lookup and for score rows. currentGameMode is 1 when LocalSettings
	 * reports challenge mode and 0 otherwise.
	 */
	private int currentPackage;
	private int currentLevel;
	private int currentGameMode;

	private CountDownTimer mainTimer;
	/**
	 * curTimerValue is the elapsed milliseconds shown on screen. beginTimerValue is the elapsed
	 * time banked before the current timer started, by a pause or by a hint penalty.
	 */
	private long curTimerValue;
	private long beginTimerValue;

	/**
	 * Default sizes passed to preBuild and to random scattering of pieces.
	 */
	public int screenWidth = 320;
	public int screenHeight = 480;

	/**
	 * Created with no looper argument, so the delayed steps below run on the thread that builds
	 * the controller.
	 */
	public Handler uihandler = new UiHandler();

	/**
	 * Only clickPauseButton flips isGamePaused. pausedInBackground records whether onPause was the
	 * one that paused the game.
	 */
	private boolean isGamePaused = false;
	private boolean pausedInBackground = false;

	/**
	 * True while no level can be played: during setup and after completion. onClick and onTouch
	 * ignore input while it is set.
	 */
	private boolean isGameFinish = false;

	/**
	 * touchedX and touchedY are the last point that actionMove acted on. toolTouchedY is the y of
	 * a press on the shelf and becomes -1 once its release has been handled.
	 */
	private int touchedX = 0;
	private int touchedY = 0;
	private int toolTouchedY = 0;

	/**
	 * Piece in STATE_SELECTED, or null when nothing is selected.
	 */
	private Shape currentShape;

	private boolean isBoardOpened = false;

	private SensorManager sensorManager;
	private Sensor sensor;

	/**
	 * actionMove sets this while a dragged piece is near the shelf. checkComplete acts on it when
	 * the finger lifts.
	 */
	private boolean needMoveToShelf = false;

	private Vibrator vibrator;

	private ImageView boardOpened;
	private ImageView boardClosed;
	private Animation boardOpen;
	private Animation boardClose;

	private ImageView shapePuzzle;

	private boolean sensorEnabled = false;

	/**
	 * Set when a drag passes the 2 px threshold. checkComplete snaps the piece through
	 * normalizeShape only in that case.
	 */
	private Boolean shapeMoved = false;

	/**
	 * mCrackCount counts quick taps in the top-left corner. The shelf handler also sets it to 1 to
	 * mark a press on an empty spot. mCrackTime holds the event time of the last such press.
	 * crackEnabled gates the corner taps.
	 */
	private int mCrackCount = 0;
	private long mCrackTime;
	private boolean crackEnabled = false;
	
	private boolean nextLevelEnabled = false;

	/**
	 * Bitmaps owned by this controller. deleteBitmapPuzzle and deleteBitmapTool recycle them
	 * before each replacement.
	 */
	private Bitmap bitmapPuzzle = null;
	private Bitmap bitmapTool = null;

	private static int TIME_BETWEEN_AD = 60000;
	private long lastAdTime = System.currentTimeMillis();

	// constructor

	public GameController(Handler handler) {
		super(handler);
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public View getView() {
		gameView.setId(Tangram.GAME_VIEW);
		return gameView;
	}

	@Override
	public void initialize(Activity context) {
		mContext = (GaltaLixActivity) context;
		settings = ((GaltaLixApplication) mContext.getApplication())
				.getSettings();

		gameView = LayoutInflater.from(mContext).inflate(R.layout.game, null);

		buttonLevel = (Button) gameView.findViewById(R.id.button_level);
		buttonLevel.setOnClickListener(this);

		buttonTime = (LinearLayout) gameView.findViewById(R.id.button_time);
		buttonTime.setOnClickListener(this);

		textTime = (TextView) gameView.findViewById(R.id.text_time);
		
		buttonHint = (Button) gameView.findViewById(R.id.button_hint);
		buttonHint.setOnClickListener(this);

		buttonNextLevel = (Button) gameView.findViewById(R.id.button_next_level);
		if (nextLevelEnabled == true) {
			buttonNextLevel.setVisibility(View.VISIBLE);
			buttonNextLevel.setOnClickListener(this);
		} else
			buttonNextLevel.setVisibility(View.GONE);

		boardView = (BoardView) gameView.findViewById(R.id.game_board);

		shapeView = (ShapeView) gameView.findViewById(R.id.shape_view);

		touchView = (FrameLayout) gameView.findViewById(R.id.touch_board);

		realShapeView = (RealShapeView) gameView.findViewById(R.id.shape_board);

		realShapeView.initialize(this);

		ImageView toDoImage = (ImageView) gameView
				.findViewById(R.id.to_do_image);

		realShapeView.setToDo(toDoImage);

		completeImageOut = (ImageView) gameView
				.findViewById(R.id.complete_image_out);

		realShapeView.setCompleteImageOut(completeImageOut);

		completeImageIn = (ImageView) gameView
				.findViewById(R.id.complete_image_in);

		realShapeView.setCompleteImageIn(completeImageIn);

		touchView.setOnTouchListener(this);

		gamePausedLabel = gameView.findViewById(R.id.game_paused_label);
		gamePausedLabel.setVisibility(View.GONE);

		boardOpened = (ImageView) gameView.findViewById(R.id.board_opened);
		boardClosed = (ImageView) gameView.findViewById(R.id.board_closed);
		
		boardOpened.setOnTouchListener(this);
		boardClosed.setOnTouchListener(this);

		boardOpen = AnimationUtils.loadAnimation(mContext, R.anim.board_open);
		boardClose = AnimationUtils.loadAnimation(mContext, R.anim.board_close);

		boardOpen.setAnimationListener(boardOpenListener);
		boardClose.setAnimationListener(boardCloseListener);

		sensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);

		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		shapePuzzle = (ImageView) gameView.findViewById(R.id.shape_puzzle);

		rec = new myReceiver();
	}

	@Override
	public void show(boolean isRotate) {
		// Resets the screen and reloads the level. Each step is inside the try block, so
		// gameplayStarted is still reported if one of them throws.
		try {
			boardView.initialize();
			shapeView.initialize();
			shapePuzzle.setImageBitmap(null);

			if (LocalSettings.getInstance().getGameModeChallenge()) {
				currentGameMode = 1;

				buttonTime.setVisibility(View.VISIBLE);
			} else {
				currentGameMode = 0;

				buttonTime.setVisibility(View.GONE);
			}

			// Blocks input until startUI makes the level playable.
			isGameFinish = true;

			// load game status
			currentPackage = LocalSettings.getInstance().getCurrentPackage();
			// The level index persists in the "levels" preferences. It defaults to START_LEVEL, 0,
			// on first run.
			currentLevel = mContext.getSharedPreferences("levels",
					Context.MODE_PRIVATE).getInt("currentLevel",
					START_LEVEL);

			boardView.clearPuzzle();
			boardView.setVisibility(View.GONE);

			shapeView.clearPuzzle();
			shapeView.setVisibility(View.GONE);

			closeBoard(true);

			currentShape = null;

			cancelMainTimer();

			newGame();
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		mContext.gameplayStarted();
	}

	/**
	 * Clears the board and hint arrow, hides the banner and wraps an out-of-range level. It then
	 * passes this controller to the activity, which continues level setup.
	 */
	private void newGame() {
		GaltaLixApplication.trackPage("/newGameStarted");
		GaltaLixApplication.trackEvent("game", "startLevel-" + currentLevel);

		isGameFinish = true;

		boardView.clearPuzzle();
		boardView.setVisibility(View.GONE);

		shapeView.clearPuzzle();
		shapeView.setVisibility(View.GONE);

		hideToDo();

		realShapeView.hideCompleteImage();

		handler.sendEmptyMessage(Tangram.HIDE_BANNER_CMD);

		try {
			if (isGamePaused == true) {
				clickPauseButton(false);
			}

			// If a package has 30 levels and level 29 was just finished, currentLevel is 30 here.
			// It becomes getMinUnsolvedLevel(), 0, and the wrap is stored with doneFinishLevel.
			if (currentLevel >= PuzzleStore.getLevelCount(currentPackage)) {
				currentLevel = getMinUnsolvedLevel();

				SharedPreferences sp = mContext.getSharedPreferences("levels",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean("doneFinishLevel", true);
				ed.putInt("currentLevel", currentLevel);
				ed.commit();
			}

			mContext.startingNewGame(this);
		} catch (Exception ext) {
			ext.printStackTrace();
		}

	}

	/**
	 * Prepares the level without starting it. It stores the level index, resets both timer values,
	 * builds the puzzle, parks the pieces on the shelf and shows the target figure through
	 * completeImageIn. The same bitmap is put into shapePuzzle, hidden, so startUI only has to
	 * make it visible.
	 */
	public void initGameUI(boolean isAfterAdForced) {
		isGameFinish = false;

		boardView.clearPuzzle();
		boardView.setVisibility(View.GONE);

		shapeView.clearPuzzle();
		shapeView.setVisibility(View.GONE);

		SharedPreferences sp = mContext.getSharedPreferences("levels",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("currentLevel", currentLevel);
		ed.commit();

		// The hint button shows on levels 0 to 4 and then on every fifth level: 9, 14, 19, and so
		// on.
		if (currentLevel % 5 == 4 || currentLevel < 5)
			buttonHint.setVisibility(View.VISIBLE);
		else
			buttonHint.setVisibility(View.GONE);
		
		curTimerValue = 0;
		beginTimerValue = 0;

		// Releases any earlier built puzzle before this level is built at the screen size.
		PuzzleStore.unBuildAllPuzzle();

		mCurrentPuzzle = PuzzleStore.getPuzzleByNumber(currentPackage,
				currentLevel);
		
		mCurrentPuzzle.preBuild(screenWidth, screenHeight, true);

		initShapes(true);

		deleteBitmapPuzzle();
		bitmapPuzzle = mCurrentPuzzle.getBitmapForAnimation(130, Color.BLACK);

		realShapeView.showCompleteImageIn(bitmapPuzzle);

		shapePuzzle.setVisibility(View.INVISIBLE);
		shapePuzzle.setImageBitmap(bitmapPuzzle);

		setGUITexts();
	}

	/**
	 * Makes the prepared level playable. beginTimerValue is 0 after initGameUI, so the first
	 * countdown covers the full 3599000 ms.
	 */
	private void startUI() {

		shapePuzzle.setVisibility(View.VISIBLE);
		realShapeView.hideCompleteImage();

		boardView.setPuzzle(mCurrentPuzzle);
		boardView.setVisibility(View.VISIBLE);

		shapeView.setPuzzle(mCurrentPuzzle);
		shapeView.setVisibility(View.VISIBLE);

		invalidateGame();

		createTimer(TIME_FOR_LEVEL - beginTimerValue);

		isGameFinish = false;
		enableSensor();
	}

	/**
	 * Keeps the best time per mode, package and level. selectByLevel gives -1 when no row exists,
	 * so a new row is inserted. Otherwise the stored time changes only when lower: a stored 90000
	 * ms is replaced by 75000 ms but kept against 120000 ms.
	 */
	private void saveScoreState() {
		try {
			ScoreHelper sh = new ScoreHelper(mContext);
			
			try {
				long findTime = sh.selectByLevel(currentGameMode, currentPackage, currentLevel);
				if (findTime == -1) {
					sh.insert(currentGameMode, currentPackage, currentLevel,
							curTimerValue);
				} else {
					if (findTime > curTimerValue) {
						sh.update(currentGameMode, currentPackage, currentLevel,
								curTimerValue);
					}
				}
			} finally {
				sh.close();
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	/**
	 * Always 0, so newGame restarts at the first level after the last one.
	 */
	private int getMinUnsolvedLevel() {
		return 0;
	}

	private void initShapes(boolean needReset) {
		try {
			// Vertical offset added to every shelf slot. It is 0, so the slot coordinates are used
			// as written.
			int toolStartY = 0;

			Shape shapes[] = mCurrentPuzzle.getShapes();

			boolean bit_treangle1_complete = false;
			boolean small_triangle1_complete = false;

			for (int i = 0; i < shapes.length; i++) {
				Shape m = shapes[i];

				if (needReset == true) {
					// Each shape not yet complete is put back at a fixed slot in the 320x136 shelf
					// bitmap. Small and big triangles appear twice: the first of each takes one
					// slot and the flag sends the second to another. Mirrored shapes get a
					// different rotation.
					if (shapes[i].getState() != Shape.STATE_COMPLETE) {
						shapes[i].setState(Shape.STATE_IN_TOOLS);

						switch (shapes[i].getShapeType()) {
						case Shape.SHAPE_SQUARE:
							if (shapes[i].getIsMirror() == false) {
								shapes[i].setToolXY(255, 40 + toolStartY);
								shapes[i].rotateTool(0);
							} else {
								shapes[i].setToolXY(255, 40 + toolStartY);
								shapes[i].rotateTool(0);
							}
							break;
						case Shape.SHAPE_SMALL_TRIANGLE:
							if (small_triangle1_complete == true) {
								if (shapes[i].getIsMirror() == false) {
									shapes[i]
											.setToolXY(195, 27 + toolStartY);
									shapes[i].rotateTool(Math.PI);
								} else {
									shapes[i]
											.setToolXY(195, 27 + toolStartY);
									shapes[i].rotateTool(-Math.PI / 2);
								}
							} else {
								if (shapes[i].getIsMirror() == false) {
									shapes[i]
											.setToolXY(265, 110 + toolStartY);
									shapes[i].rotateTool(-Math.PI / 2);
									small_triangle1_complete = true;
								} else {
									shapes[i]
											.setToolXY(265, 110 + toolStartY);
									shapes[i].rotateTool(0);
									small_triangle1_complete = true;
								}
							}
							break;
						case Shape.SHAPE_MEDIUM_TRIANGLE:
							if (shapes[i].getIsMirror() == false) {
								shapes[i].setToolXY(158, 68 + toolStartY);
								shapes[i].rotateTool(-3 * Math.PI / 4);
							} else {
								shapes[i].setToolXY(158, 68 + toolStartY);
								shapes[i].rotateTool(-Math.PI / 4);
							}
							break;
						case Shape.SHAPE_BIG_TRIANGLE:
							if (bit_treangle1_complete == true) {
								if (shapes[i].getIsMirror() == false) {
									shapes[i]
											.setToolXY(95, 52 + toolStartY);
									shapes[i].rotateTool(Math.PI);
								} else {
									shapes[i]
											.setToolXY(95, 52 + toolStartY);
									shapes[i].rotateTool(-Math.PI / 2);
								}
							} else {
								if (shapes[i].getIsMirror() == false) {
									shapes[i]
											.setToolXY(45, 84 + toolStartY);
									shapes[i].rotateTool(0);
									bit_treangle1_complete = true;
								} else {
									shapes[i]
											.setToolXY(45, 84 + toolStartY);
									shapes[i].rotateTool(Math.PI / 2);
									bit_treangle1_complete = true;
								}
							}
							break;
						case Shape.SHAPE_PARALLELOGRAM:
							if (shapes[i].getIsMirror() == false) {
								shapes[i].setToolXY(208, 101 + toolStartY);
								shapes[i].rotateTool(0);
							} else {
								shapes[i].setToolXY(208, 101 + toolStartY);
								shapes[i].rotateTool(-Math.PI / 4);
							}
							break;
						}

					}
				} else {
					// Only shapes still in the tools are scattered. Shapes already on the board
					// keep their place.
					if (shapes[i].getState() == Shape.STATE_IN_TOOLS) {
						m.setRandomStartXYAngle(screenWidth, screenHeight);
						m.setState(Shape.STATE_IN_GAME);
					}

					// Vibration and checkComplete run once for every piece in a scatter pass,
					// including pieces that stayed where they were.
					makeVibration();

					checkComplete(true);
				}
			}

			invalidateGame();

			deleteBitmapTool();
			// The shelf picture is redrawn at 320x136 from the new states, so the pieces shown on
			// it match STATE_IN_TOOLS.
			bitmapTool = mCurrentPuzzle.getToolBitmap(320, 136, mContext);
			boardOpened.setImageBitmap(bitmapTool);
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	/**
	 * Shows "PAUSE" while paused and the elapsed time as mm:ss otherwise.
	 */
	private void setGUITexts() {
		try {
			if (isGamePaused == true) {
				textTime.setText("PAUSE");
			} else {
				textTime.setText(formatTime(curTimerValue / 1000));
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	/**
	 * Replaces any running timer with a one-second countdown of the given length. onTick turns the
	 * time left into elapsed time.
	 */
	private void createTimer(long millis) {
		final long totalMillis = millis;

		cancelMainTimer();

		if (Constants.DBG) {
			Log.d(TAG, "Create main timer, left " + millis + " ms");
		}

		mainTimer = new CountDownTimer(totalMillis, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Example: with beginTimerValue 120000 and totalMillis 3479000, a tick with
				// 3474000 ms left gives 120000 + 5000 = 125000 ms, shown as 02:05.
				curTimerValue = beginTimerValue + totalMillis
						- millisUntilFinished;
				setGUITexts();
			}

			@Override
			public void onFinish() {
			}
		}.start();
	}

	/**
	 * Takes whole seconds and pads each part to two digits: 125 gives m 2 and s 5, so "02:05". 600
	 * gives "10:00".
	 */
	private String formatTime(long d) {
		long m = d / 60;
		long s = d - m * 60;

		return (m > 9 ? "" : "0") + m + ":" + (s > 9 ? "" : "0") + s;
	}

	@Override
	public void onBack() {
		try {
			disableSensor();
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	/**
	 * Safe to call with no timer. Setting the field to null lets pauseGame tell from mainTimer
	 * whether a clock was running.
	 */
	private void cancelMainTimer() {
		if (Constants.DBG) {
			Log.d(TAG, "Cancel main timer");
		}

		if (mainTimer != null) {
			mainTimer.cancel();
		}

		mainTimer = null;
	}

	// implement OnClickListener
	@Override
	public void onClick(View v) {
		// All buttons are ignored while isGameFinish is true, and most of them also while paused.
		if (isGameFinish == false) {
			switch (v.getId()) {
			case R.id.button_time:
				clickPauseButton(true);
				break;
			case R.id.text_time:
				clickPauseButton(true);
				break;
			case R.id.button_hint:
				if (isGamePaused == false) {
					playHint();

					// hintEnabled stays true for the 5 s that a hint is shown. Another press in
					// that time only plays the sound and adds no second penalty.
					if (mCurrentPuzzle.hintEnabled == false)
						showHint(false);
				}
				break;
			case R.id.button_next_level:
				if (isGamePaused == false) {
					playClick();

					showNextLevel();
				}
				break;
			case R.id.button_level:
				if (isGamePaused == false) {
					playClick();

					disableSensor();

					handler.sendEmptyMessage(Tangram.SHOW_BANNER_CMD);

					// Sets a flag in the "levels" preferences to mark that the level list was
					// opened from a game, then asks the host handler to switch to LEVELS_VIEW.
					SharedPreferences sp = mContext.getSharedPreferences(
							"levels", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					ed.putBoolean("loadFromGame", true);
					ed.commit();

					Message msg = handler.obtainMessage(Tangram.SELECT_VIEW_BY_ID_CMD,
							Tangram.LEVELS_VIEW);
					handler.sendMessage(msg);
				}
				break;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		double touchX = event.getX();
		double touchY = event.getY();

		boolean ret = false;

		if (isGameFinish == true)
			return true;

		// Dragging on the closed shelf image opens the shelf. A plain press does nothing.
		if (v.getId() == R.id.board_closed) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (isBoardOpened == false) {
					openBoard();
				}
			}

			ret = true;

			return ret;
		}

		if (v.getId() == R.id.touch_board) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Two quick taps in the top-left 100x100 area show the hint without penalty.
				// Example: the first tap sets mCrackTime and, being 0 ms apart, makes the count 1.
				// A second tap 300 ms later makes it 2 and calls showHint(true). A gap of 500 ms
				// or more resets the count.
				if (crackEnabled == true) {
					if (touchX < 100 && touchY < 100) {
						if (mCrackTime == 0) {
							mCrackTime = event.getEventTime();
						}

						if (event.getEventTime() - mCrackTime < 500) {
							mCrackCount++;
						} else {
							mCrackCount = 0;
						}

						if (mCrackCount >= 2) {
							showHint(true);
						}

						mCrackTime = event.getEventTime();
					} else {
						mCrackCount = 0;
					}
				}

				touchedX = (int) touchX;
				touchedY = (int) touchY;

				shapeMoved = false;

				Shape mShapes[] = mCurrentPuzzle.getShapes();

				boolean showToDo = false;
				Shape oldShape = null;

				// The old selection is released first but remembered, so the checks below can keep
				// it or bring it back.
				if (currentShape != null) {
					oldShape = currentShape;
					currentShape.setState(Shape.STATE_IN_GAME);
					currentShape = null;
				}

				// the previously selected shape keeps priority under the finger
				for (int i = 0; i < mShapes.length; i++) {
					if (mShapes[i].getState() != Shape.STATE_IN_TOOLS) {
						if (mShapes[i].isPointHere(touchX, touchY)) {
							if (mShapes[i] == oldShape) {
								currentShape = mShapes[i];
								currentShape.setState(Shape.STATE_SELECTED);

								break;
							}
						}
					}
				}

				if (currentShape == null) {
					// If the old piece is not under the finger, the scan runs from the last piece
					// to the first, so the highest index under the point wins. Only a newly picked
					// piece gets the arrow placed at its centre.
					for (int i = mShapes.length - 1; i >= 0; i--) {
						if (mShapes[i].getState() != Shape.STATE_IN_TOOLS) {
							if (mShapes[i].isPointHere(touchX, touchY)) {
								currentShape = mShapes[i];
								currentShape.setState(Shape.STATE_SELECTED);
								showToDo = true;
								break;
							}
						}
					}
				}

				// A press on the arrow of the previous piece reselects that piece and puts it in
				// rotate mode anchored at the touch. This holds even when another piece lies under
				// the finger.
				if (currentShape == null || currentShape != oldShape) {
					if (oldShape != null) {
						Point p = new Point((int) touchX, (int) touchY);

						if (realShapeView.getToDoIsInPoint(p) == true) {
							if (currentShape != null) {
								currentShape.setState(Shape.STATE_IN_GAME);
								currentShape = null;
							}

							currentShape = oldShape;
							currentShape.setState(Shape.STATE_SELECTED);
							currentShape.setCanRotate(true, (int) touchX,
									(int) touchY);

							showToDo = false;
						}
					}
				}

				if (showToDo == true) {
					if (currentShape != null) {
						Point centrepeki = currentShape.centrePeca();

						showToDo(centrepeki, R.drawable.strelka3);

					}
				}

				// A press on empty board clears the arrow. A hit plays the touch sound.
				if (currentShape == null) {
					hideToDo();
					invalidateGame();
				} else {
					playTouch();
				}

				ret = true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (currentShape != null) {
					actionMove(touchX, touchY, true);
				}

				ret = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				checkComplete(true);

				ret = true;
			}
		}

		if (v.getId() == R.id.board_opened) {
			// Any touch in the strip from x 295 to the right edge of the open shelf closes the
			// shelf with animation, whatever the action.
			if (event.getX() >= 295 && event.getY() >= 0) {
				closeBoard(false);

				ret = true;
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					toolTouchedY = (int) touchY;

					if (currentShape != null) {
						currentShape.setState(Shape.STATE_IN_GAME);
						currentShape = null;

						hideToDo();
					}

					Shape mShapes[] = mCurrentPuzzle.getShapes();

					for (int i = 0; i < mShapes.length; i++) {
						if (mShapes[i].getState() == Shape.STATE_IN_TOOLS) {
							if (mShapes[i].isPointHere(touchX, touchY)) {
								currentShape = mShapes[i];
								
								// Shelf coordinates are moved into board coordinates by the
								// shelf's top plus 20 px. The same offset is added to every later
								// move of this gesture.
								currentShape.setCurrentXY(
										currentShape.getCurrentX(),
										currentShape.getCurrentY()
												+ boardOpened.getTop() + 20);
								currentShape.setState(Shape.STATE_SELECTED);

								Point centrepeki = currentShape.centrePeca();
								showToDo(centrepeki, R.drawable.strelka3);

								deleteBitmapTool();
								bitmapTool = mCurrentPuzzle.getToolBitmap(320,
										136, mContext);
								boardOpened.setImageBitmap(bitmapTool);
								
								invalidateGame();
							}
						}
					}

					if (currentShape != null) {
						playTouch();
						mCrackCount = 0;
					} else {
						// A press that hits no shelf piece starts the long-press timing handled on
						// release.
						mCrackTime = event.getEventTime();
						mCrackCount = 1;
					}

				}

				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (currentShape != null) {
						if (toolTouchedY >= 0) {
							actionMove(touchX, touchY + boardOpened.getTop()
									+ 20, false);
						}
					}

				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (currentShape != null) {
						if (toolTouchedY >= 0) {
							// A release within 20 px vertically of the press counts as a tap. The
							// piece is dropped at a random place on the board and the gesture ends
							// early.
							if (Math.abs(toolTouchedY - touchY) <= 20
									&& isBoardOpened == true) {
								currentShape.setRandomStartXYAngle(screenWidth,
										screenHeight);
								currentShape.setState(Shape.STATE_IN_GAME);

								hideToDo();

								deleteBitmapTool();
								bitmapTool = mCurrentPuzzle.getToolBitmap(320,
										136, mContext);
								boardOpened.setImageBitmap(bitmapTool);

								invalidateGame();

								checkComplete(false);

								ret = true;

								toolTouchedY = -1;

								return ret;
							}

							// After a drag, a piece whose arrow bottom is more than 70 px below
							// the shelf top goes back to the shelf. Example: arrow bottom 400 and
							// shelf top 320 give 80, so it returns. 60 would leave it selected on
							// the board.
							double dY = realShapeView.getToDoBottom()
									- boardOpened.getTop();

							if (dY > 70 && isBoardOpened == true) {
								makeVibration();
								playDeTouch();
								currentShape.returnToTool();
								currentShape = null;

								hideToDo();

								deleteBitmapTool();
								bitmapTool = mCurrentPuzzle.getToolBitmap(320,
										136, mContext);
								boardOpened.setImageBitmap(bitmapTool);

								invalidateGame();
							} else {
								currentShape.setState(Shape.STATE_SELECTED);

								checkComplete(false);
							}
							
							toolTouchedY = -1;
						}
					}

					// a long tap on an empty shelf returns loose shapes to it
					if (mCrackCount == 1) {
						mCrackCount = 0;

						if (event.getEventTime() - mCrackTime > 500) {
							returnToToolAll();
						}
					}
				}

				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Runs when a piece is let go. The piece is lit for 100 ms, snapped if it was dragged, and the
	 * arrow follows its centre. The whole puzzle is then tested. On completion the time is saved,
	 * the clock stopped and the end animation queued for 500 ms later. Finally a piece flagged as
	 * near the shelf is sent back to it.
	 */
	private void checkComplete(boolean completeOnBoard) {
		if (currentShape != null) {
			currentShape.hardLight = true;
			uihandler.sendEmptyMessageDelayed(MSG_DISABLE_LIGHT, 100);

			makeVibration();

			playDeTouch();

			if (shapeMoved == true) {
				mCurrentPuzzle.normalizeShape(currentShape);
			}

			Point centrepeki = currentShape.centrePeca();

			layoutToDo(centrepeki);
			setWhat(R.drawable.strelka3);
		}

		// Cleared first so that a completed puzzle, the only case that sets it again below, is
		// what ends input.
		isGameFinish = false;

		if (mCurrentPuzzle.checkComplete() == true) {
			hideToDo();
			invalidateGame();
			
			currentShape = null;

			GaltaLixApplication.trackEvent("game", "endLevel-" + currentLevel);

			isGameFinish = true;

			saveScoreState();

			cancelMainTimer();

			if (isBoardOpened == true) {
				closeBoard(true);
			}
			
			// A pending hint hide would clear the end animation's image.
			uihandler.removeMessages(MSG_HIDE_HINT);
			mCurrentPuzzle.hintEnabled = false;

			uihandler.sendEmptyMessageDelayed(MSG_SHOW_END_ANIMATION, 500);
		}

		invalidateGame();

		// Needs currentShape, which the completion branch has just cleared, so a finished puzzle
		// never moves its last piece to the shelf.
		if (currentShape != null)
			if (needMoveToShelf == true) {
				needMoveToShelf = false;

				boardClosed.setImageResource(R.drawable.board_closed);
				boardOpened.setBackgroundResource(R.drawable.board_opened);

				currentShape.returnToTool();
				currentShape = null;

				hideToDo();

				deleteBitmapTool();
				bitmapTool = mCurrentPuzzle.getToolBitmap(320, 136, mContext);
				boardOpened.setImageBitmap(bitmapTool);

				invalidateGame();
			}
	}

	/**
	 * Ignores moves shorter than 2 px on both axes. touchedX and touchedY change only when a move
	 * is applied, so small steps add up. Example: a press at x 100 followed by 101 does nothing,
	 * then 102 moves the piece by 2.
	 */
	private void actionMove(double touchX, double touchY, boolean completeOnBoard) {
		if ((Math.abs(touchedX - touchX) >= 2 || Math.abs(touchedY - touchY) >= 2)
				|| (Math.abs(touchedX - touchX) >= 2 && Math.abs(touchedY - touchY) >= 2 && shapeMoved == false)) {

			shapeMoved = true;

			if (currentShape != null) {
				// In rotate mode the finger position turns the piece through rotaPeca instead of
				// moving it.
				if (currentShape.getCanRotate() == true) {
					if (currentShape.rotaPeca((int) touchX, (int) touchY) > 0) {
						setWhat(R.drawable.strelka3);
					} else {
						setWhat(R.drawable.strelka3);
					}

					invalidateGame();
				} else {
					// On the board the piece moves by the finger's change in position. From the
					// shelf it is placed at the finger position, which already includes the shelf
					// offset.
					if (completeOnBoard == true) {
						currentShape.setCurrentXY(currentShape.getCurrentX()
								+ (touchX - touchedX), currentShape
								.getCurrentY() + (touchY - touchedY));
					} else {
						currentShape.setCurrentXY(touchX, touchY);
					}

					invalidateGame();

					Point centrepeki = currentShape.centrePeca();

					setWhat(R.drawable.strelka3);
					layoutToDo(centrepeki);
				}

				if (completeOnBoard == true) {
					// to shelf
					needMoveToShelf = false;
					double dX;
					double dY;

					// With the shelf closed, a piece within 20 px horizontally of the closed
					// image's right edge and 40 px vertically of its middle is flagged. With the
					// shelf open, an arrow bottom more than 115 px below the shelf top is flagged.
					// The shelf images switch to their enabled look while the flag holds.
					if (isBoardOpened == false) {

						dX = Math.abs(currentShape.getCurrentX()
								- boardClosed.getRight());
						dY = Math.abs(currentShape.getCurrentY()
								- (boardClosed.getTop() + boardClosed
										.getHeight() / 2));

						if (dX >= 0 && dX < 20 && dY < 40) {
							needMoveToShelf = true;
						}

					} else {
						dY = realShapeView.getToDoBottom() - boardOpened.getTop();

						if (dY > 115) {
							needMoveToShelf = true;
						}
					}

					if (needMoveToShelf == true) {
						boardClosed
								.setImageResource(R.drawable.board_closed_enabled);
						boardOpened
								.setBackgroundResource(R.drawable.board_opened_enabled);
					} else {
						boardClosed
								.setImageResource(R.drawable.board_closed);
						boardOpened
								.setBackgroundResource(R.drawable.board_opened);
					}

				}
			}

			touchedX = (int) touchX;
			touchedY = (int) touchY;
		}
	}

	/**
	 * Replaces the dim target figure with a yellow one and hides the live board, so only the
	 * completed image in completeImageOut stays visible.
	 */
	private void showEndAnimation() {
		deleteBitmapPuzzle();
		bitmapPuzzle = mCurrentPuzzle.getBitmapForAnimation(255, Color.YELLOW);

		boardView.setVisibility(View.GONE);
		shapeView.setVisibility(View.GONE);

		shapePuzzle.setVisibility(View.GONE);

		realShapeView.showCompleteImageOut(bitmapPuzzle);
	}

	public void refreshBoard() {
		realShapeView.invalidate();
	}

	/**
	 * Runs steps that are queued or delayed from the touch and sensor paths on the handler's
	 * thread.
	 */
	private class UiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NOT_RESTORE_SAVE:
				newGame();
				break;
			case MSG_LEVEL_COMPLETE:
				currentLevel++;
				newGame();
				break;
			case MSG_START_LEVEL:
				startUI();
				break;
			case MSG_HIDE_HINT:
				hideHint();
				break;
			case MSG_DISABLE_LIGHT:
				disableLight();
				break;
			case MSG_SHOW_END_ANIMATION:
				showEndAnimation();
				break;
			case MSG_MAKE_SHELF:
				boardOpened.setBackgroundResource(R.drawable.board_opened);
				break;
			}
		}
	}

	/**
	 * Toggles pause, and does nothing while isGameFinish is true. Pausing closes the shelf, greys
	 * the buttons, drops the selection, hides the board and banks the time. Resuming restores the
	 * buttons and views and starts a new timer for the rest.
	 */
	void clickPauseButton(boolean fromView) {
		try {
			try {
				if (isGameFinish == false) {
					isGamePaused = !isGamePaused;

					if (isGamePaused == true) {
						playTimeOut();

						if (isBoardOpened == true) {
							closeBoard(true);
						}

						buttonTime
								.setBackgroundResource(R.drawable.button_pause);
						
						buttonHint
							.setBackgroundResource(R.drawable.button_hint_disabled);

						buttonLevel
								.setBackgroundResource(R.drawable.button_level_disabled);
						
						if (nextLevelEnabled == true)
							buttonNextLevel
								.setBackgroundResource(R.drawable.next_level_disabled);

						disableSensor();

						if (currentShape != null) {
							currentShape.setState(Shape.STATE_IN_GAME);
							currentShape = null;
						}

						hideToDo();

						shapePuzzle.setVisibility(View.GONE);
						boardView.setVisibility(View.GONE);
						shapeView.setVisibility(View.GONE);

						invalidateGame();
					} else {
						playTimeIn();

						buttonTime
								.setBackgroundResource(R.drawable.button_play);

						buttonHint
						.setBackgroundResource(R.drawable.button_hint);

						buttonLevel
								.setBackgroundResource(R.drawable.button_level);
						
						if (nextLevelEnabled == true)
							buttonNextLevel
								.setBackgroundResource(R.drawable.button_next_level);

						
						enableSensor();

						shapePuzzle.setVisibility(View.VISIBLE);
						boardView.setVisibility(View.VISIBLE);
						shapeView.setVisibility(View.VISIBLE);

						invalidateGame();
					}

					if (Constants.DBG) {
						Log.d(TAG,
								"Press pause/resume button. Not game is paused:"
										+ isGamePaused);
					}

					if (isGamePaused == true) {
						pauseGame(true);
					} else {
						resumeGame();
					}
				}
			} catch (Exception ext) {
				ext.printStackTrace();
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	/**
	 * The new countdown covers only what is left after the banked time. Example: 600000 ms banked
	 * gives a timer of 2999000 ms.
	 */
	private void resumeGame() {
		try {
			createTimer(TIME_FOR_LEVEL - beginTimerValue);

			gamePausedLabel.setVisibility(View.GONE);

			mContext.gameResumed();
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	/**
	 * Banks the elapsed time only if a clock was running. A second pause with no timer cannot
	 * overwrite beginTimerValue with a stale value.
	 */
	private void pauseGame(boolean needAd) {
		try {
			if (mainTimer != null) {
				beginTimerValue = curTimerValue;

				cancelMainTimer();
				setGUITexts();
			}

			gamePausedLabel.setVisibility(View.VISIBLE);

			if (needAd == true) {
				mContext.pausingGame();
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		disableSensor();
		// clickPauseButton toggles the paused state, so only a running game is paused here, and
		// onResume undoes only that pause. It does nothing while isGameFinish is true.
		if (isGamePaused == false) {
			clickPauseButton(false);
			pausedInBackground = isGamePaused;
		}

		GaltaLixApplication.trackPage("/gamePaused");
	}

	myReceiver rec;

	@Override
	public void onResume() {
		super.onResume();

		// This toggles back, undoing the pause made in onPause; a game the player paused stays
		// paused, with the sensor off.
		if (pausedInBackground == true) {
			pausedInBackground = false;
			clickPauseButton(false);
		}
		if (isGamePaused == false)
			enableSensor();

		GaltaLixApplication.trackPage("/gameResumed");
	}

	public void showToDo(Point p, int id) {
		realShapeView.showToDo(p, id);
	}

	public void setWhat(int id) {
		realShapeView.setWhat(id);
	}

	public void hideToDo() {
		realShapeView.hideToDo();
	}

	public void layoutToDo(Point p) {
		realShapeView.layoutToDo(p);
	}

	/**
	 * Does not check the current state, so callers test isBoardOpened first. The closed image
	 * plays the close animation and the open one plays the open animation.
	 */
	private void openBoard() {
		isBoardOpened = true;

		boardClosed.startAnimation(boardClose);

		boardOpened.setVisibility(View.VISIBLE);
		boardOpened.startAnimation(boardOpen);

		playShelfOpenClose();
	}

	/**
	 * Does nothing if already closed. The fast path swaps the images at once. The animated path
	 * plays the two animations the other way round and leaves hiding the open image to
	 * boardCloseListener.
	 */
	private void closeBoard(boolean fast) {
		if (isBoardOpened == true) {
			isBoardOpened = false;

			if (fast == true) {
				boardOpened.clearAnimation();
				boardOpened.setVisibility(View.GONE);

				boardClosed.clearAnimation();
				boardClosed.setVisibility(View.VISIBLE);
			} else {
				boardOpened.startAnimation(boardClose);

				boardClosed.setVisibility(View.VISIBLE);
				boardClosed.startAnimation(boardOpen);

				playShelfOpenClose();
			}
		}
	}

	private Animation.AnimationListener boardOpenListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};

	private Animation.AnimationListener boardCloseListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		// boardClose runs on whichever image is going away, so the listener uses isBoardOpened to
		// decide which image to hide when it ends.
		@Override
		public void onAnimationEnd(Animation animation) {
			if (isBoardOpened == true) {
				boardClosed.clearAnimation();
				boardClosed.setVisibility(View.GONE);
			} else {
				boardOpened.clearAnimation();
				boardOpened.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};

	private void invalidateGame() {
		boardView.invalidate();
		shapeView.invalidate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			doBack();
			break;
		}
		return true;
	}

	/**
	 * An unpause here goes through resumeGame, which starts a new timer. cancelMainTimer runs
	 * afterward so that no timer keeps running once the screen is left.
	 */
	private void doBack() {
		disableSensor();

		if (isBoardOpened == true) {
			closeBoard(true);
		}

		if (isGamePaused == true) {
			clickPauseButton(false);
		}

		cancelMainTimer();

		handler.sendEmptyMessage(Tangram.GO_BACK_CMD);
	}

	final SensorEventListener sensorEventListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			try {
				// shaking scatters the shapes from the shelf over the board
				if (Math.abs(event.values[0]) > 5) {
					if (mCurrentPuzzle != null) {
						if (mCurrentPuzzle.needToInit() == true) {
							initShapes(false);
							playShake();
						}
					}

					if (isBoardOpened == true) {
						closeBoard(false);
					}
				}
			} catch (Exception ext) {
				ext.printStackTrace();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * The flag stops the listener from being registered twice and makes the disable call safe to
	 * repeat.
	 */
	private void enableSensor() {
		if (sensorEnabled == false) {
			sensorManager.registerListener(sensorEventListener, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);

			sensorEnabled = true;
		}
	}

	private void disableSensor() {
		if (sensorEnabled == true) {
			sensorManager.unregisterListener(sensorEventListener);

			sensorEnabled = false;
		}
	}

	/**
	 * Vibrates for 35 ms when the setting allows. The service is looked up on first use and kept.
	 */
	private void makeVibration() {
		if (settings.isVibrationEnabled()) {
			if (vibrator == null) {
				vibrator = (Vibrator) mContext
						.getSystemService(Context.VIBRATOR_SERVICE);
			}

			vibrator.vibrate(35);
		}
	}

	private void playShelfOpenClose() {
		SoundEngine.getInstance().playSFX(R.raw.sweepchip_1);
	}

	private void playShake() {
		SoundEngine.getInstance().playSFX(R.raw.chime2);
	}

	private void playHint() {
		SoundEngine.getInstance().playSFX(R.raw.hint);
	}

	private void playTimeOut() {
		SoundEngine.getInstance().playSFX(R.raw.clock1loopme_fadeout);
	}

	private void playTimeIn() {
		SoundEngine.getInstance().playSFX(R.raw.clock1loopme_fadein);
	}

	private void playClick() {
		SoundEngine.getInstance().playSFX(R.raw.chime2);
	}
	
	private void playTouch() {
		SoundEngine.getInstance().playSFX(R.raw.touch);
	}
	
	private void playDeTouch() {
		SoundEngine.getInstance().playSFX(R.raw.detouch);
	}
	
	
	/**
	 * A visible hint costs two minutes: adding the amount to beginTimerValue keeps it in later
	 * ticks, and the view hides it again after 5 s. A quiet hint from the corner taps only swaps
	 * the figure and is never hidden by a timer.
	 */
	private void showHint(boolean quiet) {
		if (quiet == false) {
			mCurrentPuzzle.hintEnabled = true;
			beginTimerValue += (long) 2 * 60 * 1000;
			// The shown time takes the penalty now too, so a pause before the next tick banks it.
			curTimerValue += (long) 2 * 60 * 1000;

			setGUITexts();

			uihandler.sendEmptyMessageDelayed(MSG_HIDE_HINT, 5000);
		}

		deleteBitmapPuzzle();
		bitmapPuzzle = mCurrentPuzzle.getBitmapForHint(255, Color.rgb(107, 255, 73));

		shapePuzzle.setImageBitmap(bitmapPuzzle);
	}

	/**
	 * Restores the dim target figure and marks the hint as off.
	 */
	private void hideHint() {
		deleteBitmapPuzzle();
		bitmapPuzzle = mCurrentPuzzle.getBitmapForAnimation(130, Color.BLACK);

		shapePuzzle.setImageBitmap(bitmapPuzzle);
		mCurrentPuzzle.hintEnabled = false;
	}

	/**
	 * Clears the highlight on every piece, not only the one lit by checkComplete.
	 */
	private void disableLight() {
		Shape mShapes[] = mCurrentPuzzle.getShapes();
		int N = mShapes.length;
		for (int i = 0; i < N; i++) {
			mShapes[i].hardLight = false;
		}

		invalidateGame();
	}

	@Override
	public void onFullPageAutomaticallyHidden() {
		initGameUI(true);
	}

	/**
	 * Ends the level without a score. It stops the clock, clears the board and arrow, blocks
	 * input, adds one to the level and calls newGame.
	 */
	private void showNextLevel() {
		if (isBoardOpened == true) {
			closeBoard(true);
		}

		hideToDo();

		shapePuzzle.setImageBitmap(null);

		invalidateGame();

		cancelMainTimer();

		GaltaLixApplication.trackEvent("game", "endLevel-" + currentLevel);
		currentShape = null;
		isGameFinish = true;
		
		setGUITexts();

		// A pending hint hide would touch the next level's figure.
		uihandler.removeMessages(MSG_HIDE_HINT);
		mCurrentPuzzle.hintEnabled = false;

		currentLevel++;
		
		newGame();
	}
	
	/**
	 * Detaches the bitmap from every view that may show it before recycling. On Android, drawing a
	 * recycled bitmap throws.
	 */
	private void deleteBitmapPuzzle() {
		completeImageIn.setImageBitmap(null);
		completeImageOut.setImageBitmap(null);
		
		shapePuzzle.setImageBitmap(null);
		
		if (bitmapPuzzle != null) {
			bitmapPuzzle.recycle();
			bitmapPuzzle = null;
			
			System.gc();
		}
	}
	
	private void deleteBitmapTool() {
		boardOpened.setImageBitmap(null);
		
		if (bitmapTool != null) {
			bitmapTool.recycle();
			bitmapTool = null;
			
			System.gc();
		}
	}
	
	
	/**
	 * Drops any selection, asks the puzzle to mark pieces through isContainPoint and sends the
	 * others back to the shelf.
	 */
	private void returnToToolAll() {
		if (mCurrentPuzzle == null)
			return;
		
		hideToDo();
		
		if (currentShape != null) {
			currentShape.setState(Shape.STATE_IN_GAME);
			currentShape = null;
		}
		
		mCurrentPuzzle.checkReturnToTool();
		
		boolean change = false;
		
		Shape shapes[] = mCurrentPuzzle.getShapes();
		
		for (int i = 0; i < shapes.length; i++) {
			// Shapes still on the board are sent back to the shelf unless isContainPoint is true.
			// Shapes already in STATE_IN_TOOLS are skipped. isContainPoint is read right after
			// checkReturnToTool runs.
			if (shapes[i].isContainPoint == false && shapes[i].getState() != Shape.STATE_IN_TOOLS) {
				shapes[i].returnToTool();
				change = true;
			}
		}
		
		if (change == true) {
			boardOpened.setBackgroundResource(R.drawable.board_opened_enabled);
			
			deleteBitmapTool();
			bitmapTool = mCurrentPuzzle.getToolBitmap(320, 136, mContext);
			boardOpened.setImageBitmap(bitmapTool);
			invalidateGame();
			
			makeVibration();
			playShelfOpenClose();
			
			// The shelf keeps its enabled look for 500 ms, then MSG_MAKE_SHELF restores the normal
			// background.
			uihandler.sendEmptyMessageDelayed(MSG_MAKE_SHELF, 500);
		}
	}

	/**
	 * Shows a short "Broadcast" toast for any intent it receives. initialize creates one instance
	 * as rec.
	 */
	private class myReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, "Broadcast", Toast.LENGTH_SHORT).show();
		}
	}


}
