/*
 * Holds one process-wide boolean, viewStoryForward, behind a lazily created shared instance;
 * getInstance is synchronized so concurrent first calls still create only one object.
 */
package com.braviren.global_classes;

public class StoryViewingGlobal {

	private static StoryViewingGlobal mInstance= null;
	
	private boolean viewStoryForward;
	

	protected StoryViewingGlobal(){}

	public static synchronized StoryViewingGlobal getInstance(){
	    if(null == mInstance){
	        mInstance = new StoryViewingGlobal();
	    }
	    return mInstance;
	}
	
	
	public boolean getViewStoryForward()
	{
		return viewStoryForward;
	}
	
	public void setViewStoryForward(boolean viewStoryForward)
	{
		this.viewStoryForward = viewStoryForward;
	}

}
