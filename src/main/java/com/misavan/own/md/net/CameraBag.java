/*
 * Response whose data array is converted on demand into Camera objects.
 */
package com.misavan.own.md.net;

import com.alibaba.fastjson.JSONArray;
import com.misavan.own.md.mate.Camera;

import java.util.ArrayList;

public final class CameraBag extends Base{

    public JSONArray data;

    public ArrayList<Camera> mates;

    /**
     * Each call rebuilds mates, converting every element with fastjson getObject. Null data gives
     * an empty list, never null, and a three-element array gives three entries.
     */
    public ArrayList<Camera> onMates(){
        if(data == null){
            mates = new ArrayList<>();
            return mates;
        }
        int size = data.size();
        mates = new ArrayList<>(size);
        for(int index = 0; index < size; index++){
            Camera camera = data.getObject(index, Camera.class);
            mates.add(camera);
        }
        return mates;
    }

}
