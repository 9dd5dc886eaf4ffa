/*
 * Runs on its own thread, needs the running HIME instance, and stops quietly when the server's
 * list can't be fetched. It walks the installed dictionaries in file order and posts at most one
 * notification, stopping at the first one that needs an update.
 */
package com.elsavan.android.hime;

/**
 * The daily check: asks the server for its dictionary list and tells HIME to post the update
 * notification when an installed dictionary has a newer version there.
 */
public class dictUpdateCheck extends Thread {

    @Override
    public void run() {
        HIME ime = HIME.getInstance();
        HIMEManager manager = HIMEManager.getInstance(ime);
        if (ime == null || manager == null || !manager.buildSupportDBInfoList()) {
            return;
        }
        // Also rebuilds the brand and downloadable lists; isNeedUpdate itself reads only the
        // fetched server list.
        manager.buildAndCheckServerDBInfoList();
        for (int i = 0; i < manager.getDictCount(); i++) {
            String guid = manager.getDictGUID(i);
            // getDictVer returns the version as a string, and an unknown GUID gives "0".
            if (manager.isNeedUpdate(guid, Integer.parseInt(manager.getDictVer(guid)))) {
                ime.showUpdateNotification();
                return;
            }
        }
    }
}
