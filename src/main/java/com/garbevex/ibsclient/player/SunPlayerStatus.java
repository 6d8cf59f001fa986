/*
 * Lets the player report events, rates and status codes to listeners.
 */
package com.garbevex.ibsclient.player;

public interface SunPlayerStatus {
    public void ReportEvent(int eventType);
    public void ReportRate(String rate);
    public void ReportStatus(int status);
}
