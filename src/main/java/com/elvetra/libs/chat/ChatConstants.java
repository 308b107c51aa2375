package com.elvetra.libs.chat;

/**
 * All chat constants
 * **/
public class ChatConstants {
    
    /**
     * Beginner among 3 difficult levels
     */
    public static int LEVEL_BEGINNER     = 1;
    
    /**
     * Intermediate among 3 difficult levels
     */
    public static int LEVEL_INTERMEDIATE = 2;
    
    /**
     * Advanced among 3 difficult levels
     */
    public static int LEVEL_ADVANCED     = 3;
    
    /**
     * For passing intent
     * **/
    public static String EXTRA_LEVEL     = "level";
    
    /**
     * Chat auto complete file
     * **/
    public static String AUTOCOMPLETE_FILE     = "autocomplete.txt";
}
