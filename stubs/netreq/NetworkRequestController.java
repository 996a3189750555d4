/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (network-request constraint controller). */
package netreq;

import android.net.ConnectivityManager;

import constraints.ConstraintController;

public final class NetworkRequestController extends ConstraintController {
    public NetworkRequestController(ConnectivityManager manager) {
    }
}
