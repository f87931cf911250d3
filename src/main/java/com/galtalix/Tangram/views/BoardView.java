/*
 * Draws the shapes of the current puzzle as closed paths, filling each with a tiled bitmap texture
 * and then stroking a border around it. initialize() reads the selected surface index from
 * LocalSettings and builds either one shader or, for indices 4 and 7, seven shaders, one per
 * shape. onDraw picks the shader for each shape by its array index and rotates it to that shape's
 * current angle, so the texture turns with the piece. setPuzzle stores the puzzle and requests a
 * redraw. initialize has to run before a puzzle is drawn, because onDraw sets the local matrix of
 * the shaders it creates.
 */
package com.galtalix.Tangram.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.galtalix.Tangram.R;
import com.galtalix.Tangram.data.Polygon;
import com.galtalix.Tangram.data.Puzzle;
import com.galtalix.Tangram.data.Shape;
import com.galtalix.Tangram.engine.LocalSettings;

/**
 * Draws the puzzle's shapes in STATE_IN_GAME and STATE_COMPLETE, filled with the selected surface
 * texture and outlined with mPaintBorder. A shape flagged isIntersect is filled with a translucent
 * pink instead.
 */
public class BoardView extends FrameLayout {

	private static final String TAG = BoardView.class.getSimpleName();
	
	private Puzzle mPuzzle;

	private Shader surfaceShader1;
	private Shader surfaceShader2;
	private Shader surfaceShader3;
	private Shader surfaceShader4;
	private Shader surfaceShader5;
	private Shader surfaceShader6;
	private Shader surfaceShader7;
	private Shader currentShader;

	/**
	 * Stays -1 until initialize runs; onDraw compares it with 4 and 7 to decide between one shared
	 * texture and one texture per shape.
	 */
	private int surfaceNum=-1;


	/**
	 * A black stroke 2 pixels wide, drawn after the fill so the outline always sits on top of the
	 * texture or the pink.
	 */
	public Paint mPaintBorder;
	private Paint mPaintFigureInGame;

	private Paint mPaintIntersect;

	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintBorder.setStyle(Paint.Style.STROKE);
		mPaintBorder.setStrokeWidth(2);
		mPaintBorder.setColor(getResources().getColor(R.color.black));

		mPaintFigureInGame = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintFigureInGame.setStyle(Paint.Style.FILL);

		mPaintIntersect = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintIntersect.setStyle(Paint.Style.FILL);
		// An alpha of 130 out of 255 is about half opaque, so whatever lies under an overlapping
		// shape still shows through.
		mPaintIntersect.setColor(Color.argb(130, 255, 84, 228));
	}

	public void initialize() {
		// создаются текстуры для выбранной поверхности
		Bitmap image = null;
		// Indices 0–3, 5 and 6 each load a single texture, and 4 and 7 load seven. Any other value
		// falls back to the same texture as case 0. REPEAT in both directions tiles the bitmap
		// across the whole shape.
		surfaceNum = LocalSettings.getInstance().getSelectedLayout();

		switch(surfaceNum)
		{
		case 0:
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface1);
			surfaceShader1 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			break;
		case 1:
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface2);
			surfaceShader1 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			break;
		case 2:
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface3);
			surfaceShader1 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			break;
		case 3:
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface4);
			surfaceShader1 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			break;
		case 4:
			// The seven bitmaps here match shape indices 0 to 6 in onDraw, so the first shape gets
			// surfaceShader1 and the seventh gets surfaceShader7.
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_1);
			surfaceShader1 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_2);
			surfaceShader2 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_3);
			surfaceShader3 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_4);
			surfaceShader4 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_5);
			surfaceShader5 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_6);
			surfaceShader6 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_7);
			surfaceShader7 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			break;
		case 5:
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface6);
			surfaceShader1 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			break;
		case 6:
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface7);
			surfaceShader1 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			break;
		case 7:
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_1);
			surfaceShader1 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_2);
			surfaceShader2 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_3);
			surfaceShader3 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_4);
			surfaceShader4 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_5);
			surfaceShader5 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_6);
			surfaceShader6 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_7);
			surfaceShader7 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			break;
		default:
			image = BitmapFactory.decodeResource(getResources(), R.drawable.surface1);
			surfaceShader1 = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			break;
		}
		// In the seven-texture modes onDraw swaps this shader for each shape. In the other modes
		// it stays on the paint and only its matrix changes.
		mPaintFigureInGame.setShader(surfaceShader1);
	}

	public void setPuzzle(Puzzle puzzle) {
		mPuzzle = puzzle;
		// invalidate schedules onDraw, so the new shapes appear on the next frame.
		invalidate();
	}

	public void clearPuzzle() {
		// No invalidate here, so the last drawn shapes remain on screen until something else
		// triggers a redraw.
		mPuzzle = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Any exception thrown while drawing is caught and printed. This stops the remaining
		// shapes of this frame from being drawn but keeps the view alive.
		try {
			if (mPuzzle != null) {

				Shape[] shapes = mPuzzle.getShapes();

				if (shapes != null) {
					int scount = shapes.length;
					for (int s = 0; s < scount; s++) {
						// Null entries and shapes in any state other than in-game or complete are
						// skipped.
						if (shapes[s] != null
								&& (shapes[s].getState() == Shape.STATE_IN_GAME || shapes[s]
										.getState() == Shape.STATE_COMPLETE)) {
							Polygon polygon = shapes[s].getPolygonGame(1.0);

							if (polygon != null) {
								// The path runs from vertex 0 through vertex sides-1 and closes
								// back to the start. For a triangle this is moveTo v0, lineTo v1,
								// lineTo v2, then close.
								Path path = new Path();

								path.moveTo(polygon.getX(0), polygon.getY(0));
								for (int p = 1; p < polygon.getSides(); p++) {
									path.lineTo(polygon.getX(p), polygon.getY(p));
								}
								path.close();

								// The shape's array index picks its shader: s=0 gives
								// surfaceShader1 and s=6 gives surfaceShader7. For s of 7 or more
								// no branch matches, so currentShader keeps the shader chosen for
								// the previous shape.
								if(surfaceNum ==4 || surfaceNum ==7){
									// у каждой фигуры своя текстура
									if(s ==0)
										currentShader = surfaceShader1;
									if(s ==1)
										currentShader = surfaceShader2;
									if(s ==2)
										currentShader = surfaceShader3;
									if(s ==3)
										currentShader = surfaceShader4;
									if(s ==4)
										currentShader = surfaceShader5;
									if(s ==5)
										currentShader = surfaceShader6;
									if(s ==6)
										currentShader = surfaceShader7;
									if(currentShader!= null)
									{
										// setRotate turns the shader by the shape's angle in
										// degrees about the canvas origin. The shader objects
										// persist between frames, so the matrix is set again on
										// every draw.
										Matrix matrix = new Matrix();
										matrix.setRotate(shapes[s].getCurrentAngle());
										currentShader.setLocalMatrix(matrix);
										mPaintFigureInGame.setShader(currentShader);


									}
								}
								else{
									// All shapes share surfaceShader1, which the paint already
									// holds. Its matrix is reset to each shape's angle just before
									// that shape is filled, and the fill uses the shader state
									// current at the time of drawPath.
									Matrix matrix = new Matrix();
									matrix.setRotate(shapes[s].getCurrentAngle());
									surfaceShader1.setLocalMatrix(matrix);
								}


								// An intersecting shape gets the pink fill instead of its texture,
								// though its shader matrix has already been updated above.
								if (shapes[s].isIntersect) {
									canvas.drawPath(path , mPaintIntersect);
								} else {
									canvas.drawPath(path ,  mPaintFigureInGame);
								}
								canvas.drawPath(path ,  mPaintBorder);

							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
