/*
 * Places a hint image on a given point, moves it, spins it and tests whether a touch lands inside
 * it, and plays the level-complete images. The ImageViews come from outside through setToDo,
 * setCompleteImageOut and setCompleteImageIn, and initialize supplies the GameController. These
 * must be set first: the methods that use a missing view catch the exception, print it and go on.
 * When the in animation ends it sends MSG_START_LEVEL to the controller's uihandler, and when the
 * out animation ends it sends MSG_LEVEL_COMPLETE.
 */
package com.galtalix.Tangram.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galtalix.Tangram.R;
import com.galtalix.Tangram.controllers.GameController;

/**
 * Outward facing representation of the RealShape
 * 
 */
public class RealShapeView extends FrameLayout {
	
	// To do image resource
	public static final int CIRCLE_MOVE = R.drawable.strelka3;
	/**
	 * These ids also serve as the what values passed to setWhat and showToDo.
	 */
	public static final int CIRCLE_ROTATE_ANTI_HOUR = R.drawable.strelka3;
	public static final int CIRCLE_ROTATE_FOR_HOUR = R.drawable.strelka3;
	
	private static final String TAG = RealShapeView.class.getSimpleName();
	/**
	 * Touch radius in pixels for getToDoIsInPoint, measured from the image centre.
	 */
	private final int CIRCLE_RADIUS = 90;
	
	private int toDoX = 0;
	private int toDoY = 0;
	
	private int toDoHalfSize = 0;
	
	private GameController mController;
	// prevents resetting the image on every setWhat
	private int oldWhat = -1;
	
	public RealShapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Anti-aliased red fill whose corners are rounded by a 2 px CornerPathEffect.
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.RED);
		rotateMove = AnimationUtils.loadAnimation(mContext, R.anim.rotate_move);
		actionCompleteIn = AnimationUtils.loadAnimation(mContext, R.anim.action_complete_in);
		actionCompleteOut = AnimationUtils.loadAnimation(mContext, R.anim.action_complete_out);
		
		// The listeners dereference mController, so initialize must run before either complete
		// animation finishes.
		actionCompleteIn.setAnimationListener(completeInListener);
		actionCompleteOut.setAnimationListener(completeOutListener);
		PathEffect pathEffect = new CornerPathEffect(2);
		mPaint.setPathEffect(pathEffect);
	}

	/**
	 * Context from which attached
	 */
	private Context mContext;
	/**
	 * Paint used
	 */
	private Paint mPaint;
	
	private ImageView completeImageOut;
	private ImageView completeImageIn;
	
	private Animation rotateMove;
	
	private Animation actionCompleteIn;
	private Animation actionCompleteOut;
	
	private Animation.AnimationListener completeOutListener = new Animation.AnimationListener(){

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Tells the controller that the out animation has ended.
			mController.uihandler.sendEmptyMessage(GameController.MSG_LEVEL_COMPLETE);
		}
		
	};
	
	private Animation.AnimationListener completeInListener = new Animation.AnimationListener(){

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Tells the controller that the in animation has ended.
			mController.uihandler.sendEmptyMessage(GameController.MSG_START_LEVEL);
		}
		
	};

	
	private ImageView toDoImage;
	
	public void initialize(GameController mController){
		this.mController = mController;
	}
	
	public void setToDo(ImageView todo){
		this.toDoImage = todo;
	}
	
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Restarts the spin only when what has changed or the image has no animation, so repeated
	 * calls with the same value leave a running spin alone. Any of the CIRCLE ids starts
	 * rotateMove; other ids only clear the animation.
	 */
	private void tryStartAnimation(int what){
		try{
			// restart only when the image changed or no animation is running
			if(oldWhat != what || toDoImage.getAnimation() == null){
				oldWhat = what;
				toDoImage.clearAnimation();
	    		if(what == CIRCLE_MOVE){
	    			toDoImage.startAnimation(rotateMove);
	    		}
	    		if(what == CIRCLE_ROTATE_FOR_HOUR){
	    			toDoImage.startAnimation(rotateMove);
	    		}
	    		if(what == CIRCLE_ROTATE_ANTI_HOUR){
	    			toDoImage.startAnimation(rotateMove);
	    		}
			}
		}catch(Exception ext){
			ext.printStackTrace();
		}
	}
	
	/**
	 * Compares with oldWhat before tryStartAnimation updates it, so the image resource is replaced
	 * only when the value changes.
	 */
	public void setWhat(int what){
		try {
			if(oldWhat != what){
				toDoImage.setImageResource(what);
			}
			
			tryStartAnimation(what);

		} catch(Exception ext){
			ext.printStackTrace();
		}
	}
		
	public void showToDo(Point p, int what){
		if(p != null){
			try{
				this.toDoX = p.x;
				this.toDoY = p.y;
				// A fixed half size of 77 px gives a 154 px square centred on p; for p = (200,
				// 300) the bounds are 123, 223, 277, 377.
				this.toDoHalfSize = 77;
				
				toDoImage.setImageResource(what);
				toDoImage.layout(toDoX-toDoHalfSize, toDoY-toDoHalfSize, toDoX+toDoHalfSize, toDoY+toDoHalfSize);
				toDoImage.setVisibility(View.VISIBLE);
				tryStartAnimation(what);
			} catch(Exception ext){
				ext.printStackTrace();
			}
		}		
	}
	
	/**
	 * Moves the image and keeps the current half size; before showToDo that size is 0, so the
	 * image gets zero width and height.
	 */
	public void layoutToDo(Point p){
		if(p != null){
			try{
				this.toDoX = p.x;
				this.toDoY = p.y;
				toDoImage.layout(toDoX-toDoHalfSize, toDoY-toDoHalfSize, toDoX+toDoHalfSize, toDoY+toDoHalfSize);
			} catch(Exception ext){
				ext.printStackTrace();
			}
		}
	}
	
	/**
	 * A layout pass would put the image back at its layout position, so it is moved again to
	 * where showToDo() or layoutToDo() placed it.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (toDoImage != null && toDoHalfSize > 0) {
			toDoImage.layout(toDoX-toDoHalfSize, toDoY-toDoHalfSize, toDoX+toDoHalfSize, toDoY+toDoHalfSize);
		}
	}
	
	/**
	 * INVISIBLE keeps the image in the layout, and clearing the animation lets the next
	 * tryStartAnimation restart the spin.
	 */
	public void hideToDo(){
		try{
			toDoImage.clearAnimation();
			toDoImage.setVisibility(View.INVISIBLE);
		} catch(Exception ext){
			ext.printStackTrace();
		}
	}
	
	public boolean getToDoIsInPoint(Point p){
		boolean res = false;
		
		if (p != null){
			try{
				int xP = p.x;
				int yP = p.y;
				
				// The centre comes from the current layout. Example: centre (100, 100) and touch
				// (160, 160) are about 84.9 apart, which is below 90, so the touch counts. A null
				// point or an exception leaves the result false.
				int xC = toDoImage.getLeft() + toDoImage.getWidth()/2;
				int yC = toDoImage.getTop() + toDoImage.getHeight()/2;
				
				double distBetween = Math.sqrt( Math.pow(xC - xP, 2) + Math.pow(yC - yP, 2) );
			    res = (distBetween < CIRCLE_RADIUS) ? true : false;
			} catch(Exception ext){
				ext.printStackTrace();
			}
		}
	    
	    return res;
	}
	
	public int getToDoBottom(){
		// Returns 0 while no hint image has been set.
		int res = 0;
		if (toDoImage != null){
			res = toDoImage.getBottom();
		}
		return res;
	}

	public void setCompleteImageOut(ImageView im){
		this.completeImageOut = im;
	}
	
	public void setCompleteImageIn(ImageView im){
		this.completeImageIn = im;
	}
	
	/**
	 * Loads the same bitmap into both complete images without showing or animating them.
	 */
	public void setCompleteImageBitmap(Bitmap bitmap){
		try{
			completeImageOut.setImageBitmap(bitmap);
			completeImageIn.setImageBitmap(bitmap);		
		} catch(Exception ext){
			ext.printStackTrace();
		}
	}
	
	/**
	 * Sets the bitmap itself, so setCompleteImageBitmap is not needed before this call.
	 */
	public void showCompleteImageOut(Bitmap bitmap){
		try{
			completeImageOut.setImageBitmap(bitmap);
			completeImageOut.setVisibility(View.VISIBLE);	
			completeImageOut.startAnimation(actionCompleteOut);
		} catch(Exception ext){
			ext.printStackTrace();
		}
	}
	
	public void showCompleteImageIn(Bitmap bitmap){
		try{
			completeImageIn.setImageBitmap(bitmap);
			completeImageIn.setVisibility(View.VISIBLE);	
			completeImageIn.startAnimation(actionCompleteIn);
		} catch(Exception ext){
			ext.printStackTrace();
		}
	}

	/**
	 * GONE takes both images out of the layout, unlike the INVISIBLE used by hideToDo.
	 */
	public void hideCompleteImage(){
		try{
			completeImageOut.clearAnimation();
			completeImageOut.setVisibility(View.GONE);
			completeImageIn.clearAnimation();
			completeImageIn.setVisibility(View.GONE);	
		} catch(Exception ext){
			ext.printStackTrace();
		}
	}
}
