/*
 * Receives each location fix that GoogleApiUtils' location callback forwards.
 */
package tw.talrator.cyclepower;

import android.location.Location;

public interface CLocationListener {
    void onLocationChanged(Location location);
}
