/*
 * Reuses LibraryActivity unchanged under a separate activity class.
 */
package com.lorvoro.lib.library;

import com.lorvoro.lib.library.v4.LibraryActivity;

public class EpdLibraryV2Activity extends LibraryActivity {
}
