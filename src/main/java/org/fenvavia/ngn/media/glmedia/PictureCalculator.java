/*
 * Computes X and Y scale factors that fit a camera picture into an output surface while keeping
 * its aspect ratio. The larger factor is 1 and the other is at most 1. Every setter recomputes
 * immediately, so the public factors always match the current size, rotation and flip.
 */
package org.fenvavia.ngn.media.glmedia;

public class PictureCalculator {
	public PictureCalculator(int width, int height){
		mCamWidth = mWidth = width;
		mCamHeight = mHeight = height;
		mHorizontalFlip = false;
		mRotation = 0;
		calcScaleFactors();
	}
	
	public PictureCalculator(PictureCalculator other) {
		mCamWidth = other.mCamWidth;
		mCamHeight = other.mCamHeight;
		mWidth = other.mWidth;
		mHeight = other.mHeight;
		mHorizontalFlip = other.mHorizontalFlip;
		mRotation = other.mRotation;
		calcScaleFactors();
	}
	
	public void setFlip(boolean flip) {
		mHorizontalFlip = flip;
		calcScaleFactors();
	}
	
	public void setRotation(int rotation) {
		// Rounds to the nearest multiple of 90. For example, 100 gives 145/90=1, so 90; 44 gives
		// 0; and 315 gives 360, which is then treated like 0 below.
		mRotation = (rotation + 45) / 90 * 90;
		calcScaleFactors();
	}
	
	public void setSurfaceSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		calcScaleFactors();
	}
	
    protected void calcScaleFactors() {
   		mXFactor = (float)mCamWidth / mWidth;
    	mYFactor = (float)mCamHeight / mHeight;
    	
    	// A quarter turn swaps the camera's width and height relative to the surface.
    	if (mRotation == 90 || mRotation == 270) {
    		mXFactor = (float)mCamHeight / mWidth;
    		mYFactor = (float)mCamWidth / mHeight;
    	}
		
		// The ratio of the two ratios keeps the aspect ratio. For example, x=2 and y=1.5 yield
		// x=0.75 and y=1.
		if (mXFactor > mYFactor) {
			// viewport has greater y than texture
			mXFactor = mYFactor / mXFactor;
			mYFactor = 1;
		}
		else {
			// viewport has greater x than texture
			mYFactor = mXFactor / mYFactor;
			mXFactor = 1;
		}
    }
    
    
    public float mXFactor, mYFactor;
    public int mRotation;
    public boolean mHorizontalFlip;
	private int mCamWidth, mCamHeight;
    private int mWidth, mHeight;
}
