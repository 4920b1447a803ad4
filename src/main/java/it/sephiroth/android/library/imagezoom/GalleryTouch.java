package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Gallery;

import java.util.Observer;

/**
 * The Class GalleryTouch.
 */
public class GalleryTouch extends Gallery {

	/** The in move. */
	private boolean inMove = false;
	
	/** The in move listener. */
	private Observer inMoveListener;
	
	/** The moved item index. */
	private int movedItemIndex;
	
	/** The last item index. */
	private int lastItemIndex;

	/* (non-Javadoc)
	 * @see android.widget.Gallery#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress( MotionEvent e ) {}
	
	/**
	 * Instantiates a new gallery touch.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public GalleryTouch( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}
	
	/**
	 * Instantiates a new gallery touch.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public GalleryTouch( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}
	
	/**
	 * Instantiates a new gallery touch.
	 *
	 * @param context the context
	 */
	public GalleryTouch( Context context ) {
		super( context );
	}
	
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#invalidateChildInParent(int[], android.graphics.Rect)
	 */
	@Override
	public ViewParent invalidateChildInParent( final int[] location, final Rect dirty ) {
		return super.invalidateChildInParent( location, dirty );
	}
	
	/**
	 * Sets the in move listener.
	 *
	 * @param listener the new in move listener
	 */
	public void setInMoveListener( Observer listener ) {
		this.inMoveListener = listener;
	}

	/* (non-Javadoc)
	 * @see android.widget.Gallery#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent( android.view.MotionEvent event ) {
		boolean result = true;
		
		final int action = event.getActionMasked();
		
		if ( action == MotionEvent.ACTION_MOVE ) {
			lastItemIndex = getLastVisiblePosition();
		}
		
		if ( action == MotionEvent.ACTION_MOVE && !inMove ) {
			inMove = true;
			// Captured once per gesture, at the first move.
			movedItemIndex = getSelectedItemPosition();
		}
		
		if ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ) {
			inMove = false;
			// Sent on every up or cancel, with null arguments, whether or not a drag happened.
			if ( null != inMoveListener ) inMoveListener.update( null, null );
		}
		
		// Until a drag starts the selected image always gets the event; during a drag, only while
		// the selection is still the one captured at its first move.
		if ( getSelectedView() != null && ( !inMove || getSelectedItemPosition() == movedItemIndex ) ) {
			
			final int id = getImageViewTouchId();
			
			final View v = getSelectedView();
				
			final ImageViewTouch view;
			
			// Zero means the selected view is itself the ImageViewTouch; subclasses return a child
			// id instead.
			if ( id == 0 )
				view = (ImageViewTouch)v;
			else
				view = (ImageViewTouch)v.findViewById( id );
			
			// During a drag, lastItemIndex must also equal movedItemIndex, i.e. the last visible
			// position is still the item selected when the drag began.
			if ( !inMove || lastItemIndex == movedItemIndex ) {
				final boolean handled = view.onTouchEvent( event );
				// A zoomed image keeps the event even when unhandled, so the gallery does not
				// scroll away from it.
				if ( handled || view.getScale() > 1f ) return result;
			}
		}
		

		result = super.onTouchEvent( event );
		return result;
	};
	
	/**
	 * Gets the image view touch id.
	 *
	 * @return the image view touch id
	 */
	protected int getImageViewTouchId() {
		return 0;
	}
	
	/**
	 * Checks if is in move.
	 *
	 * @return true, if is in move
	 */
	public boolean isInMove() {
		return inMove;
	}
}
