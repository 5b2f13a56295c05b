package com.obdera.oruxmaps;

import android.app.Application;

// Holds the global Application instance.
public abstract class AppContextHolder {

    // Thread-safe storage for the Application instance.
    public static volatile Application application;
    
    // Access point for context management.
    public static final ContextProvider provider = new ContextProvider();

    // Provider class that manages application context initialization.
    public static final class ContextProvider {
        
	    // Gets the current Application instance - throws exception if not initialized.
	    public final Application getApplicationOrThrow() throws Exception {
            // Throws when initApplication or setApplication has not stored an instance yet.
            Application app = AppContextHolder.getApplication();
	        if (app == null) {
	            throw new Exception("Not initialized!");
	        }
	        return app;
	    }
	
	    // Initializes the Application context in a thread-safe manner.
	    // Uses double-checked locking to ensure only one initialization occurs.
	    public final Application initApplication(Application aplicacion) {
            // The volatile field makes the unlocked first read valid. Inside the lock the value is
            // read again, so only the first caller's Application is stored and later arguments are
            // ignored.
            Application initializedApp = AppContextHolder.getApplication();
            if (initializedApp != null) {
	            return initializedApp;
	        }
	        synchronized (this) {
	            Application latestApp = AppContextHolder.getApplication();
	            if (latestApp == null) {
	                AppContextHolder.setApplication(aplicacion);
	                initializedApp = aplicacion;
	            } else {
	                initializedApp = latestApp;
	            }
	        }
	        return initializedApp;
	    }
    }

    // Getter for the current Application instance.
    public static final Application getApplication() {
	    return application;
	}
	
	// Setter for the Application instance.
	public static final void setApplication(Application app) {
	    // Bypasses the lock in initApplication and overwrites any stored instance.
	    application = app;
	}
}
