/*
 * A SelectableItem that slides sideways across its parent. The slide and move methods set
 * currentOffset, targetOffset and speed; animate moves currentOffset toward the target each frame;
 * paint draws the item shifted by currentOffset and adds "<" and ">" markers once getProgress
 * reaches 1.
 */
import javax.microedition.lcdui.Graphics;

public final class SlidePanel extends SelectableItem {
	
	public SlidePanel(Widget me, int x, int y, int selectID,ImageFont font) {
		super(me, x, y, selectID,font);
	}

	/**
	 * Horizontal pixel shift that animate moves toward targetOffset each frame.
	 */
	private float currentOffset = 0;
	private float targetOffset = 0;
	
	/**
	 * Static, so it is shared by every panel, and each slide or move call sets it to 200 for all
	 * of them.
	 */
	public static int speed=100;
	public final void paint(Graphics g, int xx, int yy) {
    // Draws only while active or still moving; the markers sit 15 pixels in from the clip's left
    // edge and 23 from its right.
    if ( (isActive()) || (currentOffset!=targetOffset) ){
		super.paint(g, xx+(int)currentOffset, yy);
        if (getProgress()>=1){
        	super.font.drawString(g, "<", 15, yy+getPosY());
        	 	super.font.drawString(g, ">", g.getClipWidth() - 15 - 8, yy+getPosY());
        }
    }
    }
	

	
	/**
	 * Overshooting the target resets both offsets to 0 and clears the progress state, so the panel
	 * always ends back at its home position.
	 */
	public final void animate(float dt) {
		// Each frame moves speed * dt * 3 pixels: speed 200 and dt 0.016 move 9.6 pixels.
		float secDelta=dt*3.0f;
		if (currentOffset>targetOffset){
			currentOffset-=speed*secDelta;
			if (currentOffset<targetOffset){
				currentOffset=0;
				targetOffset=0;
				startOffset=0;
				distance=0;
			}
		}else if (currentOffset<targetOffset){
			currentOffset+=speed*secDelta;
			if (currentOffset>targetOffset){
				currentOffset=0;
				targetOffset=0;
				startOffset=0;
				distance=0;
			}
		}
	}
	
    public final void drawBackground(Graphics g, int disabled) {
        if (!this.focused) return;
    }
	
	
	
	public final void slideOutRight() {
		speed=200;
		currentOffset=0;
		// Half the parent width plus the panel's own width moves it off that side.
		targetOffset=(parent.getWidth()/2+getWidth());
	}
	
	public final void slideOutLeft() {
		speed=200;
		currentOffset=0;
		targetOffset=-(parent.getWidth()/2+getWidth());
	}
	
	public final void slideInLeft() {
		speed=200;
		currentOffset=(parent.getWidth()/2+getWidth());
		targetOffset=0;
	}
	
	public final void slideInRight() {
		speed=200;
		currentOffset=-(parent.getWidth()/2+getWidth());
		targetOffset=0;		
	}
	
	public float startOffset=0;
	public float distance=0;
	
	public final void moveToCenterFromLeft() {
		speed=200;
		currentOffset=0;
		targetOffset=(parent.getWidth()-getWidth())/2;		
		saveStart();
	}
	public final void moveToCenterFromRight() {
		speed=200;		
		currentOffset=(parent.getWidth()-getWidth())/2;
		targetOffset=0;
		saveStart();
		
	}
	/**
	 * Records the start point and span used by getProgress; the slideIn and slideOut methods do
	 * not call it, so they keep whatever span was last saved.
	 */
	private void saveStart(){
		startOffset=currentOffset;
		distance=targetOffset-currentOffset;
	}
	
	/**
	 * Fraction of the saved span covered: start 0, target 100 and offset 40 give 0.4; a zero span,
	 * as after a reset, reports 1.
	 */
	public final float getProgress(){
		if (distance==0){
			return 1;
		}else{
			return (currentOffset-startOffset)/distance;
		}		
	}
	
	
	
}
