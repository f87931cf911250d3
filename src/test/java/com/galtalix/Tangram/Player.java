package com.galtalix.Tangram;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galtalix.Tangram.data.Puzzle;
import com.galtalix.Tangram.data.Shape;

/**
 * Solves the figure on the game screen with touch events sent to the game's own views: each
 * piece is dragged from the shelf, turned with the ring and moved onto its place.
 */
public class Player {

    private final AppDriver app;

    public Player(AppDriver app) {
        this.app = app;
    }

    public void touch(int viewId, int action, double x, double y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, (float) x, (float) y, 0);
        app.view(viewId).dispatchTouchEvent(e);
        e.recycle();
    }

    public void openShelf() {
        if (app.view(R.id.board_opened).getVisibility() != View.VISIBLE) {
            touch(R.id.board_closed, MotionEvent.ACTION_DOWN, 10, 10);
            touch(R.id.board_closed, MotionEvent.ACTION_MOVE, 30, 10);
            AppDriver.idle(500);
        }
    }

    /** Drags a piece from the opened shelf and drops it with its centre at (x, y) on the board. */
    public void dragFromShelf(Shape shape, double x, double y) {
        int top = app.view(R.id.board_opened).getTop() + 20;
        touch(R.id.board_opened, MotionEvent.ACTION_DOWN, shape.getCurrentX(), shape.getCurrentY());
        touch(R.id.board_opened, MotionEvent.ACTION_MOVE, x, y - top);
        touch(R.id.board_opened, MotionEvent.ACTION_UP, x, y - top);
    }

    /** Turns the selected piece by degrees (screen angles, clockwise) with the ring around it. */
    public void turn(Puzzle puzzle, Shape shape, double degrees) {
        Point c = shape.centrePeca();
        double start = freeAngle(puzzle, c);
        int steps = (int) Math.ceil(Math.abs(degrees) / 5);
        double r = 70;
        touch(R.id.touch_board, MotionEvent.ACTION_DOWN, c.x + r * Math.cos(start), c.y + r * Math.sin(start));
        for (int i = 1; i <= steps; i++) {
            double a = start + Math.toRadians(degrees * i / steps);
            touch(R.id.touch_board, MotionEvent.ACTION_MOVE, c.x + r * Math.cos(a), c.y + r * Math.sin(a));
        }
        double end = start + Math.toRadians(degrees);
        touch(R.id.touch_board, MotionEvent.ACTION_UP, c.x + r * Math.cos(end), c.y + r * Math.sin(end));
    }

    /** A direction from the piece's centre where the ring can be touched without touching a piece. */
    private double freeAngle(Puzzle puzzle, Point c) {
        for (int deg = 0; deg < 360; deg += 10) {
            double a = Math.toRadians(deg);
            double x = c.x + 70 * Math.cos(a);
            double y = c.y + 70 * Math.sin(a);
            boolean free = true;
            for (Shape s : puzzle.getShapes()) {
                if (s.getState() != Shape.STATE_IN_TOOLS && s.isPointHere(x, y)) {
                    free = false;
                }
            }
            if (free) {
                return a;
            }
        }
        throw new AssertionError("no free spot on the ring");
    }

    /** Drags the selected piece on the board by (dx, dy). */
    public void dragOnBoard(Shape shape, double dx, double dy) {
        Point c = shape.centrePeca();
        touch(R.id.touch_board, MotionEvent.ACTION_DOWN, c.x, c.y);
        int steps = 5;
        for (int i = 1; i <= steps; i++) {
            touch(R.id.touch_board, MotionEvent.ACTION_MOVE, c.x + dx * i / steps, c.y + dy * i / steps);
        }
        touch(R.id.touch_board, MotionEvent.ACTION_UP, c.x + dx, c.y + dy);
    }

    /** Places every piece of the figure where the figure wants it. */
    public void solve(Puzzle puzzle) {
        for (Shape shape : puzzle.getShapes()) {
            if (shape.getState() != Shape.STATE_IN_TOOLS) {
                continue;
            }
            openShelf();
            dragFromShelf(shape, shape.getQuestX(), Math.min(shape.getQuestY(), 280));
            double delta = Math.toDegrees(shape.getQuestRadian()) - shape.getCurrentAngle();
            delta = ((delta % 360) + 540) % 360 - 180;
            if (Math.abs(delta) > 1) {
                turn(puzzle, shape, delta);
            }
            dragOnBoard(shape, shape.getQuestX() - shape.getCurrentX(), shape.getQuestY() - shape.getCurrentY());
        }
    }
}
