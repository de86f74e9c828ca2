package com.lorvoro.lib.highlightsnotes;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The highlights and notes screen. Product tiles shown on it keep their status icon.
 */
public class HighlightsAndNotesActivity extends AppCompatActivity {
}
