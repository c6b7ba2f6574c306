/*
 * Adds only a protected flag for subclasses; all lifecycle handling comes from AppCompatActivity.
 */
package com.bravovan.darktheme.apkextractor;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the folder browser. resumePending asks the next onResume to run the screen's resume
 * action once; the screen clears it.
 */
public class BaseActivity extends AppCompatActivity {

	protected boolean resumePending;
}
