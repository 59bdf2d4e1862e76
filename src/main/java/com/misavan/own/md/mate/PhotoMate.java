/*
 * Groups the VideoMate entries for one time value. mates starts null.
 */
package com.misavan.own.md.mate;

import java.util.ArrayList;

public class PhotoMate {
    
    public String time;
    public ArrayList<VideoMate> mates;
    
}
