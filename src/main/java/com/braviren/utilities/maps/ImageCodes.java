/*
 * Two distinct static int codes, 115 and 1. They are not final, so any code can reassign them.
 */
package com.braviren.utilities.maps;

public class ImageCodes {

	public static int TAKE_PICTURE = 115;
	public static int RESULT_LOAD_IMAGE = 1;


}
