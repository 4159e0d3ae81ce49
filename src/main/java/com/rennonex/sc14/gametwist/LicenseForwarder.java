/*
 * Runs a license check against the Play licensing service and forwards the raw result to the
 * engine side as text messages. Init must run first, because it stores the application context,
 * package name and version code that later calls use. CheckLicense stores the nonce, then either
 * binds to the service, so that onServiceConnected calls runChecks, or calls runChecks directly
 * when already bound. Each check creates a ResultListener, which arms a timeout on a private
 * handler thread; the service reply is posted to that same thread and cancels the timeout. Results
 * go out as "data;...", "error;internal" or "error;timeout".
 */
package com.rennonex.sc14.gametwist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.LicenseCheckerCallback;

import java.security.SecureRandom;

public class LicenseForwarder extends Plugin implements ServiceConnection, LicenseCheckerCallback
{
	private static final String TAG = "LicenseForwarder";
	/**
	 * 20000 ms, so "error;timeout" is sent when no reply has arrived 20 seconds after a check
	 * starts.
	 */
	private static final int TIMEOUT_MS = 20000;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	
	private String mPackageName = "";
	private String mVersionCode = "";
	private int mNonce = 0;
	private Context mContext = null;
	private Handler mHandler; // for timeout handling
    private ILicensingService mService;
    
    
	@Override
	public String GetUnityObjectName() {
		return "LicensePluginManager";
	}
	
	
	public LicenseForwarder() {
		// setup handler for timeouts
		HandlerThread handlerThread = new HandlerThread("background thread");
        handlerThread.start();
        // The handler runs on its own looper thread, which onDestroy quits, so timeouts and
        // forwarded replies never run on the caller's thread.
        mHandler = new Handler(handlerThread.getLooper());
	}
	
	// the passed package name is overwritten by the one of the application context
	public void Init (String packageName) {
	    mContext = AndroidPlugin.CurrentActivity.getApplicationContext();
		mPackageName = packageName;
		mPackageName = mContext.getPackageName();
		mVersionCode = getVersionCode(mContext, mPackageName);
		UnitySendMessage("init;" + mVersionCode);
	}

    public synchronized void CheckLicense (String nonce) {
    	// The nonce must be a decimal int string; parseInt throws before any binding is attempted.
    	mNonce = Integer.parseInt(nonce);
        if (null == mService) {
            logInfo(TAG, "Binding to licensing service.");
            try {
                // The explicit package sends the intent only to the Play Store's licensing
                // service, and BIND_AUTO_CREATE starts that service if needed. The connection
                // result arrives later in onServiceConnected.
                boolean bindResult = mContext.bindService(new Intent(ILicensingService.class.getName()).setPackage("com.android.vending"),
                        this, Context.BIND_AUTO_CREATE);

                // A false result means no connection will follow, so the state is cleaned up and
                // "error;internal" is reported.
                if (!bindResult) {
                    Log.e(TAG, "Could not bind to service.");
                    handleServiceInternalError();
                }
            } catch (SecurityException e) {
            }
        } else {
        	runChecks();
        }
    }
    
    private void runChecks() {
        try {
            logInfo(TAG, "Calling checkLicense ");
            // Sends the nonce stored by the latest CheckLicense together with the package name.
            // Each call gets a new ResultListener, and with it its own timeout.
            mService.checkLicense(mNonce, mPackageName, new ResultListener());
        } catch (RemoteException e) {
            Log.w(TAG, "RemoteException in checkLicense call.", e);
            handleServiceInternalError();
        }
    }

	@Override
	public void applicationError (LicenseCheckerCallback.ApplicationErrorCode errorCode) {
	}

	@Override
	public void licenseUpdate (boolean licensed) {
	}
    
    private synchronized void finishCheck() {
    	cleanupService();
    }

	@Override
	public synchronized void onServiceConnected (ComponentName name, IBinder service) {
		// This runs after the bind started in CheckLicense succeeds, so the pending check is run
		// here using the stored nonce.
		mService = ILicensingService.Stub.asInterface(service);
		runChecks();
	}

	@Override
	public synchronized void onServiceDisconnected (ComponentName name) {
        logWarning(TAG, "Service unexpectedly disconnected.");
        // With mService cleared, the next CheckLicense binds again instead of calling the lost
        // service.
        mService = null;
	}

    private synchronized void handleServiceInternalError() {
    	cleanupService();
    	UnitySendMessage("error;internal");
    }

    private synchronized void handleTimeoutError() {
    	UnitySendMessage("error;timeout");
    }

    private void cleanupService() {
        if (null != mService) {
            try {
                // unbindService throws IllegalArgumentException when the connection is not
                // registered; mService is cleared in either case.
                mContext.unbindService(this);
            } catch (IllegalArgumentException e) {
                logError(TAG, "Unable to unbind from licensing service (already unbound)");
            }
        	mService = null;
        }
    }

	// unbinds the service and quits the timeout handler thread
	@Override
	public synchronized void onDestroy() {
		cleanupService();
		// Quitting the looper drops any timeout still waiting in the queue.
		mHandler.getLooper().quit();
	}

	
    private int generateNonce() {
        return RANDOM.nextInt();
    }


    private class ResultListener extends ILicenseResultListener.Stub {
        private Runnable mOnTimeout = new Runnable() {
            public void run() {
                // caught a timeout: report an error
            	logInfo(TAG, "Check timed out.");
                handleTimeoutError();
            }
        };

        public ResultListener() {
            startTimeout();
        }

        @Override
        public void verifyLicense (final int responseCode, final String signedData, final String signature) {
        	// forward the result on the handler thread, which also runs the timeout
            mHandler.post(new Runnable() {
				public void run() {
					clearTimeout();
					// Fields are joined with ';' as received, for example response code 0 gives
					// "data;0;<signedData>;<signature>".
					UnitySendMessage("data;"+responseCode+";"+signedData+";"+signature);
				}
			});
        }
        
        private void startTimeout() {
            logInfo(TAG, "Start monitoring timeout.");
            mHandler.postDelayed(mOnTimeout, TIMEOUT_MS);
        }

        private void clearTimeout() {
        	logInfo(TAG, "Clearing timeout.");
            mHandler.removeCallbacks(mOnTimeout);
        }
    }

	private static String getVersionCode (Context context, String packageName) {
		String ret = "";
		try {
			// If the package is not found, ret stays "", so Init then sends "init;".
			ret = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
		}
		catch (PackageManager.NameNotFoundException e) {
			logError(TAG, "Package not found. could not get version code.");
		}
		return ret;
	}
}
