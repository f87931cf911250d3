/*
 * Keeps a history stack of IViewHolder screens and swaps their views inside one container
 * ViewGroup with slide transitions. pushView adds the new screen's view to the container, slides
 * the current one out and optionally records the new screen; handleBack returns to the previous
 * stacked screen with the opposite slide; showOnlyRoot drops every entry but the first.
 * currentView is the screen on display and need not be in the stack, a case the back and root
 * logic both check for. While a slide runs, framesAreMoving makes pushView do nothing and
 * handleBack report back as handled.
 */
package com.galtalix.Tangram;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

public class MultiViewHolder {

    /**
     * True from the start of an animated slide until the posted removal of the outgoing view;
     * pushView and handleBack check it so a second transition cannot start mid-animation.
     */
    protected boolean framesAreMoving;

    /**
     * Screen currently shown; it may have been pushed without being added to viewsStack, so it can
     * differ from the last stack entry.
     */
    private IViewHolder currentView;
    private Context context;
    /**
     * Back history in push order; index 0 is the root that showOnlyRoot keeps.
     */
    private ArrayList<IViewHolder> viewsStack;
    /**
     * Container holding the screens' views; the slide helpers remove outgoing views from it.
     */
    private ViewGroup externalFrame;

    private AnimationsHolder animationsHolder;

    /**
     * Builds one shared instance of each slide animation; the same objects are reused by every
     * transition, which is why each listener clears itself when the animation ends.
     */
    private static final class AnimationsHolder {
        private Animation slideTopOutAnimation;
        private Animation slideBottomOutAnimation;
        private Animation slideLeftOutAnimation;
        private Animation slideRightOutAnimation;
        private Animation slideTopInAnimation;
        private Animation slideBottomInAnimation;
        private Animation slideLeftInAnimation;
        private Animation slideRightInAnimation;

        /**
         * When false, the slide helpers skip animation and remove the outgoing view at once.
         */
        private boolean animationsSupported = false;
        private Context mContext;

        AnimationsHolder(Context ctx) {
            mContext = ctx;
            buildAnimations();
        }

        /**
         * All eight translations are measured RELATIVE_TO_PARENT, so 1.0f means one full parent
         * width or height; each lasts 750 ms and uses an AccelerateInterpolator, starting slowly
         * and speeding up toward the end.
         */
        private void buildAnimations() {

            // define animations for forward and backward moves

            slideRightInAnimation =
                    new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f
                    );

            // X runs from 1.0 to 0.0, so the view starts one parent width to the right and slides
            // into place.
            slideRightInAnimation.setDuration(750);

            slideRightInAnimation.setInterpolator(new AccelerateInterpolator());

            slideTopInAnimation =
                    new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 1.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f
                    );

            // Y runs from 1.0 to 0.0, so the view rises into place from one parent height below.
            slideTopInAnimation.setDuration(750);

            slideTopInAnimation.setInterpolator(new AccelerateInterpolator());

            slideLeftOutAnimation =
                    new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, -1.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f
                    );

            // X runs from 0.0 to -1.0, carrying the view out past the left edge.
            slideLeftOutAnimation.setDuration(750);

            slideLeftOutAnimation.setInterpolator(new AccelerateInterpolator());

            slideBottomOutAnimation =
                    new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT,0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, -1.0f
                    );

            // Y runs from 0.0 to -1.0, so the view leaves upward past the top edge.
            slideBottomOutAnimation.setDuration(750);

            slideBottomOutAnimation.setInterpolator(new AccelerateInterpolator());

            slideLeftInAnimation =
                    new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f
                    );

            // X runs from -1.0 to 0.0, so the view enters from the left.
            slideLeftInAnimation.setDuration(750);

            slideLeftInAnimation.setInterpolator(new AccelerateInterpolator());

            slideBottomInAnimation =
                    new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, -1.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f
                    );

            // Y runs from -1.0 to 0.0, so the view drops into place from above.
            slideBottomInAnimation.setDuration(750);

            slideBottomInAnimation.setInterpolator(new AccelerateInterpolator());

            slideRightOutAnimation =
                    new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 1.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f
                    );

            // X runs from 0.0 to 1.0, so the view leaves past the right edge.
            slideRightOutAnimation.setDuration(750);

            slideRightOutAnimation.setInterpolator(new AccelerateInterpolator());

            slideTopOutAnimation =
                    new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 1.0f
                    );

            // Y runs from 0.0 to 1.0, so the view leaves downward past the bottom edge.
            slideTopOutAnimation.setDuration(750);

            slideTopOutAnimation.setInterpolator(new AccelerateInterpolator());
        }
    }

    /**
     * Only stores its arguments and builds the animations; no view is added to the frame here.
     */
    public MultiViewHolder(Context ctx, ViewGroup frame) {
        this.context = ctx;
        viewsStack = new ArrayList<IViewHolder>();
        externalFrame = frame;
        animationsHolder = new AnimationsHolder(ctx);
    }

    /**
     * Records the first screen as both current and stack root without touching the frame.
     */
    protected void setInitialView(IViewHolder initialView) {
        viewsStack.add(initialView);
        currentView = initialView;
    }

    /**
     * With addToHistory false the screen becomes current but stays off the stack; with an
     * otherwise empty stack handleBack then returns false.
     */
    protected void setInitialView(IViewHolder initialView, boolean addToHistory) {
        if (addToHistory)
            viewsStack.add(initialView);
        currentView = initialView;
    }

    protected Context getContext() {
        return this.context;
    }

    /**
     * Returns the current holder, not an Android View.
     */
    public IViewHolder getView() {
        return currentView;
    }


    //Returns true if back was handled, otherwise returns false.
    public boolean handleBack() {
        // During a slide the press is swallowed and reported as handled, so the stack is not
        // changed mid-animation.
        if (framesAreMoving) return true;
        // If the current screen is the top entry it is popped and the one below is shown; if it
        // was pushed without stacking, the top entry itself is shown and kept. Example: [A,B] with
        // B current pops to [A] and shows A; [A,B] with X current shows B and keeps [A,B].
        if (viewsStack.size() > 1) {
            int vs = viewsStack.size();
            IViewHolder viewToShow = viewsStack.get(vs - 1);
            IViewHolder viewToRemove = currentView;

            if (viewToShow == currentView) {
                viewsStack.remove((vs - 1));
                viewToShow = viewsStack.get(vs - 2);
            }
            // The incoming view is added before the slide so both views sit in the container while
            // they animate; the slide helper removes the outgoing one.
            externalFrame.addView(viewToShow.getView());
            // Size is checked after any pop: [A,B,C] popped to [A,B] uses the vertical slide (old
            // view drops down, B comes from above), while [A,B] popped to [A] uses the horizontal
            // one (old view leaves right, A enters from the left).
            if (viewsStack.size() >= 2) {
                slideFramesTop(viewToRemove.getView(), viewToShow.getView());
            } else {
                slideFramesRight(viewToRemove.getView(), viewToShow.getView());
            }
            currentView = viewToShow;
            if (currentView != null)
                currentView.show(true);
            return true;
        } else if (viewsStack.size() == 0) {
            return false;
        } else {
            int vs = viewsStack.size();
            IViewHolder viewToShow = viewsStack.get(vs - 1);
            if (viewToShow != currentView) {
                externalFrame.addView(viewToShow.getView());
                if (viewsStack.size() >= 2) {
                    slideFramesTop(currentView.getView(), viewToShow.getView());
                } else {
                    slideFramesRight(currentView.getView(), viewToShow.getView());
                }
                currentView = viewToShow;
                if (currentView != null)
                    currentView.show(true);
                return true;
            }
        }
        // Reached when only the root is stacked and already shown, so the caller handles back.
        return false;

    }

    /**
     * Pushes are dropped silently while framesAreMoving is set. The stack size is read before v is
     * added, so the first push over a lone root slides horizontally (old view out left, new in
     * from the right) and later pushes slide vertically (old view up, new rising from below).
     */
    public void pushView(final IViewHolder v, boolean addToBackStack) {
        try {
            if (!framesAreMoving) {
                externalFrame.addView(v.getView());
                if (v != null)
                    v.show(false);
                // With no current screen the new view is just added, with no slide and nothing
                // removed.
                if (currentView != null) {
                    if (viewsStack.size() >= 2) {
                        slideFramesBottom(currentView.getView(), v.getView());
                    } else {
                        slideFramesLeft(currentView.getView(), v.getView());
                    }
                }

                currentView = v;
                // With addToBackStack false, v becomes current with no history entry; for example,
                // with [A,B] showing B, pushing X unstacked and then pressing back shows B again.
                if (addToBackStack)
                    viewsStack.add(v);

            }
        } catch (Exception e) {
            // Any failure is printed and swallowed; steps already done remain, so the view may be
            // in the container while currentView is unchanged.
            e.printStackTrace();
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Pops every entry above the root and, if the current screen is not the root, puts the root's
     * view back in the container; for example [A,B,C] showing C ends as [A] with A in the frame.
     * Returns true when a current screen exists and was told to show.
     */
    public boolean showOnlyRoot() {
        if (!viewsStack.isEmpty()) {
            if (viewsStack.size() > 1) {
                while (viewsStack.size() > 1) {
                    // removeAllViews runs on each pass, so after the loop the container is empty
                    // whatever views it held.
                    externalFrame.removeAllViews();
                    viewsStack.remove(viewsStack.size() - 1);
                }
            }
            if (currentView != viewsStack.get(0)) {
                // A current view that was never stacked is still in the frame.
                if (currentView != null)
                    externalFrame.removeView(currentView.getView());
                currentView = viewsStack.get(0);
                View v = currentView.getView();
                // The root's view may have been left INVISIBLE by an earlier slide, so it is made
                // visible before being added.
                v.setVisibility(View.VISIBLE);
                externalFrame.addView(v);
            }
        }
        // Even with an empty stack, a current view set through setInitialView(view, false) is
        // shown and true returned.
        boolean res = false;
        if (currentView != null) {
            currentView.show(false);
            res = true;
        }
        return res;
    }

    /**
     * Used by pushView over a lone root: the old view leaves to the left while the new one enters
     * from the right. Both views are made visible first because an earlier slide can leave a view
     * INVISIBLE.
     */
    private void slideFramesLeft(final View outFrame, final View inFrame) {

        outFrame.setVisibility(View.VISIBLE);
        inFrame.setVisibility(View.VISIBLE);

        // Without animation the outgoing view is removed at once and the flag cleared; the
        // incoming view just stays in the container.
        if (animationsHolder.animationsSupported) {
            framesAreMoving = true;

            Animation slideLeftOut = animationsHolder.slideLeftOutAnimation;
            // The shared animation keeps its listener between uses, so each call installs one
            // bound to this pair of views, and the end callback clears it.
            slideLeftOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    animation.setAnimationListener(null);
                    outFrame.setVisibility(View.INVISIBLE);

                    // Removal is posted to the container rather than done inside the callback, so
                    // the view leaves its parent after the animation callback returns;
                    // framesAreMoving is cleared only then, keeping new transitions blocked until
                    // the old view is gone.
                    externalFrame.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                externalFrame.removeView(outFrame);
                                framesAreMoving = false;
                            } catch (Throwable error) {
                            }
                        }

                    });
                }
            });

            Animation slideRightIn = animationsHolder.slideRightInAnimation;
            // This listener only clears itself, replacing any listener left on the shared incoming
            // animation.
            slideRightIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animation.setAnimationListener(null);
                }
            });

            // Both animations start together and both last 750 ms, so the incoming view arrives as
            // the outgoing one finishes.
            outFrame.startAnimation(slideLeftOut);
            inFrame.startAnimation(slideRightIn);
        } else {
            externalFrame.removeView(outFrame);
            framesAreMoving = false;
        }
    }

    /**
     * Used by pushView once two or more screens are stacked: the old view moves up out of sight
     * while the new one rises from below; the steps mirror slideFramesLeft.
     */
    private void slideFramesBottom(final View outFrame, final View inFrame) {

        outFrame.setVisibility(View.VISIBLE);
        inFrame.setVisibility(View.VISIBLE);

        if (animationsHolder.animationsSupported) {
            framesAreMoving = true;

            Animation slideBottomOut = animationsHolder.slideBottomOutAnimation;
            slideBottomOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    animation.setAnimationListener(null);
                    outFrame.setVisibility(View.INVISIBLE);

                    externalFrame.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                externalFrame.removeView(outFrame);
                                framesAreMoving = false;
                            } catch (Throwable error) {
                            }
                        }

                    });
                }
            });

            Animation slideTopIn = animationsHolder.slideTopInAnimation;
            slideTopIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animation.setAnimationListener(null);
                }
            });

            outFrame.startAnimation(slideBottomOut);
            inFrame.startAnimation(slideTopIn);
        } else {
            // On this path the old view is removed before pushView sets currentView to the new
            // screen.
            externalFrame.removeView(outFrame);
            framesAreMoving = false;
        }
    }

    /**
     * Used by handleBack when one entry remains: the old view leaves to the right while the
     * restored one enters from the left, reversing slideFramesLeft.
     */
    private void slideFramesRight(final View outFrame, final View inFrame) {

        outFrame.setVisibility(View.VISIBLE);
        inFrame.setVisibility(View.VISIBLE);

        if (animationsHolder.animationsSupported) {
            framesAreMoving = true;

            Animation slideRightOut = animationsHolder.slideRightOutAnimation;
            slideRightOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    animation.setAnimationListener(null);
                    outFrame.setVisibility(View.INVISIBLE);

                    externalFrame.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                externalFrame.removeView(outFrame);
                                framesAreMoving = false;
                            } catch (Throwable error) {
                            }

                        }
                    });
                }
            });

            Animation slideLeftIn = animationsHolder.slideLeftInAnimation;
            slideLeftIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    animation.setAnimationListener(null);
                }
            });

            outFrame.startAnimation(slideRightOut);
            inFrame.startAnimation(slideLeftIn);
        } else {
            externalFrame.removeView(outFrame);
            framesAreMoving = false;
        }
    }

    /**
     * Used by handleBack when two or more entries remain: the old view drops downward while the
     * restored one comes in from above, reversing slideFramesBottom.
     */
    private void slideFramesTop(final View outFrame, final View inFrame) {

        outFrame.setVisibility(View.VISIBLE);
        inFrame.setVisibility(View.VISIBLE);

        if (animationsHolder.animationsSupported) {
            framesAreMoving = true;

            Animation slideTopOut = animationsHolder.slideTopOutAnimation;
            slideTopOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    animation.setAnimationListener(null);
                    outFrame.setVisibility(View.INVISIBLE);

                    externalFrame.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                externalFrame.removeView(outFrame);
                                framesAreMoving = false;
                            } catch (Throwable error) {
                            }
                        }
                    });
                }
            });

            Animation slideBottomIn = animationsHolder.slideBottomInAnimation;
            slideBottomIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animation.setAnimationListener(null);
                }
            });

            outFrame.startAnimation(slideTopOut);
            inFrame.startAnimation(slideBottomIn);
        } else {
            // With animations off this path is synchronous, so handleBack's show(true) runs after
            // the old view is already gone from the container.
            externalFrame.removeView(outFrame);
            framesAreMoving = false;
        }
    }

}
