package com.brilarix.jahl.view.GifView;

/**
 * Decoding modes; nativeInt holds each mode's fixed code, from 0 to 2.
 */
public enum GifImageType {
	
	/**Wait for the finish of the gif file decoding.*/
	WAIT_FINISH(0),
	/**Decode synchronously.*/
	SYNC_DECODER(1),
	/**Have first frame cover.*/
	COVER(2);
	
	final int nativeInt;
	
	private GifImageType(int ni){
		this.nativeInt = ni;
	}
}
