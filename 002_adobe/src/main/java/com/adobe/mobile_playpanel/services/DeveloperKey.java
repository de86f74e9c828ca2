package com.adobe.mobile_playpanel.services;

/**
 *
 * Static container class for holding a reference to your YouTube Developer Key.
 */
public class DeveloperKey {

    public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";
}
