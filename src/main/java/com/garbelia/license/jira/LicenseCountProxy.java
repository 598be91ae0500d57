/*
 * Gives the number of active users that license checks compare against.
 */
package com.garbelia.license.jira;

public interface LicenseCountProxy {

    public int getActiveUserCount();
}
