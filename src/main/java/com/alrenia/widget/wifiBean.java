/*
 * Holds one Wi-Fi list entry (SSID text, a signal level and a boolean state flag) and orders
 * entries by level.
 */
package com.alrenia.widget;

public class wifiBean implements Comparable<wifiBean> {
    private String wifiSSID;
    private int level;
    private boolean state;
    private String wifiName;

    public wifiBean(){

    }
    public void setWifiSSID(String wifissid)
    {
        this.wifiSSID=wifissid;
    }
    public String getWifiSSID()
    {
        return this.wifiSSID;
    }
    public void setLevel(int leve)
    {
        this.level=leve;
    }
    public int getLevel(){
        return this.level;
    }
    public void setState(boolean sta){
        this.state=sta;
    }
    public boolean getState(){
        return this.state;
    }
    /**
     * Orders ascending by level: level 1 against level 3 returns 1 - 3 = -2, so the weaker entry
     * sorts first.
     */
    @Override
    public int compareTo(wifiBean wifi) {
        return this.level-wifi.level;
    }

}
