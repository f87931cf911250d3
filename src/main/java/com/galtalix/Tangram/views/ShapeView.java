/*
 * Renders a tangram puzzle as filled and outlined polygon paths. initialize() reads the stored
 * layout index from LocalSettings and builds tiled texture shaders, and setPuzzle() stores the
 * puzzle and requests a redraw. onDraw() then walks the puzzle's shapes twice: first it paints the
 * selected pieces with texture, then it paints hint polygons over them. The layout index in
 * surface_num and the shader fields are state shared by initialize() and onDraw(), so initialize()
 * has to run before drawing. Any exception while drawing is caught and printed, which ends that
 * frame's drawing early.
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
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.galtalix.Tangram.R;
import com.galtalix.Tangram.data.Polygon;
import com.galtalix.Tangram.data.Puzzle;
import com.galtalix.Tangram.data.Shape;
import com.galtalix.Tangram.engine.LocalSettings;

/**
 * Draws the current puzzle's shapes: first every shape in STATE_SELECTED filled with a surface
 * texture and outlined, then every shape with a hint enabled, on top of them.
 */
public class ShapeView extends FrameLayout 
{
	
	@SuppressWarnings("unused")
	private static final String TAG = ShapeView.class.getSimpleName();
	
	/**
	 * shader1 is built for every layout, while shader2 to shader7 are built only for layouts 4 and
	 * 7, where each piece gets its own texture. shader holds the texture picked for the current
	 * piece during onDraw.
	 */
	private Shader shader, shader1, shader2, shader3, shader4, 
						shader5, shader6, shader7;
	/**
	 * Layout index copied from LocalSettings by initialize(). It stays -1 until then, and onDraw
	 * treats -1 like any single-texture layout.
	 */
	private int surface_num = -1;
	private Paint mPaintHint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPaintBorder;
	private Paint mPaintFigureSelected;
	private Paint mPaintIntersect;
	private Paint mPaintComplete;
	private Puzzle mPuzzle;

	public ShapeView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		 
		mPaintHint.setStyle(Paint.Style.FILL);
		mPaintHint.setColor(Color.argb(255, 107, 255, 73));
		mPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintBorder.setStyle(Paint.Style.STROKE);
		mPaintBorder.setStrokeWidth(2.0f);
		mPaintBorder.setColor(getResources().getColor(R.color.black));
		mPaintFigureSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintFigureSelected.setStyle(Paint.Style.FILL);
		// Alpha 130 of 255 leaves the textured fill partly transparent. The hardLight branch in
		// onDraw restores this value after it draws.
		mPaintFigureSelected.setAlpha(130);
		
		
		
		mPaintIntersect = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintIntersect.setStyle(Paint.Style.FILL);
		mPaintIntersect.setColor(Color.argb(130, 255, 84, 228));
		
		mPaintComplete = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintComplete.setStyle(Paint.Style.FILL);
		mPaintComplete.setColor(Color.argb(255, 107, 255, 73));
		
	}

	/**
	 * Decodes the texture bitmaps for the stored layout and attaches shader1 to the selected-piece
	 * paint. Indices 0 to 7 each load their own resources, and any other value falls back to the
	 * first surface. Within this class, nothing else reloads the shaders after the layout changes.
	 */
	public void initialize()
	{
		
		    
	        surface_num = LocalSettings.getInstance().getSelectedLayout();
			
			switch(surface_num)
			{
				case 0: 
				{
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface1);
					// REPEAT on both axes tiles the bitmap, so a texture smaller than a piece
					// still fills the whole piece.
					shader1 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					break;
				}
				case 1:
				{
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface2);
					shader1 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					break;
				}
				case 2:
				{
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface3);
					shader1 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					break;
				}
				case 3:
				{
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface4);
					shader1 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					break;
				}
				case 4:
				{
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_1);
					shader1 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_2);
					shader2 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_3);
					shader3 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_4);
					shader4 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_5);
					shader5 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_6);
					shader6 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface5_7);
					shader7 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					break;
				}
				case 5:
				{
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface6);
					shader1 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					break;
				}
				case 6:
				{
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface7);
					shader1 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					break;
				}
				case 7:
				{
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_1);
					shader1 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_2);
					shader2 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_3);
					shader3 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_4);
					shader4 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_5);
					shader5 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_6);
					shader6 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface8_7);
					shader7 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					break;
				}
				default:
				{
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.surface1);
					shader1 = new BitmapShader(bm, TileMode.REPEAT, TileMode.REPEAT);
					break;
				}
			}
		
		// For layouts 4 and 7, onDraw replaces this per piece. For the other layouts, the paint
		// keeps shader1 and onDraw only rotates it.
		mPaintFigureSelected.setShader(shader1);
	}
	
	public void setPuzzle(Puzzle puzzle)
	{
		mPuzzle = puzzle;
		invalidate();  
	}
	
	public void clearPuzzle()
	{
		// No invalidate() here, so the last drawn frame stays on screen until something else
		// triggers a redraw.
		mPuzzle = null;
	} 
	
	@Override 
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		try
		{
			if(mPuzzle != null)
			{
				Shape[] shapes = mPuzzle.getShapes();
				if(shapes != null)
				{
					int count = shapes.length;
					int i, j;
					for(i=0; i<count; i++)
					{
						if(shapes[i] != null && shapes[i].getState() == Shape.STATE_SELECTED)
						{
							Polygon pg = shapes[i].getPolygonGame(1.0);
							if(pg != null)
							{
								Path polygonPath = new Path();
								// Builds the outline by moving to vertex 0, drawing lines to
								// vertices 1 through sides-1, then closing back to vertex 0. For
								// example, a 3-sided polygon gives moveTo v0, lineTo v1, lineTo
								// v2, close.
								polygonPath.moveTo(pg.getX(0), pg.getY(0));
								for(j=1; j<pg.getSides(); j++)
									polygonPath.lineTo(pg.getX(j), pg.getY(j));
								polygonPath.close();
								
							
								
								// Layouts 4 and 7 pick a texture by array index: index 0 uses
								// shader1, through index 6 using shader7. For any higher index,
								// none of the checks match and the shader from an earlier piece is
								// kept.
								if(surface_num == 4 || surface_num == 7)
								{
									
									
										if (i == 0)
											shader = shader1;
										
										if (i == 1)
											shader = shader2;
										
										if (i == 2)
											shader = shader3;
										
										if (i == 3)
											shader = shader4;
										
										if (i == 4)
											shader = shader5;
										
										if (i == 5 )
											shader = shader6;
										
										if (i == 6)
											shader = shader7;
									
									
									
									if(shader != null)
									{
										Matrix matrix = new Matrix();
										// Rotating the shader's local matrix by the piece's
										// current angle, about the canvas origin, makes the
										// texture pattern turn with the piece instead of staying
										// fixed to the screen.
										matrix.setRotate(shapes[i].getCurrentAngle());
										
										shader.setLocalMatrix(matrix);
										
										mPaintFigureSelected.setShader(shader);
										
									}
								}
								else
								{
									Matrix matrix = new Matrix();
									matrix.setRotate(shapes[i].getCurrentAngle());
									
									// shader1 is already on the paint from initialize(), so only
									// its rotation changes here. If initialize() never ran,
									// shader1 is null, this call throws, and the catch ends the
									// frame.
									shader1.setLocalMatrix(matrix);
								}
								
								
 
									
								
								// Overlapping pieces get the translucent intersect fill instead of
								// the texture.
								if(shapes[i].isIntersect)
									canvas.drawPath(polygonPath, mPaintIntersect);

								else if(shapes[i].hardLight) {
				                    // A hardLight piece is drawn white at full alpha. The old
				                    // color and alpha 130 are then restored, because
				                    // mPaintFigureSelected is shared by every later piece and
				                    // frame.
				                    int oldColor = mPaintFigureSelected.getColor();
				                    mPaintFigureSelected.setColor(Color.WHITE);
				                    mPaintFigureSelected.setAlpha(255);
				                    canvas.drawPath(polygonPath, mPaintFigureSelected);
				                    mPaintFigureSelected.setColor(oldColor);
				                    mPaintFigureSelected.setAlpha(130);
				                } else								
									canvas.drawPath(polygonPath, mPaintFigureSelected);
								
								// The 2 px stroke is drawn after the fill so the border sits on
								// top of it.
								canvas.drawPath(polygonPath, mPaintBorder);
								
								
							}
						}
					}
					
					// This second pass runs after all selected pieces, so hint fills cover them.
					// It builds its polygons with getPolygon rather than getPolygonGame.
					for(i=0; i<count; i++)
					{
						if(shapes[i] != null && shapes[i].isHintEnabled)
						{
							Polygon pg = shapes[i].getPolygon(1.0);
							if(pg != null)
							{
								Path polygonPath = new Path();
								polygonPath.moveTo(pg.getX(0), pg.getY(0));
								for(j=1; j<pg.getSides(); j++)
									polygonPath.lineTo(pg.getX(j), pg.getY(j));
								polygonPath.close();
								
								canvas.drawPath(polygonPath, mPaintHint);
								canvas.drawPath(polygonPath, mPaintBorder);
							}
						}
					}

					
				}
			}
		}catch(Exception ext){ext.printStackTrace();}
	}
}
