package com.huawei.playerinterface.router;

import android.content.Context;
import android.media.MediaRouter;
import android.os.Handler;

/**
 * Tells from the platform's media routes whether video goes out to another display.
 */
public class RouterCallback {
    private final MediaRouter router;

    /**
     * The handler is not kept; hasOutputDisplay asks the router again on each call.
     */
    public RouterCallback(Context context, Handler handler) {
        router = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
    }

    public boolean hasOutputDisplay() {
        MediaRouter.RouteInfo route = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        // A selected route with no presentation display counts as no output.
        return route != null && route.getPresentationDisplay() != null;
    }
}
