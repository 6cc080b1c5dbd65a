/*
 * Android version of the Kaleido context. The constructor keeps the application in a static field,
 * registers one ActivityLifeCycleHandler for activity and component callbacks, and passes it with
 * a NetworkStateManager to AndroidSyncAgents.init. The overrides then give the shared engine
 * Android's WebSocket, a SQLite storage manager per workspace key, and the config stream.
 */
package com.naver.kaleido;

import android.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class AndroidContextImpl extends JavaContextImpl {
	/**
	 * Static, so a second instance replaces the context and handler that every instance uses.
	 */
	private static android.content.Context context;
	private static ActivityLifeCycleHandler handler;

	/**
	 * @param application android application context 
	 */
	public AndroidContextImpl(Application application) {
		super(application.getClass());
		if (application == null) {
			throw new IllegalArgumentException("Application can't be null");
		}
		
        // preset configurations
        Config.setPlatformId("kaleido-android");

        context = application;
        handler = new ActivityLifeCycleHandler();
        application.registerActivityLifecycleCallbacks(handler);
        application.registerComponentCallbacks(handler);
        // Passing this class lets AndroidSyncAgents.checkInit test the active context against it.
        AndroidSyncAgents.init(AndroidContextImpl.class, new NetworkStateManager(context), handler);
	}

	@Override
	protected WebSocket createWebSocket(PrivAuthentication auth) {
		return new WebSocketAndroid(auth);
	}

	@Override
	protected StorageManager getStorageManager(String workspaceKey) {
		return new SQLiteStorageManagerAndroid(context, workspaceKey);
	}
	
    /** Kaleido Config를 URL 또는 어플리케이션 assets에서 연다. kaleido_conf가 지정되지 않았으면 null을 반환한다.
     */
    @Override
    protected InputStream getConfig() {
    		String resource = System.getProperty("kaleido_conf");
    		if(resource == null) {
    			resource = System.getenv().get("kaleido_conf");
    		}
    		
    		if(resource == null) {
    			return null;
    		}
        
    		InputStream in = null;
    		try {
    			// The value is tried as a URL first; a plain name makes new URL throw
    			// MalformedURLException, an IOException, so it is then opened as an asset path.
    			// Example: kaleido.conf is read from assets.
    			URL url = new URL(resource);
			in = url.openStream();
		} catch (IOException e) {
			try {
				in = context.getAssets().open(resource);
			} catch (IOException e1) {
				log.error("Could not open '{}'.", resource);
			}
		}
    		
    		// Both attempts failing throws here, so null is returned only when kaleido_conf is
    		// unset.
    		if(in == null) {
    			log.error("[KALEIDO] Could not loaded '{}' resource.", resource);
    			throw new IllegalArgumentException("Could not loaded a resource: " + resource);
    		}
        
        return in;
    }

}
