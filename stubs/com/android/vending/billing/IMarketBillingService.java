package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for the market's billing interface (in-app billing API version 2),
 * for a market in this process: a request Bundle in, a response Bundle out.
 */
public interface IMarketBillingService {
	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		public static IMarketBillingService asInterface(IBinder obj) {
			// Casts; AIDL's asInterface proxies binders from other processes.
			return (IMarketBillingService) obj;
		}
	}
}
