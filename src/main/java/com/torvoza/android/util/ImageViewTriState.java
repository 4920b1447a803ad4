/*
 * ImageView that cycles through three custom drawable states on each click, so a state-list
 * drawable can show a different image per state. The current State is merged into the drawable
 * state, and every change calls refreshDrawableState to redraw.
 */
package com.torvoza.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torvoza.android.R;

public class ImageViewTriState extends ImageView {

    public static enum State {
        One(R.attr.state_one),
        Two(R.attr.state_two),
        Three(R.attr.state_three);

        private final int[] stateSet;
        
        State(int state) {
            this.stateSet = new int[] {
                    state
            };
        }
        
        public int[] getStateSet() {
            return stateSet;
        }

        public State getNext() {
            // Wraps around: One to Two, Two to Three, Three to One.
            return values()[(this.ordinal() + 1) % values().length];
        }
    }

    private State state = State.One;
    
    public ImageViewTriState(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageViewTriState(Context context) {
        super(context);
    }

    public ImageViewTriState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for extra slots so mergeDrawableStates has room for the state attribute; a null
        // state, possible through setState, is drawn as One.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        State tempState = state;
        if (tempState == null) tempState = State.One;
        mergeDrawableStates(drawableState, tempState.getStateSet());
        return drawableState;
    }

    @Override
    public boolean performClick() {
        // Advances before the superclass notifies click listeners, so they read the new state.
        nextState();
        return super.performClick();
    }
    
    private void nextState() {
        state = state.getNext();
        refreshDrawableState();
    }
    
    public State getState() {
        return state;
    }
    
    public void setState(State state) {
        this.state = state;
        refreshDrawableState();
    }
    
}
