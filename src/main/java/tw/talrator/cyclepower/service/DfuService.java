package tw.talrator.cyclepower.service;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

import tw.talrator.cyclepower.MainActivity;

/**
 * Runs a sensor firmware update for DeviceListActivity through Nordic's DFU library.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // The update notification opens the app.
        return MainActivity.class;
    }
}
