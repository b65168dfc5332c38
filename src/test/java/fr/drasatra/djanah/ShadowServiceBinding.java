package fr.drasatra.djanah;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stands in for the phone's binding of the app's own services, which Robolectric answers with no
 * service (a null binder) and counts as a start: a bind or unbind of one of the app's services is
 * queued here, and {@link AppRule#idle()} plays it on the same service instance the app starts,
 * as the system does. Binds to other apps' services keep Robolectric's answer. Registered in
 * robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceBinding extends ShadowContextImpl {
    /** The app's binds (intent with its component, connection) and unbinds (null, connection), in order. */
    static final Deque<Object[]> requests = new ArrayDeque<>();
    /** The connections bound to the app's services. */
    static final Set<ServiceConnection> bound = Collections.newSetFromMap(new IdentityHashMap<>());

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0);
        if (info == null || !info.serviceInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return super.bindService(service, conn, flags);
        }
        final Intent intent = new Intent(service).setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        bound.add(conn);
        requests.add(new Object[] {intent, conn});
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        if (bound.remove(conn)) {
            requests.add(new Object[] {null, conn});
        } else {
            super.unbindService(conn);
        }
    }
}
