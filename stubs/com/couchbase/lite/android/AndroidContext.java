// Stand-in for the Android storage of Couchbase Lite: the context that Manager takes, giving it the
// app's files dir, a temp dir inside it, an always-online reachability manager and the
// sqlite-jdbc storage engine.
package com.couchbase.lite.android;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import java.io.File;

public class AndroidContext implements Context {

    private final android.content.Context context;

    private final NetworkReachabilityManager networkReachabilityManager = new NetworkReachabilityManager() {
        @Override
        public void startListening() {
        }

        @Override
        public void stopListening() {
        }

        @Override
        public boolean isOnline() {
            return true;
        }
    };

    public AndroidContext(android.content.Context context) {
        this.context = context;
    }

    @Override
    public File getFilesDir() {
        return context.getFilesDir();
    }

    @Override
    public File getTempDir() {
        File dir = new File(context.getFilesDir(), "temp");
        dir.mkdirs();
        return dir;
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager manager) {
        // This stub throws, while Couchbase Lite's AndroidContext keeps the manager it is given.
        throw new UnsupportedOperationException();
    }

    @Override
    public NetworkReachabilityManager getNetworkReachabilityManager() {
        return networkReachabilityManager;
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return JdbcStorageEngine::new;
    }

    @Override
    public String getUserAgent() {
        throw new UnsupportedOperationException();
    }
}
