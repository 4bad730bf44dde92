package com.dratara.mountainTrack;

/**
 * Defines app-wide constants and utilities
 */
public class LocationUtils {

    // Debug on or off
    public static final boolean debug = false;

    public static final int Nos = 10;

    // Number of times with the same lat/lon (or no movement) to enforce a marker to drop
    public static final int Line_No_For_Marker = 10;

    // update interval in seconds
    public static final int intervalInSeconds = 60;

    // under reporting line interval in seconds
    public static final int ServiceintervalInSeconds = 60;

    public static final int displacement = 10;

    // fastest update interval in seconds
    public static final int FastintervalInSeconds = 10;

    public static final String SHARED_PREFERENCES =
            "com.dratara.mountainTrack.SHARED_PREFERENCES";

    public static final String KEY_UPDATES_REQUESTED =
            "com.dratara.mountainTrack.KEY_UPDATES_REQUESTED";


    public static final String androidUser = "user_";
    public static final String eventtype = "hiking";

    public static final int accepted_accuracy = 10; // accuracy requirement to get a Loc collected
    public static final int default_accuracy = 200;

    public static final int retryTimes = 30;  // retry the server
    public static final int retryTimeOut = 10000;
    public static final int ValidUsageDays = 180;


    public static final String defaultUploadWebsite = "http://tracker.example/uplo_test.php";
    public static final String defaultDownloadWebsite = "http://tracker.example/get_polyline_json.php";
    public static final String defaultDownloadGroupWebsite = "http://tracker.example/track_group_json.php";
    public static final String WebsiteToTrack = "http://team.example";


    public static final String cached_file_name = "cached.txt";
    public static final String route_file_name ="route.txt";
    
    
    public static final String Screenshot_Filename = "screenshot";
    public static final String Screenshot_Directory ="Screenshots";
    public static Integer Screenshot_Filename_No =0;

    public static final boolean FirstUploadSuccess = false;
}
