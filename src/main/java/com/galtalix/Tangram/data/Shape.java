/*
 * Models one tangram piece as vertex lists in polar form (distance and angle from the piece's
 * centre), kept in two poses: a target place built around the quest centre, and a movable in-play
 * pose built around the current centre. initialize must run after setShapeType and setScale; it
 * builds the outline for the type and copies it into the in-play and baseline arrays. Touch
 * rotation works in two steps: setCanRotate records the finger angle and pose when the touch
 * starts, then rotaPeca turns the in-play outline on each move by how far the finger has turned
 * since that start. angleInicial is shared by initialize and this finger tracking.
 * normalizeAngle() snaps the total rotation to a 45° grid or to steps taken from the puzzle's
 * quest angles, and polygons and Paths are rebuilt from the arrays on each request for hit tests,
 * centres and vertex snapping.
 */
package com.galtalix.Tangram.data;

import android.graphics.Path;
import android.graphics.Point;

import java.util.Random;

public class Shape {
	static final String TAG = Shape.class.getSimpleName();
	// ///////////////////////////////////////////////////////////
	public static final int SHAPE_SQUARE = 1;
	/**
	 * Type codes read by initialize and getShapeName; any other value skips the geometry switch in
	 * initialize.
	 */
	public static final int SHAPE_SMALL_TRIANGLE = 2;
	public static final int SHAPE_MEDIUM_TRIANGLE = 3;
	public static final int SHAPE_BIG_TRIANGLE = 4;
	public static final int SHAPE_PARALLELOGRAM = 5;
	// //////////////////////////////////////////////////////////////////////////
	private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Radians. initialize sets it to the first vertex's angle, but once touch handling starts it
     * holds the finger's angle around the piece's centre: 0 to 2π, counterclockwise with y
     * pointing up. rotaPeca measures rotation as the change in it.
     */
    public double angleInicial;
    /**
     * Quadrant of the last tracked finger point around the centre: 1 is upper right, 2 upper left,
     * 3 lower left and 4 lower right on screen; it is 0 before the first touch.
     */
    private int rotacioQuadrant;
    /**
     * Finger angle and total rotation captured by setCanRotate; rotaPeca works out each move
     * relative to these.
     */
    private double startAngleRotation;
    private double startCurrentRadian;
	/**
	 * Total rotation of the in-play outline in radians; rotateGame adds to it without bounds and
	 * normalizeAngle() wraps it.
	 */
	private double mCurrentRadian;
	private double mQuestRadian;
	/**
	 * Whole degrees, set from a random draw or copied from mQuestAngle on completion; the in-play
	 * arrays do not read it.
	 */
	private int mCurrentAngle;
	private int mQuestAngle;
	private int mShapeType;
	/**
	 * Centre of the quest place; getPolygon, and through it centreQuest, build around it.
	 */
	private double mQuestX;
	private double mQuestY;
	private double mCurrentX;
	private double mCurrentY;
	/**
	 * Stored as an int; getIsMirror treats only 1 as mirrored.
	 */
	private int mIsMirror;
	private int mState;
	public boolean isContainPoint;
	/**
	 * Length unit: initialize multiplies every vertex radius by it, so a square gets side mScale.
	 */
	private double mScale;
	private boolean mCanRotate;
	public boolean completeBrotherPlace = false;
	/**
	 * Quest outline: distance and angle of each vertex from the centre, sharing the same index;
	 * rotate and doMirror change only the angles.
	 */
	public double[] modulesVertex;
	public double[] anglesVertex;
	/**
	 * In-play counterparts used by getPolygonGame; anglesStartVertex is the baseline that
	 * rotateStartGame turns from, so drag steps do not add up.
	 */
	private double[] modulesCurrentVertex;
	private double[] anglesCurrentVertex;
	private double[] anglesStartVertex;
	/**
	 * Copy of the in-play angles taken by rotateTool and restored by returnToTool; it is null
	 * until rotateTool runs.
	 */
	private double[] anglesToolVertex; // в каком положении находится фигура
										// когда возвращаем в тулз зона
	private int countVertex;// количество вершин
	// //////////////////////////////////////////////////////
	public boolean isHintEnabled = false;
	// //////////////////////////////////////////////////////
	public boolean isIntersect = false;
	public boolean isIntersected=false;
	public boolean hardLight=false;
	//////////////////////////////////
	private Puzzle mPuzzle;
	/**
	 * Home position recorded by setToolXY and restored by returnToTool.
	 */
	private double toolX;
	private double toolY;
	// //////////////////////////////////////////////////////
	public static final int STATE_IN_GAME = 101;// вся в игровой зоне
	public static final int STATE_SELECTED = 102;// вся под пальцем! можно
													// изменить местоположение
	public static final int STATE_COMPLETE = 103;// в системе зафиксирована на
													// квест поле
	public static final int STATE_IN_TOOLS = 104;// в тулз зоне. Движение не
													// возможно
	// //////////////////////////////////////////////////////

	public Shape(Puzzle puzzle) {
		super();
		this.mPuzzle = puzzle;
	}
	/**
	 * Each outline is centred on its own origin. With mScale 1 the small triangle has vertices
	 * (2/3, 1/3), (-1/3, 1/3) and (-1/3, -2/3): a right angle at vertex 1, legs of length 1,
	 * centroid at the origin. The medium triangle multiplies these radii by √2 and the big one by
	 * 2. In the square and the parallelogram, vertices 0 and 2 are opposite, which the centre
	 * finders rely on.
	 */
	public void initialize() {
		try {
			switch (mShapeType) {
			case SHAPE_SQUARE:
				countVertex = 4;
				modulesVertex = new double[countVertex];
				anglesVertex = new double[countVertex];
				// Radius √(1/2)·mScale at 45°, 135°, 225° and 315° gives an axis-aligned square of
				// side mScale; with mScale 100 the vertices are at (±50, ±50).
				modulesVertex[0] = mScale * Math.sqrt(1.0D / 2.0D);
				modulesVertex[1] = mScale * Math.sqrt(1.0D / 2.0D);
				modulesVertex[2] = mScale * Math.sqrt(1.0D / 2.0D);
				modulesVertex[3] = mScale * Math.sqrt(1.0D / 2.0D);
				angleInicial = Math.atan(1.0D);
				anglesVertex[0] = Math.atan(1.0D);
				anglesVertex[1] = (Math.PI / 2.0D + Math.atan(1.0D));
				anglesVertex[2] = (Math.PI + Math.atan(1.0D));
				anglesVertex[3] = (3 / 2.0D * Math.PI + Math.atan(1.0D));
				break;
			case SHAPE_SMALL_TRIANGLE:
				countVertex = 3;
				modulesVertex = new double[countVertex];
				anglesVertex = new double[countVertex];
				modulesVertex[0] = mScale * Math.sqrt(5.0D / 9.0D);
				modulesVertex[1] = mScale * Math.sqrt(2.0D / 9.0D);
				modulesVertex[2] = mScale * Math.sqrt(5.0D / 9.0D);
				angleInicial = Math.atan(0.5D);
				anglesVertex[0] = Math.atan(0.5D);
				anglesVertex[1] = (Math.PI + Math.atan(-1.0D));
				anglesVertex[2] = (Math.PI + Math.atan(2.0D));
				break;
			case SHAPE_MEDIUM_TRIANGLE:
				countVertex = 3;
				modulesVertex = new double[countVertex];
				anglesVertex = new double[countVertex];
				modulesVertex[0] = (mScale * Math.sqrt(2.0D) * Math.sqrt(5.0D / 9.0D));
				modulesVertex[1] = (mScale * Math.sqrt(2.0D) * Math.sqrt(2.0D / 9.0D));
				modulesVertex[2] = (mScale * Math.sqrt(2.0D) * Math.sqrt(5.0D / 9.0D));
				angleInicial = Math.atan(0.5D);
				anglesVertex[0] = Math.atan(0.5D);
				anglesVertex[1] = (Math.PI + Math.atan(-1.0D));
				anglesVertex[2] = (Math.PI + Math.atan(2.0D));
				break;
			case SHAPE_BIG_TRIANGLE:
				countVertex = 3;
				modulesVertex = new double[countVertex];
				anglesVertex = new double[countVertex];
				modulesVertex[0] = (mScale * Math.sqrt(20.0D / 9.0D));
				modulesVertex[1] = (mScale * Math.sqrt(8.0D / 9.0D));
				modulesVertex[2] = (mScale * Math.sqrt(20.0D / 9.0D));
				angleInicial = Math.atan(0.5D);
				anglesVertex[0] = Math.atan(0.5D);
				anglesVertex[1] = (Math.PI + Math.atan(-1.0D));
				anglesVertex[2] = (Math.PI + Math.atan(2.0D));
				break;
			case SHAPE_PARALLELOGRAM:
				countVertex = 4;
				modulesVertex = new double[countVertex];
				anglesVertex = new double[countVertex];
				// Radii 1/2 and √5/2 alternate; with mScale 1 the vertices are (0, 0.5), (-1,
				// 0.5), (0, -0.5) and (1, -0.5), a parallelogram with horizontal sides of length 1
				// and height 1.
				modulesVertex[0] = (mScale * Math.sqrt(1.0D / 4.0D));
				modulesVertex[1] = (mScale * Math.sqrt(5.0D / 4.0D));
				modulesVertex[2] = (mScale * Math.sqrt(1.0D / 4.0D));
				modulesVertex[3] = (mScale * Math.sqrt(5.0D / 4.0D));
				angleInicial = (Math.PI / 2.0D);
				anglesVertex[0] = (Math.PI / 2.0D);
				anglesVertex[1] = (Math.PI + Math.atan(-0.5D));
				anglesVertex[2] = (3 / 2.0D * Math.PI);
				anglesVertex[3] = (2 * Math.PI + Math.atan(-0.5D));
				break;
			}
			///////////////////////////////////////
			modulesCurrentVertex = new double[countVertex]; // расстояния от центра до вершин
			anglesCurrentVertex = new double[countVertex]; // ИНФОРМАЦИЯ О углу вершин
			anglesStartVertex = new double[countVertex]; // углы вершин на начало поворота
			mState = STATE_IN_GAME;
			for (int i = 0; i < countVertex; i++) {
				modulesCurrentVertex[i] = modulesVertex[i];
				anglesCurrentVertex[i] = anglesVertex[i];
				anglesStartVertex[i] = anglesVertex[i];
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}
	/**
	 * Call at the start of a touch with the touch point. When enabling, the current vertex angles
	 * become the rotation baseline. anglePuntCentrePeca runs twice because the first call may only
	 * record the quadrant and a boundary angle; the second call is then in the same quadrant and
	 * stores the exact finger angle, so startAngleRotation matches the touch.
	 */
	public void setCanRotate(boolean canRotate, int pozitionX, int pozitionY) {
		if (canRotate) {
			for (int i = 0; i < countVertex; i++) {
				anglesStartVertex[i] = anglesCurrentVertex[i];
			}
		}
		mCanRotate = canRotate;
		anglePuntCentrePeca(pozitionX, pozitionY);
		anglePuntCentrePeca(pozitionX, pozitionY);
		startAngleRotation = angleInicial;
		startCurrentRadian = mCurrentRadian;
	}
	public boolean getCanRotate() {
		return mCanRotate;
	}
	public int getShapeType() {
		return mShapeType;
	}
	public double getQuestX() {
		return mQuestX;
	}
	public double getQuestY() {
		return mQuestY;
	}
	public double getCurrentX() {
		return mCurrentX;
	}
	public double getCurrentY() {
		return mCurrentY;
	}
	public double getQuestRadian() {
		return mQuestRadian;
	}
	public int getQuestAngle() {
		return mQuestAngle;
	}
	public boolean getIsMirror() {
		return mIsMirror == 1 ? true : false;
	}
	public void setShapeType(int shapeType) {
		this.mShapeType = shapeType;
	}
	public void setQuestX(double questX) {
		this.mQuestX = questX;
	}
	public void setQuestY(double questY) {
		this.mQuestY = questY;
	}
	public void setCurrentXY(double CurrentX, double CurrentY) {
		this.mCurrentX = CurrentX;
		this.mCurrentY = CurrentY;
	}
	public void setQuestRadian(double questRadian) {
		this.mQuestRadian = questRadian;
		// Keeps mQuestAngle, in whole degrees, in step with the radian value.
		this.setQuestAngle(Shape.radianToAngle(mQuestRadian));
	}
	public void setQuestAngle(int questAngle) {
		this.mQuestAngle = questAngle;
	}
	public void setIsMirror(int isMirror) {
		this.mIsMirror = isMirror;
	}
	/**
	 * Rounds to the nearest degree: π/4 gives 45, and 1.57 rad (89.95°) gives 90.
	 */
	public static int radianToAngle(double radianConvert) {
		return (int) Math.round((180.0D * radianConvert / Math.PI));
	}
	public void setScale(double mQuestScale) {
		this.mScale = mQuestScale;
	}
	/**
	 * Quest outline at the given scale around (mQuestX, mQuestY); the centre itself is not scaled.
	 * Each vertex is radius·scale times the cosine and sine of its angle, on screen axes where y
	 * grows downward, so a larger angle lies further clockwise on screen. Any exception, such as
	 * arrays left null by unBuild, is printed and null is returned.
	 */
	public Polygon getPolygon(double scale) {
		try {
			Polygon polygonQuest;
			float[] vertex_x = new float[countVertex];
			float[] vertex_y = new float[countVertex];
			for (int i = 0; i < countVertex; i++) {
				vertex_x[i] = (float) (modulesVertex[i] * scale * Math.cos(normalizeAngle(anglesVertex[i])) + mQuestX);
				vertex_y[i] = (float) (modulesVertex[i] * scale * Math.sin(normalizeAngle(anglesVertex[i])) + mQuestY);
			}
			polygonQuest = new Polygon(vertex_x, vertex_y, countVertex);
			return polygonQuest;
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return null;
	}
	/**
	 * Unlike getPolygon, this also scales the quest centre, by 0.9·scale, while the radii use
	 * scale: scale 0.5 with mQuestX 200 puts the centre at x 90 and halves the radii.
	 */
	public Polygon getPolygonForIcon(double scale) {
		try {
			double iconScale = scale *0.9;
			Polygon poligonForIcon;
			float[] vertex_x = new float[countVertex];
			float[] vertex_y = new float[countVertex];
			for (int i = 0; i < countVertex; i++) {
				vertex_x[i] = (float) (modulesVertex[i] * scale * Math.cos(normalizeAngle(anglesVertex[i])) + mQuestX * iconScale);
				vertex_y[i] = (float) (modulesVertex[i] * scale * Math.sin(normalizeAngle(anglesVertex[i])) + mQuestY * iconScale);
			}
			poligonForIcon = new Polygon(vertex_x, vertex_y, countVertex);
			return poligonForIcon;
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return null;
	}

	/**
	 * Same construction as getPolygon but from the in-play radii, angles and centre; hit testing,
	 * centrePeca and snapping call it with scale 1.
	 */
	public Polygon getPolygonGame(double scale) {
		try {
			Polygon polygonQuest;
			float[] vertex_x = new float[countVertex];
			float[] vertex_y = new float[countVertex];
			for (int i = 0; i < countVertex; i++) {
				vertex_x[i] = (float) (modulesCurrentVertex[i] * scale * Math.cos(normalizeAngle(anglesCurrentVertex[i])) + mCurrentX);
				vertex_y[i] = (float) (modulesCurrentVertex[i] * scale * Math.sin(normalizeAngle(anglesCurrentVertex[i])) + mCurrentY);
			}
			polygonQuest = new Polygon(vertex_x, vertex_y, countVertex);
			return polygonQuest;
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return null;
	}

	/**
	 * In-play outline around (0, 0): the current centre is left out, so the caller must place it.
	 */
	public Polygon getPolygonCanvas(double scale) {
		try {
			Polygon polygonQuest;
			float[] vertex_x = new float[countVertex];
			float[] vertex_y = new float[countVertex];
			for (int i = 0; i < countVertex; i++) {
				vertex_x[i] = (float) (modulesCurrentVertex[i] * scale * Math.cos(normalizeAngle(anglesCurrentVertex[i])));
				vertex_y[i] = (float) (modulesCurrentVertex[i] * scale * Math.sin(normalizeAngle(anglesCurrentVertex[i])));
			}
			polygonQuest = new Polygon(vertex_x, vertex_y, countVertex);
			return polygonQuest;
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return null;
	}

	/**
	 * Wraps by at most one turn. Inputs above -2π come back in [0, 2π): -π/2 gives 3π/2 and 5π
	 * gives π. Java's % keeps the sign, so -3π comes back as -π.
	 */
	public double normalizeAngle(double angle) {
		if (angle < 0) {
			angle += 2 * Math.PI;
		}
		angle = angle % (2 * Math.PI);
		return angle;
	}

	/**
	 * Turns only the quest outline; the in-play pose is unaffected.
	 */
	public void rotate(double angle) {
		try {
			for (int i = 0; i < this.countVertex; i++) {
				anglesVertex[i] = normalizeAngle(anglesVertex[i] + angle);
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	/**
	 * Sets the in-play angles to the baseline plus angle. This is absolute rather than cumulative,
	 * so repeated calls during a drag do not add up. mCurrentRadian is left for the caller to set,
	 * as rotaPeca does.
	 */
	public void rotateStartGame(double angle) {
		try {
			for (int i = 0; i < this.countVertex; i++) {
				anglesCurrentVertex[i] = normalizeAngle(anglesStartVertex[i] + angle);
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}
	//////////////////////////////////////////////////////////////////
	public void rotateGame(double angle) {
		// Cumulative turn of the in-play outline; mCurrentRadian grows by the same amount so
		// normalizeAngle() can work from the total.
		try {
			mCurrentRadian += angle;
			for (int i = 0; i < this.countVertex; i++) {
				anglesCurrentVertex[i] = normalizeAngle(anglesCurrentVertex[i] + angle);
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}
	//////////////////////////////////////////////////////////////////
	public int getCurrentAngle() {
		// Truncates toward zero, unlike radianToAngle, which rounds: 1.5707 rad (about 89.99°)
		// gives 89. The result can exceed 360 because mCurrentRadian is unbounded.
		double res = mCurrentRadian / Math.PI * 180;
		return (int) res;
	}
	// зеркальное отражение
	public void doMirror(boolean canRotate) {
		// Reflects each vertex across the vertical axis through the centre: θ becomes π − θ, so
		// the cosine changes sign and the sine stays. Angles in (π, 2π) use 3π − θ, which is the
		// same plus a full turn and stays in (π, 2π); for example 3π/4 becomes π/4 and 5π/4
		// becomes 7π/4. Both outlines flip, and the baseline is reset so a drag in progress
		// rotates the mirrored pose.
		try {
			for (int i = 0; i < this.countVertex; i++) {
				if ((anglesVertex[i] <= Math.PI) & (anglesVertex[i] >= 0.0D)) {
					anglesVertex[i] = (Math.PI - anglesVertex[i]);
				} else {
					anglesVertex[i] = (3 * Math.PI - anglesVertex[i]);
				}
				if ((anglesCurrentVertex[i] <= Math.PI) & (anglesCurrentVertex[i] >= 0.0D)) {
					anglesCurrentVertex[i] = (Math.PI - anglesCurrentVertex[i]);
				} else {
					anglesCurrentVertex[i] = (3 * Math.PI - anglesCurrentVertex[i]);
				}
				anglesStartVertex[i] = anglesCurrentVertex[i];
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}

	/**
	 * Even-odd ray test against the in-play outline: each edge that crosses the horizontal line
	 * through the point, at an x to the left of it, flips res. The half-open y test skips
	 * horizontal edges, which also keeps the division from reaching zero. A null polygon throws
	 * inside the try, and the method returns false.
	 */
	public boolean isPointHere(double pX, double pY) {
		try {
			boolean res = false;
			Polygon polygonGame = getPolygonGame(1.0D);

			float[] xp = polygonGame.getXArray();
			float[] yp = polygonGame.getYArray();
			for (int i = 0, j = polygonGame.getSides() - 1; i < polygonGame.getSides(); j = i++) {
				if ((((yp[i] <= pY) && (pY < yp[j])) || ((yp[j] <= pY) && (pY < yp[i])))
						&& (pX > (xp[j] - xp[i]) * (pY - yp[i]) / (yp[j] - yp[i]) + xp[i])) {
					if (res){
						res = false;
					}else {
						res = true;
					}
				}
			}
			return res;
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return false;
	}

	/**
	 * Same even-odd test as isPointHere, but for any polygon, toggling with a negation.
	 */
	public static boolean isPointInPolygon(double pX, double pY, Polygon polygon) {
		try {
			boolean res = false;
			float[] xp = polygon.getXArray();
			float[] yp = polygon.getYArray();
			for (int i = 0, j = polygon.getSides() - 1; i < polygon.getSides(); j = i++) {
				if ((((yp[i] <= pY) && (pY < yp[j])) || ((yp[j] <= pY) && (pY < yp[i])))
						&& (pX > (xp[j] - xp[i]) * (pY - yp[i]) / (yp[j] - yp[i]) + xp[i])) {
					res = !res;
				}
			}
			return res;
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return false;
	}
	////////////////////////////////////
	public Point centreQuest() {
		// Uses the centroid of the three vertices for triangles and the midpoint of vertices 0 and
		// 2 for four-sided pieces, truncated to int. With the outlines from initialize this lands
		// on (mQuestX, mQuestY) up to truncation. Other vertex counts return (0, 0).
		Point centreQuest;
		try {
			centreQuest = new Point();
			Polygon polygonTempCentre = getPolygon(1.0D);
			if (polygonTempCentre == null) {
				return null;
			} else {
				switch (polygonTempCentre.getSides()) {
					case 3:
						centreQuest.x = ((int) ((polygonTempCentre.getX(0) + polygonTempCentre.getX(1) + polygonTempCentre.getX(2)) / 3.0F));
						centreQuest.y = ((int) ((polygonTempCentre.getY(0) + polygonTempCentre.getY(1) + polygonTempCentre.getY(2)) / 3.0F));
						break;
					case 4:
						centreQuest.x = ((int) ((polygonTempCentre.getX(0) + polygonTempCentre.getX(2)) / 2.0F));
						centreQuest.y = ((int) ((polygonTempCentre.getY(0) + polygonTempCentre.getY(2)) / 2.0F));
				}
			}
			return centreQuest;
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return null;
	}
	///////////////////////////////////////////////////////////
	public Point centrePeca() {
		// Same centre rule as centreQuest, applied to the in-play outline, so it follows
		// (mCurrentX, mCurrentY) up to truncation; finger tracking uses it as the pivot.
		Point puntCentrePeca;
		try {
			puntCentrePeca = new Point();
			Polygon polygonTempCentre = getPolygonGame(1.0);
			if (polygonTempCentre == null) {
				return null;
			} else {
				switch (polygonTempCentre.getSides()) {
					case 3:
						puntCentrePeca.x = ((int) ((polygonTempCentre.getX(0) + polygonTempCentre.getX(1) + polygonTempCentre.getX(2)) / 3.0F));
						puntCentrePeca.y = ((int) ((polygonTempCentre.getY(0) + polygonTempCentre.getY(1) + polygonTempCentre.getY(2)) / 3.0F));
						break;
					case 4:
						puntCentrePeca.x = ((int) ((polygonTempCentre.getX(0) + polygonTempCentre.getX(2)) / 2.0F));
						puntCentrePeca.y = ((int) ((polygonTempCentre.getY(0) + polygonTempCentre.getY(2)) / 2.0F));
				}
			}
			return puntCentrePeca;
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns degrees in (0, 360], measured from the +x axis and counterclockwise as seen on
	 * screen. atan2 takes x first, which gives the angle from the +y axis, and each quadrant's
	 * offset converts that to the screen angle. Traced: a point to the right of centre gives 360,
	 * above gives 90, to the left gives 180 and below gives 270. A null point throws, and 0 is
	 * returned.
	 */
	public double angleRadi(Point centre, Point inici) {
		try {
			// Возвращает угол (в градусах) между отрезком, соединяющим точки inici и centre, и осью Oy
			int Quadrant = 1;
			Point vec_centre_inici = new Point(inici.x - centre.x, inici.y - centre.y);
			if (((vec_centre_inici.x >= 0) & (vec_centre_inici.y >= 0))) {
				Quadrant = 4;
			} else if (((vec_centre_inici.x < 0) & (vec_centre_inici.y >= 0))) {
				Quadrant = 3;
			} else if (((vec_centre_inici.x < 0) & (vec_centre_inici.y < 0))) {
				Quadrant = 2;
			} else if (((vec_centre_inici.x >= 0) & (vec_centre_inici.y < 0))) {
				Quadrant = 1;
			}
			double angle = Math.atan2(vec_centre_inici.x,vec_centre_inici.y);
			//////////////////////////////////////////////
			switch (Quadrant) {
				case 1:
					angle -= Math.PI / 2;
					break;
				case 2:
					angle += 3 * Math.PI / 2;
					break;
				case 3:
					angle += 3 * Math.PI / 2;
					break;
				case 4:
					angle += 3 * Math.PI / 2;
			}
			return Math.toDegrees(angle);
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return 0;
	}
	/**
	 * Call on each move after setCanRotate. rot1 is the finger angle at touch start minus the
	 * current one; because the in-play angles are drawn with y downward, adding rot1 turns the
	 * piece the same way the finger went. Example: touch at 60° and finger now at 30° give rot1 =
	 * π/6, so the outline becomes the baseline turned by π/6 and mCurrentRadian becomes
	 * startCurrentRadian + π/6. Moving from quadrant 4 into 1 makes rot1 jump by a full turn,
	 * which leaves the pose looking the same until the total is wrapped.
	 */
	public double rotaPeca(int x, int y) {
		try {
			double rot = anglePuntCentrePeca(x, y);
			// rot - направление поворота пальца: -1, 0 или +1
			double rot1 = startAngleRotation - angleInicial;
			mCurrentRadian = startCurrentRadian + rot1;
			if (rot1 != 0) {
				rotateStartGame(rot1);

			}
			return rot;
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return 0;
	}
	// возвращает направление поворота пальца относительно центра фигуры
	private double anglePuntCentrePeca(int x, int y) {
		// если вернулся 0 значит либо два события НАЖАЛ, НАЖАЛ либо двигал но
		// не информативно
		try {
			// Updates angleInicial to the finger angle around the in-play centre and
			// rotacioQuadrant to the finger's quadrant. Within one quadrant the sign of the step
			// comes from the exact atan2 change. On entering from another quadrant, angleInicial
			// is set to a fixed boundary value (π/2, π, 3π/2 or 2π) and the sign to ±1, except in
			// quadrant 1, which always takes the exact angle. The negated sign is returned; it is
			// 0 when the centre is missing or the angle within the quadrant did not change.
			Point centrePecaForRotate = centrePeca();
			double rotacio = 0; // 0 - нет движения; +1 - по часовой; -1 -
								// противочасовой
			if (centrePecaForRotate == null) {
				return 0;
			} else {
				// Upper right on screen, including the axis points on this side; with y flipped,
				// atan2 gives 0 to π/2.
				if ((x >= centrePecaForRotate.x) & (y <= centrePecaForRotate.y)) { // 1
					if (rotacioQuadrant == 1) {
						double angleTemp = Math.atan2((centrePecaForRotate.y - y), (x - centrePecaForRotate.x));
						rotacio = Math.signum(angleTemp - angleInicial);
						angleInicial = angleTemp;
					}
					// quadrant anterior
					else if ((1 - rotacioQuadrant) >= -2) {
						rotacio = -1;
						angleInicial = Math.atan2((centrePecaForRotate.y - y),(x - centrePecaForRotate.x));
					}// Position anterior
					else if (rotacioQuadrant == 4) {
						rotacio = 1;
						angleInicial = Math.atan2((centrePecaForRotate.y - y),(x - centrePecaForRotate.x));
					}
					rotacioQuadrant = 1;
				}// 2*********************************************************
				else if (((x < centrePecaForRotate.x) & (y <= centrePecaForRotate.y))) {
					if (rotacioQuadrant == 2) {
						double angleTemp = Math.atan2((centrePecaForRotate.y - y), (x - centrePecaForRotate.x));
						rotacio = Math.signum(angleTemp - angleInicial);
						angleInicial = angleTemp;
					}// Quadrant anterior
					else if (rotacioQuadrant == 1) {
						rotacio = 1;
						angleInicial = Math.PI / 2;
					}// Position anterior
					else if ((2 - rotacioQuadrant) >= -2) {
						rotacio = -1;
						angleInicial = Math.PI;
					}
					rotacioQuadrant = 2;
				}// 3*********************************************************
				else if (((x < centrePecaForRotate.x) & (y >= centrePecaForRotate.y))) {
					if (rotacioQuadrant == 3) {
						double angleTemp = Math.atan2((y - centrePecaForRotate.y), (centrePecaForRotate.x - x));
						angleTemp += Math.PI;
						rotacio = Math.signum(angleTemp - angleInicial);
						angleInicial = angleTemp;
					}// Quadrant anterior
					else if (rotacioQuadrant == 4) {
						rotacio = -1;
						angleInicial = 3 * Math.PI / 2;
					}// Position anterior
					else if ((3 - rotacioQuadrant) >= 1) {
						rotacio = 1;
						angleInicial = Math.PI;
					}
					rotacioQuadrant = 3;
				}// 4*********************************************************
				else if (((x >= centrePecaForRotate.x) & (y > centrePecaForRotate.y))) {
					if (rotacioQuadrant == 4) {
						double angleTemp = 2 * Math.PI + Math.atan2(centrePecaForRotate.y - y,x - centrePecaForRotate.x);
						rotacio = Math.signum(angleTemp - angleInicial);
						angleInicial = angleTemp;
					}// Quadrant anterior
					else if (rotacioQuadrant == 1) {
						rotacio = -1;
						angleInicial = 2 * Math.PI;
					}// Position anterior
					else if ((4 - rotacioQuadrant) >= 1) {
						rotacio = 1;
						angleInicial = 3 * Math.PI / 2;
					}
					rotacioQuadrant = 4;
				}
				return -rotacio;
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return 0;
	}

	////////////////////////////////////////////////////////////
	public void setRandomStartXYAngle(int displayWidth, int displayHeight) {
		// Picks x in [50, displayWidth − 51] and y in [50, displayHeight − 151]. displayWidth must
		// exceed 100 and displayHeight must exceed 200, or nextInt throws, and nothing here
		// catches it.
		int rX = random.nextInt(displayWidth - 100);
		int rY = random.nextInt(displayHeight - 200);
		double x = rX + 50.0D;
		double y = rY + 50.0D;
		// A random whole-degree turn is added to the in-play pose and then snapped by
		// normalizeAngle(); mCurrentAngle keeps the unsnapped value.
		mCurrentAngle = random.nextInt(360);
		setCurrentXY(x, y);
		double teta = Math.toRadians(mCurrentAngle);
		rotateGame(teta);
		normalizeAngle();
	}
	public void setState(int state) {
		// Any state change ends rotation. Completing copies the quest centre and whole-degree
		// angle to the in-play fields; the vertex angle arrays are not changed here.
		mCanRotate = false;
		this.mState = state;
		if (mState == STATE_COMPLETE) {
			mCurrentX = mQuestX;
			mCurrentY = mQuestY;
			mCurrentAngle = mQuestAngle;
		}
	}
	public int getState() {
		return mState;
	}
	/**
	 * Snaps the in-play rotation. First it wraps mCurrentRadian and rounds it in degrees to the
	 * nearest multiple of 45°: 100° gives 90 and 70° gives 90, while a remainder of exactly 22.5
	 * is left unchanged. Then each puzzle shape offers step sizes taken from its quest angle, and
	 * the nearest multiple of any step replaces the 45° result if it is closer. The difference is
	 * applied through rotateGame, which also updates mCurrentRadian.
	 */
	public void normalizeAngle() {
		try {
			mCurrentRadian = normalizeAngle(mCurrentRadian);
			////////////////////////////////////////////////
			double angle = mCurrentRadian / Math.PI * 180;
			double initAngle = angle;
			if (angle > 0) {
				int angle0_7 = ((int) (angle / 45)) * 45;
				double rest = angle - angle0_7;
				// Round Up
				if (rest > 22.5) {
					if (rest != 45) {
						angle = angle0_7 + 45;
					}
				}
				// Round Down
				if (rest < 22.5) {
					if (rest != 0) {
						angle = angle0_7;
					}
				}
			}
			// Only reached when the wrap above leaves a negative value, that is when
			// mCurrentRadian was below −2π.
			if (angle < 0) {
				int angle0_7 = ((int) (angle / 45)) * 45;
				double rest = angle - angle0_7;
				// Round Up
				if (rest > (-45 + 2.5)) {
					if (rest != -45) {
						angle = angle0_7 - 45;
					}
				}
				// Round Down
				if (rest < (-22.5)) {
					if (rest != 0) {
						angle = angle0_7;
					}
				}
			}
			////////////////////////////////////////////////
			// поиск ближайшего угла квест фигур
			double minErr = 9999.0D; // ошибка
			double angleNull = 0;
			// Needs a Puzzle whose getShapes returns the shapes. A null here is caught, and
			// mCurrentRadian stays wrapped but unsnapped.
			Shape[] shapes = mPuzzle.getShapes();
			for (Shape shape : shapes) {
				// The size of the quest angle, reduced by quarter turns into (0, π/2], becomes a
				// step; steps under π/30 (6°), including 0, are skipped. Example: a quest angle of
				// π/3 offers multiples of 60° up to 360°.
				double segmentAngle = Math.abs(shape.mQuestRadian);
				while (segmentAngle > Math.PI / 2) {
					segmentAngle -= Math.PI / 2;
				}
				if (segmentAngle > 0 && segmentAngle != 0 && segmentAngle >= Math.PI / 30) {
					double teta = segmentAngle;
					for (; teta <= 2 * Math.PI; teta += segmentAngle) {
						//ошибка
						double errorTemp = Math.abs(mCurrentRadian - teta);
						if (errorTemp < minErr) {
							minErr = errorTemp;
							angleNull = teta;
						}
					}
				}
				// The angle's complement to a full turn gives a second step: π/3 yields 5π/3,
				// which reduces to π/6 and offers multiples of 30°.
				segmentAngle = Math.abs(2 * Math.PI - Math.abs(shape.mQuestRadian));
				while (segmentAngle > Math.PI / 2) {
					segmentAngle -= Math.PI / 2;
				}
				if (segmentAngle > 0 && segmentAngle != 0 && segmentAngle >= Math.PI / 30) {
					double teta = segmentAngle;
					for (; teta <= 2 * Math.PI; teta += segmentAngle) {
						double errorTemp = Math.abs(mCurrentRadian - teta);
						if (errorTemp < minErr) {
							minErr = errorTemp;
							angleNull = teta;
						}
					}
				}
			}
			// угол квест фигуры в градусах
			angleNull = radianToAngle(angleNull);
			double err1 = Math.abs(angle - initAngle);
			double err2 = Math.abs(angleNull - initAngle);
			// The comparison is strict, so on equal errors the 45° grid result is kept.
			if (err2 < err1) {
				angle = angleNull;
			}
			if (angle != initAngle) {
				double teta = (angle - initAngle) * Math.PI / 180;
				rotateGame(teta);
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}
	/**
	 * Acts only when equals matches shapeQueste. Each axis of the gap between the in-play and
	 * quest centres is kept if within WINNER_SCALE (15 px) and set to zero otherwise, and the
	 * piece then shifts by what is left. Example: a gap of (10, −40) moves it 10 px along x only
	 * and returns true; an exact match, or both axes too far away, returns false.
	 */
	public boolean tryCompleteToCentre(Shape shapeQueste) {
		try {
			if (this.equals(shapeQueste)) {
				Point centrePecaForRotate = centrePeca();
				Point puntCentreQuest = centreQuest();
				float dX = puntCentreQuest.x - centrePecaForRotate.x;
				float dY = puntCentreQuest.y - centrePecaForRotate.y;
				if (Math.abs(dX) > Shape.WINNER_SCALE) {
					dX = 0.0F;
				}
				if (Math.abs(dY) > Shape.WINNER_SCALE) {
					dY = 0.0F;
				}
				if ((dX != 0.0F) || (dY != 0.0F)) {
					setCurrentXY(getCurrentX() + dX, getCurrentY() + dY);
					return true;
				}
				return false;
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return false;
	}

	/**
	 * Vertex snapping: every in-play vertex is paired with every target vertex in turn. The first
	 * pair with at least one axis gap between 0 and WINNER_SCALE shifts the piece by that gap,
	 * with any axis over 15 px set to zero, and returns true. For the piece's own quest place the
	 * targets are its quest vertices; for another shape they are first that shape's in-play
	 * vertices, then its quest vertices. Example: a gap of (4, 100) moves the piece 4 px along x
	 * only.
	 */
	public boolean tryCompleteToQuest(Shape shapeQueste) {
		try {
			if (this.equals(shapeQueste)) {
				// сравнение вершин фигуры в игровом поле с вершинами её квест места
				Polygon srcPoly = getPolygonGame(1.0);
				Polygon srcQuest = getPolygon(1.0);
				for (int i = 0; i < srcPoly.getSides(); i++) {
					for (int j = 0; j < srcQuest.getSides(); j++) {
						float dX = srcQuest.getX(j) - srcPoly.getX(i);
						float dY = srcQuest.getY(j) - srcPoly.getY(i);
						if (Math.abs(dX) > Shape.WINNER_SCALE) {
							dX = 0.0F;
						}
						if (Math.abs(dY) > Shape.WINNER_SCALE) {
							dY = 0.0F;
						}
						if ((dX != 0.0F) || (dY != 0.0F)) {
							setCurrentXY(getCurrentX() + dX, getCurrentY() + dY);
							return true;
						}
					}
				}
			} else {
				// идет сравнение ДВУХ ФИГУР и ищется совпадение точек/вершин одной фигуры к другой
				Polygon srcPoly = getPolygonGame(1.0);
				Polygon srcQuest = shapeQueste.getPolygonGame(1.0);
				for (int i = 0; i < srcPoly.getSides(); i++) {
					for (int j = 0; j < srcQuest.getSides(); j++) {
						float dX = srcQuest.getX(j) - srcPoly.getX(i);
						float dY = srcQuest.getY(j) - srcPoly.getY(i);
						if (Math.abs(dX) > Shape.WINNER_SCALE) {
							dX = 0.0F;
						}
						if (Math.abs(dY) > Shape.WINNER_SCALE) {
							dY = 0.0F;
						}
						if ((dX != 0.0F) || (dY != 0.0F)) {
							setCurrentXY(getCurrentX() + dX, getCurrentY() + dY);
							return true;
						}
					}
				}
				srcQuest = shapeQueste.getPolygon(1.0);
				for (int i = 0; i < srcPoly.getSides(); i++) {
					for (int j = 0; j < srcQuest.getSides(); j++) {
						float dX = srcQuest.getX(j) - srcPoly.getX(i);
						float dY = srcQuest.getY(j) - srcPoly.getY(i);
						if (Math.abs(dX) > Shape.WINNER_SCALE) {
							dX = 0.0F;
						}
						if (Math.abs(dY) > Shape.WINNER_SCALE) {
							dY = 0.0F;
						}
						if ((dX != 0.0F) || (dY != 0.0F)) {
							setCurrentXY(getCurrentX() + dX, getCurrentY() + dY);
							return true;
						}
					}
				}
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
		return false;
	}
	/**
	 * Records the home spot and moves the piece there at once.
	 */
	public void setToolXY(double x, double y) {
		toolX = x;
		toolY = y;
		setCurrentXY(x, y);
	}
	/**
	 * Turns the in-play pose and stores the resulting angles as the home orientation; returnToTool
	 * needs this to have run since initialize.
	 */
	public void rotateTool(double teta) {
		try {
			rotateGame(teta);
			anglesToolVertex = new double[countVertex];
			for (int i = 0; i < countVertex; i++) {
				anglesToolVertex[i] = anglesCurrentVertex[i];
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}
	/**
	 * Ends rotation through setState, restores the home centre and angles, and resets the rotation
	 * baseline to them. If rotateTool never ran, the copy hits a null array after the state and
	 * position are already set, and the exception is only printed.
	 */
	public void returnToTool() {
		try {
			setState(STATE_IN_TOOLS);
			setCurrentXY(toolX, toolY);
			for (int i = 0; i < countVertex; i++) {
				anglesCurrentVertex[i] = anglesToolVertex[i];
				anglesStartVertex[i] = anglesCurrentVertex[i];
			}
		} catch (Exception ext) {
			ext.printStackTrace();
		}
	}
	/////////////////////////////////
	public void unBuild() {
		// Drops the vertex arrays; the polygon getters then fail inside their try blocks and
		// return null until initialize rebuilds them. countVertex and anglesStartVertex keep their
		// values.
		modulesVertex = null;
		anglesVertex = null;
		modulesCurrentVertex = null;
		anglesCurrentVertex = null;
		anglesToolVertex = null;
	}
	// ////////////////////////////////
	public static final double ANGLE_SCALE = 9.0D;
	public static final double NORMA_SCALE = 20.0D;
	/**
	 * Snap tolerance in pixels per axis, used by tryCompleteToCentre and tryCompleteToQuest.
	 */
	public static final double WINNER_SCALE = 15.0D;
	public static final double PRE_SCALE = 1.0D;
	public static final double PRE_SCALE_QUEST = 1;
	/**
	 * Both read by isLinesCross: the parallel cut-off and the endpoint margin in pixels.
	 */
	public static final double MIN_DENOM = 0.2D;
	public static final double AVAILABLE_ERR = 3;

	/**
	 * Euclidean distance; (0,0) to (3,4) gives 5.
	 */
	public static double lineDimension(DoublePoint p1, DoublePoint p2) {
		return (Math.sqrt(Math.pow(p2.x - p1.x, 2.0D) + Math.pow(p2.y - p1.y, 2.0D)));
	}
	public static double lineDimension(double x1, double y1, double x2, double y2) {
		return (Math.sqrt(Math.pow(x2 - x1, 2.0D) + Math.pow(y2 - y1, 2.0D)));
	}
	/**
	 * Text for the type code; unknown codes give UNKNOWN.
	 */
	public String getShapeName() {
		String shapeType = "";
		switch (mShapeType) {
			case SHAPE_SQUARE:
				shapeType = "SHAPE_SQUARE";
				break;
			case SHAPE_SMALL_TRIANGLE:
				shapeType = "SHAPE_SMALL_TRIANGLE";
				break;
			case SHAPE_MEDIUM_TRIANGLE:
				shapeType = "SHAPE_MEDIUM_TRIANGLE";
				break;
			case SHAPE_BIG_TRIANGLE:
				shapeType = "SHAPE_BIG_TRIANGLE";
				break;
			case SHAPE_PARALLELOGRAM:
				shapeType = "SHAPE_PARALLELOGRAM";
				break;
			default:
				shapeType = "UNKNOWN";
		}
		return shapeType;
	}
	public static final int POLYGON_QUEST = 201;
	public static final int POLYGON_GAME = 202;
	/**
	 * Traces the quest or in-play outline at scale 1, chosen by POLYGON_QUEST or POLYGON_GAME; any
	 * other value, or a null polygon, gives null. The contour is not closed, so a stroke leaves
	 * out the last edge, while a fill closes it.
	 */
	public Path getPath(int typePolygon) {
		Polygon polygon = null;
		if (typePolygon == POLYGON_QUEST) {
			polygon = getPolygon(1.0);
		}
		if (typePolygon == POLYGON_GAME) {
			polygon = getPolygonGame(1.0);
		}
		Path path = null;
		if (polygon != null) {
			path = new Path();
			path.moveTo(polygon.getX(0), polygon
					.getY(0));
			for (int j = 1; j < polygon.getSides(); j++) {
				path.lineTo(polygon.getX(j), polygon.getY(j));
			}
		}
		return path;
	}

	/**  Пересечение линий
	 * (x1,y1) - (x2,y2) линия 1; (x3, y3) - (x4, y4) линия 2
	 */
	public static boolean isLinesCross(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
		// Denominator of the two-line intersection; if its absolute value is under MIN_DENOM
		// (0.2), the lines count as parallel and no crossing is reported.
		double denom = (y4 - y3) * x1 + (y3 - y4) * x2 + (y2 - y1) * x4 + (y1 - y2) * x3;
		if (Math.abs(denom) < MIN_DENOM){
			return false;
		}
		// initS and initT are the crossing's fractions along segments 1 and 2, and the crossing
		// must lie strictly inside both. Example: (0,0)–(10,10) against (0,10)–(10,0) gives denom
		// 200 and s = t = 0.5, so the crossing is at (5,5).
		double initS = ((y4 - y3) * x1 + (y1 - y4) * x3 + (y3 - y1) * x4) / denom;
		double initT = (-((y3 - y2) * x1 + (y1 - y3) * x2 + (y2 - y1) * x3) / denom);
		if (((0 >= initS) || (initS >= 1)) || ((0 >= initT) || (initT >= 1))) {
			return false;
		}
		////////////////////////////////
		// возвращает действительно ли  пересечение или intersection в пределах нормы 3 пикселей
		// искать 3  пиксельное растояние от  пересекающей точки до одного из концов
		double interceptaX = (x2 - x1) * initS + x1;
		// A crossing within a Manhattan distance of AVAILABLE_ERR (3 px) of any endpoint counts as
		// touching, not crossing. The point (5,5) above is 10 from each end, so that example
		// returns true.
		double interceptaY = (y2 - y1) * initS + y1;
		double lineP1 = Math.abs(interceptaX - x1) + Math.abs(interceptaY - y1);
		double lineP2 = Math.abs(interceptaX - x2) + Math.abs(interceptaY - y2);
		double lineP3 = Math.abs(interceptaX - x3) + Math.abs(interceptaY - y3);
		double lineP4 = Math.abs(interceptaX - x4) + Math.abs(interceptaY - y4);
		if ((lineP1 < AVAILABLE_ERR) || (lineP2 < AVAILABLE_ERR) || (lineP3 < AVAILABLE_ERR) || (lineP4 < AVAILABLE_ERR)) {
			return false;
		}
		return true;
	}
}
