package com.sec.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the Samsung IAP app's IAP service, which SamsungIapHelper binds. The store can't be
 * had here: the interface's members are the ones the helper calls, and the store behind them is
 * {@link StandIn}, which answers unpaid: set-up works, and no item is for sale.
 */
public interface IAPConnector extends IInterface {

    Bundle init(int mode) throws RemoteException;

    Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType)
            throws RemoteException;

    abstract class Stub extends Binder implements IAPConnector {
        private static final String DESCRIPTOR = "com.sec.android.iap.IAPConnector";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind the binder: a local one as it is; the real store can't be spoken to
         * here, so the stand-in answers in its place.
         */
        public static IAPConnector asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAPConnector) return (IAPConnector) local;
            return new StandIn();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * The store, answering unpaid whatever it is asked.
     */
    class StandIn extends Stub {
        @Override
        public Bundle init(int mode) {
            Bundle bundle = new Bundle();
            bundle.putInt("STATUS_CODE", 0);
            return bundle;
        }

        @Override
        public Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum,
                                  String itemType) {
            Bundle bundle = new Bundle();
            bundle.putInt("STATUS_CODE", 0);
            bundle.putStringArrayList("RESULT_LIST", new ArrayList<>());
            return bundle;
        }
    }
}
