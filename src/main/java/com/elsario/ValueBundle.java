/*
 * Plain mutable holder with no validation and no synchronization; each getter returns whatever was
 * last set. Until set, the doubles read 0.0, searchTime reads 0 and webviewPage reads null.
 * setOrigin and setDestination store the address together with the coordinates turned into text by
 * String.valueOf, so a caller that sets latitude 37.98 reads back "37.98". The three parts of an
 * origin or destination are always written together, so they cannot come from different places.
 */
package com.elsario;

/**
 * Values shared by the screens of one session: the user's position, the point the centres were
 * found for, the trip's origin and destination, the drawer's web page and the driver search.
 * Addresses and trip coordinates are strings, "" while unknown.
 */
public class ValueBundle {

    /**
     * The user's own position is kept apart from the agent point, the point the centres were
     * looked up for; MapSubFragment reverse-geocodes the latter into the origin.
     */
    private double userLatitude, userLongitude;
    private double agentLatitude, agentLongitude;
    private String webviewPage;
    /**
     * "" means not chosen yet; a set origin or destination never goes back to "" through this
     * class.
     */
    private String originAddress = "", originLatitude = "", originLongitude = "";
    private String destinationAddress = "", destinationLatitude = "", destinationLongitude = "";
    /**
     * In seconds: MapSubFragment stores the server's search time here and multiplies the same
     * value by 1000 for its deadline.
     */
    private int searchTime;
    /**
     * JSON array text of the offering drivers, as MapSubFragment writes it from the offers answer
     * before opening the driver list.
     */
    private String driverListData = "";

    public double getUserLatitude() {
        return userLatitude;
    }

    public void setUserLatitude(double userLatitude) {
        this.userLatitude = userLatitude;
    }

    public double getUserLongitude() {
        return userLongitude;
    }

    public void setUserLongitude(double userLongitude) {
        this.userLongitude = userLongitude;
    }

    public double getAgentLatitude() {
        return agentLatitude;
    }

    public void setAgentLatitude(double agentLatitude) {
        this.agentLatitude = agentLatitude;
    }

    public double getAgentLongitude() {
        return agentLongitude;
    }

    public void setAgentLongitude(double agentLongitude) {
        this.agentLongitude = agentLongitude;
    }

    public String getWebviewPage() {
        return webviewPage;
    }

    public void setWebviewPage(String webviewPage) {
        this.webviewPage = webviewPage;
    }

    public String getOriginAddress() {
        return originAddress;
    }

    public String getOriginLatitude() {
        return originLatitude;
    }

    public String getOriginLongitude() {
        return originLongitude;
    }

    public void setOrigin(String address, double latitude, double longitude) {
        originAddress = address;
        originLatitude = String.valueOf(latitude);
        originLongitude = String.valueOf(longitude);
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public String getDestinationLatitude() {
        return destinationLatitude;
    }

    public String getDestinationLongitude() {
        return destinationLongitude;
    }

    public void setDestination(String address, double latitude, double longitude) {
        destinationAddress = address;
        destinationLatitude = String.valueOf(latitude);
        destinationLongitude = String.valueOf(longitude);
    }

    public int getSearchTime() {
        return searchTime;
    }

    public void setSearchTime(int searchTime) {
        this.searchTime = searchTime;
    }

    public String getDriverListData() {
        return driverListData;
    }

    public void setDriverListData(String driverListData) {
        this.driverListData = driverListData;
    }
}
