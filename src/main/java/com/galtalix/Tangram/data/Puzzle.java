/*
 * Holds one tangram puzzle parsed from a space-separated string and turns it into seven Shape
 * pieces, target point sets and rendered bitmaps. preBuild parses the pieces and centres the
 * figure on the screen. It also fills two shared point lists: points (target vertices that
 * normalizeShape snaps pieces to) and pointsToComplete (sample points that checkComplete requires
 * the placed pieces to cover). The drawing methods paint the pieces into bitmaps, and most retry
 * once after a failure while startGC forces or counts garbage collections. The checking methods
 * set per-piece flags (isIntersected, isIntersect, isContainPoint) that the drawing and game code
 * read. Nearly every method walks mShapes, so preBuild must run first; unBuild clears that state
 * again.
 */
package com.galtalix.Tangram.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.util.SparseArray;

import com.galtalix.Tangram.R;
import com.galtalix.Tangram.engine.LocalSettings;

import java.io.ByteArrayOutputStream;

public class Puzzle {

	/**
	 * Log tag for the dump written by visualize.
	 */
	static final String TAG = Puzzle.class.getSimpleName();
	
	/**
	 * Tolerance in screen units: vertices closer than this are merged in centralFigure, and in
	 * normalizeShape a target vertex this close wins without checking other pieces.
	 */
	private static final double QUEST_ERROR = 10f;
	
	private String nameNumberString;
	
	/**
	 * Token layout read by preBuild and parseShape: token 0 is the scale, then five tokens per
	 * piece (type, quest x, quest y, quest radian, mirror flag), so seven pieces use tokens 1 to
	 * 35.
	 */
	private String puzzleString;

	/**
	 * The seven pieces, created by preBuild and set to null by unBuild; it holds null while the
	 * puzzle is not built.
	 */
	private Shape[] mShapes;

	/**
	 * Screen size passed to preBuild; centralFigure uses only these two values to find the screen
	 * centre.
	 */
	private int mScreenWidth;

	private int mScreenHeight;
	
	private String mName;
	
	/**
	 * Parsed from token 0 and handed to every Shape before it is initialized.
	 */
	private double mScale;
	
	private boolean mIsReady;
	
	public boolean hintEnabled = false;
	
	/**
	 * Target vertices keyed by insertion order: each append uses size() as its key, so keys run
	 * 0..n-1 and valueAt(k) matches key k.
	 */
	public SparseArray<DoublePoint> points = new SparseArray<DoublePoint>();
	
	/**
	 * Points that must all be covered for checkComplete to succeed; keyed by insertion order like
	 * points.
	 */
	public SparseArray<DoublePoint> pointsToComplete = new SparseArray<DoublePoint>();

	/**
	 * Set by centralFigure when any 0.8-scaled target vertex falls outside 0..320 by 0..480;
	 * getBitmapDef then paints every piece red.
	 */
	public boolean isUnderTheSide = false;
	
	/**
	 * Counts startGC(false) calls; on every tenth call it resets to zero and a collection is
	 * forced.
	 */
	private int bitmapCounter = 0;

	/**
	 * Only stores the two strings; nothing is parsed until preBuild, so isReady stays false until
	 * then.
	 */
	public Puzzle(String nameNumberString, String puzzleString) {
		this.nameNumberString = nameNumberString;
		this.puzzleString = puzzleString;
		mIsReady = false;
	}

	public boolean isReady() {
		return mIsReady;
	}

	/**
	 * Builds piece i from its five tokens. The scale is set before initialize, and the piece is
	 * mirrored before it is rotated by its quest radian. Returns null if a token is missing or
	 * malformed.
	 */
	private Shape parseShape(String[] array, int i) {
		Shape shape = null;
		try {
			shape = new Shape(this);
			// Skips token 0 (the scale) and the five tokens of each earlier piece; for example i =
			// 2 reads tokens 11 through 15.
			int j = i*5 + 1;
			shape.setShapeType(Integer.parseInt(array[j]));
			shape.setQuestX(Double.parseDouble(array[j+1]));
			shape.setQuestY(Double.parseDouble(array[j+2]));
			shape.setQuestRadian(Double.parseDouble(array[j+3]));
			shape.setIsMirror(Integer.parseInt(array[j+4]));
			shape.setScale(mScale);
			shape.initialize();
			if (shape.getIsMirror()) {
				shape.doMirror(true);
			}
			shape.rotate(shape.getQuestRadian());
		} catch (Exception ext) {
			ext.printStackTrace();
			shape = null;
		}
		return shape;
	}

	/**
	 * Parses only on the first call or when rebuild is true. mIsReady is set after the try block,
	 * so it becomes true even when parsing threw and the exception was caught.
	 */
	public void preBuild(int width, int height, boolean rebuild) {
		if (!mIsReady || rebuild) {
			try {
				mScreenWidth = width;
				mScreenHeight = height;
				mShapes = new Shape[7];
				mName = nameNumberString;
				String[] array = puzzleString.split(" ");
				mScale = Double.parseDouble(array[0]);
				// Both lists must be emptied before centralFigure appends, because new keys are
				// taken from size() and a rebuild would otherwise add a second set of points.
				points.clear();
				pointsToComplete.clear();
				for (int i = 0; i < mShapes.length; i++) {
					mShapes[i] = parseShape(array, i);
				}
				// Centring needs all seven pieces parsed, since the bounding box spans every
				// piece. The overlap check then runs on the centred quest polygons and sets each
				// piece's isIntersect flag.
				centralFigure();
				checkIntersectQuery();
			} catch (Exception ext) {
				ext.printStackTrace();
			}
			mIsReady = true;
		}
	}
	
	/**
	 * Does nothing unless built. mIsReady is cleared first, so a failure partway through still
	 * leaves the puzzle marked not ready.
	 */
	public void unBuild() {
		try {
			if (mIsReady) {
				mIsReady = false;
				for (int i = 0; i < mShapes.length; i++) {
					mShapes[i].unBuild();
				}
				mShapes = null;
				points.clear();
				pointsToComplete.clear();
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	/**
	 * Moves every piece by the vector from the figure's bounding-box centre to the screen centre.
	 * For example, a box from (40,100) to (200,300) has its centre at (120,200); on a 320x480
	 * screen the centre is (160,240), so every piece shifts by (40,40). It then snaps vertices and
	 * records both point lists.
	 */
	private void centralFigure() {
		try {
			isUnderTheSide = false;
			Point vectorPosicio = new Point();
			Point centreFigura = new Point();
			Point centrePanell = new Point();
			Point vertexSuperiorEsquerra = vertexSuperiorEsquerra(mShapes);
			Point vertexInferiorDreta = vertexInferiorDreta(mShapes);
			// These are int sums divided by 2, so the division truncates before Math.round; for
			// example, (41+200)/2 gives 120.
			centreFigura.x = Math.round((vertexSuperiorEsquerra.x + vertexInferiorDreta.x)/2);
			centreFigura.y = Math.round((vertexSuperiorEsquerra.y + vertexInferiorDreta.y)/2);
			centrePanell.x = Math.round(mScreenWidth/2);
			centrePanell.y = Math.round(mScreenHeight/2);
			vectorPosicio.x = centrePanell.x - centreFigura.x;
			vectorPosicio.y = centrePanell.y - centreFigura.y;
			for (int i = 0; i < mShapes.length; i++) {
				mShapes[i].setQuestX( mShapes[i].getQuestX() + vectorPosicio.x);
				mShapes[i].setQuestY( mShapes[i].getQuestY() + vectorPosicio.y);
				Polygon polygon = mShapes[i].getPolygon(1f);
				int count = polygon.getSides();
				for (int j = 0; j < count; j++) {
					// Pieces are handled in array order, so a piece can only snap to vertices
					// recorded by earlier pieces. Each snap moves the whole piece and rebuilds its
					// polygon, so later comparisons use the shifted vertices.
					for (int k = 0; k < points.size(); k++) {
						DoublePoint p = points.valueAt(k);
						double dX = p.x - polygon.getX(j);
						double dY = p.y - polygon.getY(j);
						if (Math.abs(dX) < QUEST_ERROR && Math.abs(dY) < QUEST_ERROR) {
							mShapes[i].setQuestX(mShapes[i].getQuestX() + dX);
							mShapes[i].setQuestY(mShapes[i].getQuestY() + dY);
							polygon = mShapes[i].getPolygon(1f);
						}
					}
				}
				// Records the piece's vertices only after snapping, so later pieces snap to the
				// corrected positions.
				polygon = mShapes[i].getPolygon(1f);
				count = polygon.getSides();
				for (int j = 0; j < count; j++) {
					DoublePoint p = new DoublePoint(polygon.getX(j), polygon.getY(j));
					points.append(points.size(), p);
				}
				// The 0.8-scaled polygon supplies points lying inside the piece. The off-screen
				// test uses a fixed 320x480 area, not mScreenWidth or mScreenHeight.
				polygon = mShapes[i].getPolygon(0.8);
				count = polygon.getSides();
				for (int j = 0; j < count; j++) {
					DoublePoint p = new DoublePoint(polygon.getX(j), polygon.getY(j));
					pointsToComplete.append(pointsToComplete.size(), p);
					if (p.x < 0 || p.x > 320 || p.y < 0 || p.y > 480) {
						isUnderTheSide = true;
					}
				}
				// Adds the piece centre plus four points at distance dim along the axes. dim is 20
				// by default, 9 for small triangles, and 13 for medium triangles and
				// parallelograms. For example, a small triangle centred at (100,150) adds
				// (109,150), (91,150), (100,159) and (100,141). Each piece therefore adds its side
				// count plus five points.
				Point pCentre = mShapes[i].centreQuest();
				DoublePoint p1 = new DoublePoint(pCentre.x, pCentre.y);
				pointsToComplete.append(pointsToComplete.size(), p1);
				int dim = 20;
				if (mShapes[i].getShapeType() == Shape.SHAPE_SMALL_TRIANGLE) {
					dim = 9;
				}
				if (mShapes[i].getShapeType() == Shape.SHAPE_MEDIUM_TRIANGLE) {
					dim = 13;
				}
				if (mShapes[i].getShapeType() == Shape.SHAPE_PARALLELOGRAM) {
					dim = 13;
				}
				DoublePoint p2 = new DoublePoint(pCentre.x + dim, pCentre.y);
				pointsToComplete.append(pointsToComplete.size(), p2);
				DoublePoint p3 = new DoublePoint(pCentre.x - dim, pCentre.y);
				pointsToComplete.append(pointsToComplete.size(), p3);
				DoublePoint p4 = new DoublePoint(pCentre.x, pCentre.y + dim);
				pointsToComplete.append(pointsToComplete.size(), p4);
				DoublePoint p5 = new DoublePoint(pCentre.x, pCentre.y - dim);
				pointsToComplete.append(pointsToComplete.size(), p5);
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	/**
	 * Minimum x and minimum y over all vertices, using polygons at scale 1.01, each truncated to
	 * int. Starts from 10000, so larger coordinates never lower it. Returns null if any piece
	 * throws.
	 */
	public Point vertexSuperiorEsquerra(Shape[] arrayDePeces) {
		try {
			Point vertexSuperiorEsquerra = new Point(10000,10000);
			Polygon[] poligons = new Polygon[arrayDePeces.length];
			for (int i = 0; i <= arrayDePeces.length - 1; i++) {
				poligons[i] = arrayDePeces[i].getPolygon(1.01);
			}
			for (int i = 0; i <= poligons.length - 1; i++) {
				for (int vertex = 0; vertex < poligons[i].getSides(); vertex++) {
					vertexSuperiorEsquerra.x = (int) Math.min(poligons[i].getX(vertex), vertexSuperiorEsquerra.x);
					vertexSuperiorEsquerra.y = (int) Math.min(poligons[i].getY(vertex), vertexSuperiorEsquerra.y);
				}
			}
			return vertexSuperiorEsquerra;
		} catch (Exception ext) {
			ext.printStackTrace();
			return null;
		}
	}

	/**
	 * Maximum x and maximum y over all vertices at scale 1, truncated to int. Because it starts
	 * from (0,0), a figure lying entirely at negative coordinates yields 0.
	 */
	public Point vertexInferiorDreta(Shape[] arrayDePeces) {
		try {
			Point vertexInferiorDreta = new Point(0,0);
			Polygon[] poligons = new Polygon[arrayDePeces.length];
			for (int i = 0; i <= arrayDePeces.length - 1; i++) {
				poligons[i] = arrayDePeces[i].getPolygon(1f);
			}
			for (int i = 0; i <= poligons.length - 1; i++) {
				for (int vertex = 0; vertex < poligons[i].getSides(); vertex++) {
					vertexInferiorDreta.x = (int) Math.max(poligons[i].getX(vertex), vertexInferiorDreta.x);
					vertexInferiorDreta.y = (int) Math.max(poligons[i].getY(vertex), vertexInferiorDreta.y);
				}
			}
			return vertexInferiorDreta;
		} catch (Exception ext) {
			ext.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the internal array itself, so a caller's changes to its pieces affect this puzzle.
	 */
	public Shape[] getShapes() {
		return mShapes;
	}
	
	public String getName() {
		return mName;
	}
	
	public double getScale() {
		return mScale;
	}

	/**
	 * Logs the name, the scale and each non-null piece's quest values at error level.
	 */
	public void visualize() {
		try {
			Log.e(TAG, "----------------------------");
			Log.e(TAG, "Name = " + mName);
			Log.e(TAG, "Scale = " + mScale);
			if (mShapes != null) {
				for (int i = 0; i < mShapes.length; i++) {
					Shape shape = mShapes[i];
					if (shape != null) {
						Log.e(TAG, "Type=" + shape.getShapeType() + 
								" X=" + shape.getQuestX() + 
								" Y=" + shape.getQuestY() +
								" Radian=" + shape.getQuestRadian() +
								" Angle=" + shape.getQuestAngle() +
								" Mirror=" + shape.getIsMirror());	
					}
				}
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}
	
	/**
	 * Counts toward the periodic collection rather than forcing one. If the first attempt returns
	 * null (its failure path has already forced gc), it tries once more, and the result can still
	 * be null.
	 */
	public Bitmap getBitmap(final int width, final int height, final int color) {
		startGC(false);
		Bitmap bitmap = getBitmapDef(width, height, color);
		if (bitmap == null) {
			bitmap = getBitmapDef(width, height, color);
		}
		return bitmap;
	}
	
	/**
	 * The icon scale maps the 320-wide layout onto the requested width; for example, width 160
	 * gives 0.5. Throwable is caught, so an OutOfMemoryError while allocating also returns null
	 * after a forced gc.
	 */
	private Bitmap getBitmapDef(int width, int height, int color) {
		Bitmap iconBitmap = null;
		try {
			double scale = 1.0 * width / 320.0;
			iconBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas iconCanvas = new Canvas(iconBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			for (int i = 0; i < mShapes.length; i++) {
				Polygon polygon = mShapes[i].getPolygonForIcon(scale);
				Path path = new Path();
				path.moveTo(polygon.getX(0), polygon.getY(0));
				for (int j = 1; j < polygon.getSides(); j++) {
					path.lineTo(polygon.getX(j), polygon.getY(j));
				}
				path.close();
				// Colour precedence: red for every piece when the figure runs off-screen;
				// otherwise magenta for a piece flagged as overlapping, else the caller's colour.
				if (isUnderTheSide) {
					paint.setColor(Color.RED);
				} else {
					if (mShapes[i].isIntersect) {
						paint.setColor(Color.MAGENTA);
					} else {
						paint.setColor(color);
					}
				}
				iconCanvas.drawPath(path, paint);
			}
			return iconBitmap;
		} catch (Throwable ext) {
			ext.printStackTrace();
			startGC(true);
			return null;
		}
	}

	/**
	 * Decodes a fresh tiling bitmap on every call, with no caching. Layouts 4 and 7 pick one of
	 * seven images by shapeType 0 to 6 and fall back to the first image; an unknown layout falls
	 * back to surface1.
	 */
	private Shader getShader(int surface_num, int shapeType, Context mContext) {
		Shader shader = null;
		try {
			switch (surface_num) {	
			case 0:
				Bitmap bitmap0 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface1);
				shader = new BitmapShader(bitmap0, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				break;				
			case 1:
				Bitmap bitmap1 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface2);
				shader = new BitmapShader(bitmap1, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				break;
			case 2:
				Bitmap bitmap2 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface3);
				shader = new BitmapShader(bitmap2, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				break;
			case 3:
				Bitmap bitmap3 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface4);
				shader = new BitmapShader(bitmap3, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				break;
			case 4:
				Bitmap bitmap4 = null;
				switch (shapeType) {
				case 0:
					bitmap4 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface5_1);
					break;				
				case 1:
					bitmap4 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface5_2);
					break;
				case 2:
					bitmap4 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface5_3);
					break;
				case 3:
					bitmap4 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface5_4);
					break;
				case 4:
					bitmap4 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface5_5);
					break;
				case 5:
					bitmap4 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface5_6);
					break;
				case 6:
					bitmap4 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface5_7);
					break;
				default:
					bitmap4 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface5_1);
				}
				shader = new BitmapShader(bitmap4, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				break;
			case 5:
				Bitmap bitmap5 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface6);
				shader = new BitmapShader(bitmap5, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				break;
			case 6:
				Bitmap bitmap6 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface7);
				shader = new BitmapShader(bitmap6, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				break;
			case 7:
				Bitmap bitmap7 = null;
				switch (shapeType) {
				case 0:
					bitmap7 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface8_1);
					break;				
				case 1:
					bitmap7 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface8_2);
					break;
				case 2:
					bitmap7 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface8_3);
					break;
				case 3:
					bitmap7 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface8_4);
					break;
				case 4:
					bitmap7 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface8_5);
					break;
				case 5:
					bitmap7 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface8_6);
					break;
				case 6:
					bitmap7 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface8_7);
					break;
				default:
					bitmap7 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface8_1);
				}
				shader = new BitmapShader(bitmap7, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				break;
			default:
				Bitmap bitmapDef = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.surface1);
				shader = new BitmapShader(bitmapDef, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				break;
			}
			return shader;
		} catch (Exception ext) {
			ext.printStackTrace();
			return null;
		}
	}

	/**
	 * Unlike the other bitmap getters, it does not call startGC before drawing; it retries once
	 * when the first attempt returns null.
	 */
	public Bitmap getToolBitmap(final int width, final int height, Context mContext) {
		Bitmap bitmap = getToolBitmapDef(width, height, mContext);
		if (bitmap == null) {
			bitmap = getToolBitmapDef(width, height, mContext);
		}
		return bitmap;
	}
	
	/**
	 * The surface layout comes from LocalSettings. Each piece is drawn with its textured fill and
	 * then a 2-pixel outline in R.color.black.
	 */
	private Bitmap getToolBitmapDef(int width, int height, Context mContext) {
		Bitmap toolBitmap = null;
		try {
			int surface_num = LocalSettings.getInstance().getSelectedLayout();
			toolBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
			Canvas toolCanvas = new Canvas(toolBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			Paint mPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaintBorder.setStyle(Paint.Style.STROKE);
			mPaintBorder.setStrokeWidth(2f);
			mPaintBorder.setColor(mContext.getResources().getColor(R.color.black));
			for (int i = 0; i < mShapes.length; i++) {
				// Only shapes in STATE_IN_TOOLS are drawn onto the tool bitmap.
				if (mShapes[i].getState() == Shape.STATE_IN_TOOLS) {
					// A null game polygon is skipped, so that piece is simply not drawn.
					Polygon polygon = mShapes[i].getPolygonGame(1f);					
					if (polygon != null) {
						Path path = new Path();
						path.moveTo(polygon.getX(0), polygon.getY(0));
						for (int j = 1; j < polygon.getSides(); j++) {
							path.lineTo(polygon.getX(j), polygon.getY(j));
						}
						path.close();
						// The piece's array index i is passed as shapeType, so the per-piece
						// images of layouts 4 and 7 follow array position.
						paint.setShader(getShader(surface_num, i, mContext));
						toolCanvas.drawPath(path, paint);
			            toolCanvas.drawPath(path, mPaintBorder);
					}					
				}
			}
			return toolBitmap;
		} catch (Throwable ext) {
			ext.printStackTrace();
			startGC(true);
			return null;
		}
	}
	
	/**
	 * Encodes src with the given format and quality, recycles src, and then decodes the bytes.
	 * After the call, the caller must not use src. With compress set, inSampleSize 4 decodes at a
	 * quarter of the width and height; for example, 320x480 becomes 80x120.
	 */
	private Bitmap codec(Bitmap src, Bitmap.CompressFormat format, int quality, boolean compress) {
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    src.compress(format, quality, os);
	    deleteBitmap(src);
	    byte[] array = os.toByteArray();
	    Bitmap bitmap;
	    if (compress) {
	    	byte[] buff = new byte[array.length];
	    	BitmapFactory.Options op = new BitmapFactory.Options();
	        op.inSampleSize  = 4;
		    op.inTempStorage = buff;
		    bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, op);
	    } else {	    	
	    	bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
	    }
	  return bitmap;
	}
	
	/**
	 * Forces a collection before allocating the two full-size bitmaps.
	 */
	public Bitmap getBitmapForAnimation(int alfa, int color) {
		startGC(true);
		Bitmap bitmap = getBitmapForAnimationDef(alfa, color);
		if (bitmap == null) {
			bitmap = getBitmapForAnimationDef(alfa, color);
		}
		return bitmap;
	}
	
	/**
	 * Pieces are drawn opaque at scale 1.03 onto a scratch bitmap. That bitmap is then copied onto
	 * the result with alpha alfa, so the whole figure fades evenly and overlapping edges are not
	 * darkened twice. The scratch bitmap is recycled; the result is always 320x480.
	 */
	private Bitmap getBitmapForAnimationDef(final int alfa, int color) {
		Bitmap superBitmap = null;
		try {
			superBitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
			Canvas superCanvas = new Canvas(superBitmap);
			Bitmap bigBitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
			Canvas bigCanvas = new Canvas(bigBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			for (int i = 0; i < mShapes.length; i++) {
				Polygon polygon = mShapes[i].getPolygon(1.03);
				Path path = new Path();
				path.moveTo(polygon.getX(0), polygon.getY(0));
				for (int j = 1; j < polygon.getSides(); j++) {
					path.lineTo(polygon.getX(j), polygon.getY(j));
				}
				path.close();
				bigCanvas.drawPath(path, paint);
			}
			paint.setAlpha(alfa);
			Rect src = new Rect(0, 0, 320, 480);
			Rect dst = new Rect(0, 0, 320, 480);
			superCanvas.drawBitmap(bigBitmap, src, dst, paint);
			bigBitmap.recycle();
			return superBitmap;
		} catch (Throwable ext) {
			ext.printStackTrace();
			startGC(true);
			return null;
		}
	}
	
	public Bitmap getBitmapForHint(final int alfa, int color) {
		startGC(true);
		Bitmap bitmap = getBitmapForHintDef(alfa, color);
		if (bitmap == null) {
			bitmap = getBitmapForHintDef(alfa, color);
		}
		return bitmap;
	}
	
	/**
	 * Draws the quest polygons at scale 1 on a 320x480 bitmap, each filled with colour and
	 * outlined by a 2-pixel black stroke.
	 */
	private Bitmap getBitmapForHintDef(final int alfa, int color) {
		Bitmap bigBitmap = null;
		try {
			bigBitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
			Canvas bigCanvas = new Canvas(bigBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			Paint mPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaintBorder.setStyle(Paint.Style.STROKE);
			mPaintBorder.setStrokeWidth(2f);
			mPaintBorder.setColor(Color.BLACK);
			for (int i = 0; i < mShapes.length; i++) {
				Polygon polygon = mShapes[i].getPolygon(1f);
				Path path = new Path();
				path.moveTo(polygon.getX(0), polygon.getY(0));
				for (int j = 1; j < polygon.getSides(); j++) {
					path.lineTo(polygon.getX(j), polygon.getY(j));
				}
				path.close();
				paint.setColor(color);
				bigCanvas.drawPath(path, paint);
				bigCanvas.drawPath(path, mPaintBorder);
			}
			return bigBitmap;
		} catch (Throwable ext) {
			ext.printStackTrace();
			startGC(true);
			return null;
		}
	}

	/**
	 * Returns false at once if any placed pieces overlap. Otherwise, each completion point is
	 * credited to the first piece whose game polygon, scaled by 1.05, contains it. The puzzle is
	 * complete only when every point is covered and every piece holds at least one point. Any
	 * exception yields false.
	 */
	public boolean checkComplete() {
		boolean answer = true;
		if (checkIntersect()) {
			answer = false;
		} else {		
			try {
				int completedPoints = 0;
				for (int j = 0; j < mShapes.length; j++) {
					// The flags are cleared here because they keep the results of the previous
					// check.
					mShapes[j].isContainPoint = false;
				}
				int count = pointsToComplete.size();
				for (int i = 0; i < count; i++) {
					DoublePoint p = pointsToComplete.valueAt(i);
					for (int j = 0; j < mShapes.length; j++) {
						Polygon polygon = mShapes[j].getPolygonGame(1.05);
						if (Shape.isPointInPolygon(p.x, p.y, polygon)) {
							mShapes[j].isContainPoint = true;
							completedPoints++;
							// The break credits a point to one piece only, so completedPoints
							// never exceeds the list size even where pieces share an edge.
							break;
						}
					}
				}
				if (completedPoints == pointsToComplete.size()) {
					for (int j = 0; j < mShapes.length; j++) {
						if (!mShapes[j].isContainPoint) {
							answer = false;
						}
					}
				} else {
					answer = false;
				}
			} catch (Exception ext) {
				ext.printStackTrace();
				answer = false;
			}
		}
		return answer;
	}
	
	/**
	 * Runs the same point-to-piece marking as checkComplete without reaching a verdict, leaving
	 * isContainPoint set on each piece that covers at least one completion point.
	 */
	public void checkReturnToTool() {
		try {			
			for (int j = 0; j < mShapes.length; j++) {
				mShapes[j].isContainPoint = false;
			}
			int count = pointsToComplete.size();
			for (int i = 0; i < count; i++) {
				DoublePoint p = pointsToComplete.valueAt(i);
				for (int j = 0; j < mShapes.length; j++) {
					Polygon polygon = mShapes[j].getPolygonGame(1.05);
					if (Shape.isPointInPolygon(p.x, p.y, polygon)) {
						mShapes[j].isContainPoint = true;
						break;
					}
				}
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	/**
	 * Tests every ordered pair of placed pieces on their current game polygons. Two pieces overlap
	 * if the centre of j, or any of four points offset by 5 on both axes, lies inside x. They also
	 * overlap if any edge of one crosses any edge of the other. Returns true if any piece is
	 * flagged.
	 */
	public boolean checkIntersect() {
		boolean res = false;
		try {
			for (int j = 0; j < mShapes.length; j++) {		
				mShapes[j].isIntersected = false;
				mShapes[j].isContainPoint = false;
			}
			
			for (int j = 0; j < mShapes.length; j++) {
				Polygon polygonP = mShapes[j].getPolygonGame(1f);
				Point centre = mShapes[j].centrePeca();
				for (int x = 0; x < mShapes.length; x++) {
					// Pairs in which either shape is in STATE_IN_TOOLS are skipped, so those pieces
					// never count as overlapping. Each remaining pair is visited in both orders.
					if (j != x && mShapes[j].getState() != Shape.STATE_IN_TOOLS && mShapes[x].getState() != Shape.STATE_IN_TOOLS) {
						Polygon polygonQ = mShapes[x].getPolygonGame(1f);
						if (Shape.isPointInPolygon(centre.x, centre.y, polygonQ)) {
							mShapes[j].isIntersected = true;
							mShapes[x].isIntersected = true;
						}
						if (Shape.isPointInPolygon(centre.x + 5, centre.y + 5, polygonQ)) {
							mShapes[j].isIntersected = true;
							mShapes[x].isIntersected = true;
						}
						if (Shape.isPointInPolygon(centre.x + 5, centre.y - 5, polygonQ)) {
							mShapes[j].isIntersected = true;
							mShapes[x].isIntersected = true;
						}
						if (Shape.isPointInPolygon(centre.x - 5, centre.y + 5, polygonQ)) {
							mShapes[j].isIntersected = true;
							mShapes[x].isIntersected = true;
						}
						if (Shape.isPointInPolygon(centre.x - 5, centre.y - 5, polygonQ)) {
							mShapes[j].isIntersected = true;
							mShapes[x].isIntersected = true;
						}						
						int countP = polygonP.getSides();
						// Edge i joins vertex i-1 to vertex i, and edge 0 wraps around from the
						// last vertex, so every side of the closed polygon is tested.
						for (int i = 0; i < countP; i++) {
							double x11;
							double y11;
							if (i == 0) {
								x11 = polygonP.getX(countP - 1);
								y11 = polygonP.getY(countP - 1);
							} else {
								x11 = polygonP.getX(i - 1);
								y11 = polygonP.getY(i - 1);
							}
							double x12 = polygonP.getX(i);
							double y12 = polygonP.getY(i);					
							int countQ = polygonQ.getSides();
							for (int k = 0; k < countQ; k++) {
								double x21;
								double y21;
								if (k == 0) {
									x21 = polygonQ.getX(countQ - 1);
									y21 = polygonQ.getY(countQ - 1);
								} else {
									x21 = polygonQ.getX(k - 1);
									y21 = polygonQ.getY(k - 1);
								}
								double x22 = polygonQ.getX(k);
								double y22 = polygonQ.getY(k);
								if (Shape.isLinesCross(x11,y11,x12,y12,x21,y21,x22,y22)) {
									mShapes[j].isIntersected = true;
									mShapes[x].isIntersected = true;
								}
							}
						}
					}
				}
			}
			// isIntersected is a working flag. isIntersect is copied from it only after the full
			// pass, so readers such as getBitmapDef never see a partly computed result.
			for (int j = 0; j < mShapes.length; j++) {		
				mShapes[j].isIntersect = mShapes[j].isIntersected;
				if (mShapes[j].isIntersected) {
					res = true;
				}
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return res;
	}

	/**
	 * Runs the edge-crossing test on the quest polygons, without the centre-point test. preBuild
	 * calls it so that overlapping quest pieces are painted magenta by getBitmapDef.
	 * isContainPoint is left untouched here.
	 */
	public boolean checkIntersectQuery() {
		boolean res = false;
		try {
			for (int j = 0; j < mShapes.length; j++) {		
				mShapes[j].isIntersected = false;
			}
			for (int j = 0; j < mShapes.length; j++) {
				Polygon polygonP = mShapes[j].getPolygon(1f);
				for (int x = 0; x < mShapes.length; x++) {
					// As in checkIntersect, pairs involving a piece in STATE_IN_TOOLS are skipped,
					// and each remaining pair is visited in both orders.
					if (j != x && mShapes[j].getState() != Shape.STATE_IN_TOOLS && mShapes[x].getState() != Shape.STATE_IN_TOOLS) {
						Polygon polygonQ = mShapes[x].getPolygon(1f);	
						int countP = polygonP.getSides();
						for (int i = 0; i < countP; i++) {
							double x11;
							double y11;
							if (i == 0) {
								x11 = polygonP.getX(countP - 1);
								y11 = polygonP.getY(countP - 1);
							} else {
								x11 = polygonP.getX(i - 1);
								y11 = polygonP.getY(i - 1);
							}
							double x12 = polygonP.getX(i);
							double y12 = polygonP.getY(i);					
							int countQ = polygonQ.getSides();
							for (int k = 0; k < countQ; k++) {
								double x21;
								double y21;
								if (k == 0) {
									x21 = polygonQ.getX(countQ - 1);
									y21 = polygonQ.getY(countQ - 1);
								} else {
									x21 = polygonQ.getX(k - 1);
									y21 = polygonQ.getY(k - 1);
								}
								double x22 = polygonQ.getX(k);
								double y22 = polygonQ.getY(k);
								if (Shape.isLinesCross(x11,y11,x12,y12,x21,y21,x22,y22)) {
									mShapes[j].isIntersected = true;
									mShapes[x].isIntersected = true;
								}
							}
						}
					}
				}
			}
			for (int j = 0; j < mShapes.length; j++) {		
				mShapes[j].isIntersect = mShapes[j].isIntersected;
				if (mShapes[j].isIntersected) {
					res = true;
				}
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return res;
	}

	/**
	 * A piece snaps within a 50-unit radius. Quest vertices are searched first; only if the best is
	 * farther than QUEST_ERROR are vertices of other pieces not in STATE_IN_TOOLS considered, and
	 * one of those wins only if it is closer. For example, a vertex at (100,100) nearest to
	 * (104,97) moves the piece by (4,-3). With nothing within 50, the piece stays put.
	 */
	public void normalizeShape(Shape shape) {
    	try {
    		// The angle is normalized before the polygon is taken, so the vertex distances use the
    		// normalized rotation.
    		shape.normalizeAngle();
    		Polygon polygon = shape.getPolygonGame(1f);
    		double minDimension = 50f;
    		DoublePoint nearestPoint = null;    	
    		DoublePoint sidePoint = null;
    		int count = polygon.getSides();
			for (int i=0; i<count; i++) {
				DoublePoint p = polygon.getDoublePoint(i);
				int count1 = points.size();
				for (int j = 0; j < count1; j++) {
					double dim = Shape.lineDimension(p, points.valueAt(j));
					// The strict comparison keeps the first of equally distant candidates;
					// minDimension starts at 50, which sets the snapping radius.
					if (dim < minDimension) {
						minDimension = dim;
						nearestPoint = points.valueAt(j);
						sidePoint = p;
	    			}
				}
			}	
			if (minDimension > QUEST_ERROR) {
				int count2 = mShapes.length;
				for (int q = 0; q < count2; q++) {
					Shape qShape = mShapes[q];
					if (qShape.getState() != Shape.STATE_IN_TOOLS) {
						if (qShape != shape) {
							Polygon qPolygon = qShape.getPolygonGame(1f);
							int count3 = polygon.getSides();
							for (int i = 0; i < count3; i++) {
				    			DoublePoint p = polygon.getDoublePoint(i);
				    			int count4 = qPolygon.getSides();
				    			for (int j = 0; j < count4; j++) {
				    				DoublePoint qPoint = qPolygon.getDoublePoint(j);
				    				double dim = Shape.lineDimension(p, qPoint);
				    				if (dim < minDimension) {
				    					minDimension = dim;
				    					nearestPoint = qPoint;
				    					sidePoint = p;
				    				}
				    			}
				    		}
						}
					}
				}
			}
	    	// sidePoint is always set together with nearestPoint, so the shift moves the chosen
	    	// vertex exactly onto its target.
	    	if (nearestPoint != null) {
				double dX = nearestPoint.x - sidePoint.x;
				double dY = nearestPoint.y - sidePoint.y;
				shape.setCurrentXY(shape.getCurrentX()+dX, shape.getCurrentY()+dY);
			}	    	
    	} catch (Exception ext) {
    		ext.printStackTrace();
    	}
    }

	/**
	 * Returns the first other shape of the same type whose state is not STATE_COMPLETE, or null if
	 * there is none.
	 */
	public Shape getBrother(Shape oneShape) {
		// Searches in array order and compares by reference, so a piece never returns itself.
		try {
			for (int i = 0; i < mShapes.length; i++) {
				if (mShapes[i].getState() != Shape.STATE_COMPLETE) {
					if (mShapes[i] != oneShape) {
						if (mShapes[i].getShapeType() == oneShape.getShapeType()) {
							return mShapes[i];
						}
					}
				}
			}			
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return null;
	}

	/**
	 * Swaps the two pieces' quest positions and their anglesVertex entries. The loop runs over
	 * oneShape's array length, and a shorter array in twoShape throws, which the catch block
	 * absorbs.
	 */
	public void changeBrother(Shape oneShape, Shape twoShape) {
		try {
			double oldQuestX = oneShape.getQuestX();
			double oldQuestY = oneShape.getQuestY();
			oneShape.setQuestX(twoShape.getQuestX());
			oneShape.setQuestY(twoShape.getQuestY());
			twoShape.setQuestX(oldQuestX);
			twoShape.setQuestY(oldQuestY);
			double angle;
			int count = oneShape.anglesVertex.length;
			for (int i = 0; i < count; i++) {
				angle = oneShape.anglesVertex[i];
				oneShape.anglesVertex[i] = twoShape.anglesVertex[i]; 
				twoShape.anglesVertex[i] = angle;			
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	public void showHint() {
	}
	
	public void hideHint() {
	}
	
	/**
	 * True while any piece is in STATE_IN_TOOLS. If mShapes is null, the exception is caught and
	 * the method returns false.
	 */
	public boolean needToInit() {
		try {
			for (int i = 0; i < mShapes.length; i++) {
				if (mShapes[i].getState() == Shape.STATE_IN_TOOLS) {
					return true;
				}
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Recycles the bitmap and then forces a collection.
	 */
	private void deleteBitmap(Bitmap bitmap) {
	    bitmap.recycle();
	    startGC(true);
	}
	
	/**
	 * With forward true, it calls System.gc immediately. Otherwise it only counts, and every tenth
	 * counted call forces a collection; for example, ten getBitmap calls trigger one gc, on the
	 * tenth.
	 */
	private void startGC(boolean forward) {
		if (forward) {
			System.gc();
		} else {
			bitmapCounter++;
			if (bitmapCounter >= 10) {
				bitmapCounter = 0;
				startGC(true);
			}
		}
	}
	
}
