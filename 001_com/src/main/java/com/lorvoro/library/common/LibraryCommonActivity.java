/*
 * Empty Activity subclass with no members, behaving exactly like Activity.
 */
package com.lorvoro.library.common;

import android.app.Activity;

public class LibraryCommonActivity extends Activity
{
}
