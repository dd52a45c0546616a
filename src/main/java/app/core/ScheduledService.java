/*
 * An Android Service that cannot be bound, since onBind always throws. It also exposes a zero
 * DEFAULT_FLAGS constant and a fixed size limit of 512.
 */
package app.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class ScheduledService extends Service {

    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    @Override
    public final IBinder onBind(Intent unused) {
        throw new UnsupportedOperationException();
    }

    public static final class Limits {

        public static int getMaxSize() {
            return 512;
        }
    }

}
