/*
 * Starts the story editor from any Context.
 */
package com.braviren.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.braviren.main.write_story.WriteStory;

/**
 * WriteStoryActivityOpenController
 * <p/>
 * Opens the story editor.
 */
public class WriteStoryActivityOpenController {

    public static void moveToWriteStory(Context context) {
        Intent i = new Intent(context, WriteStory.class);
        // An activity started from outside an Activity context must start in a new task, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }
}
