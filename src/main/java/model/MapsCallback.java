/*
 * Base callback whose onStart and onComplete, which receives the load result, do nothing unless
 * overridden.
 */
package model;

import map_tab.MapsModel;

public class MapsCallback {
    public void onStart(){
    }
    public void onComplete(MapsModel.LoadMapResult res){
    }

}
