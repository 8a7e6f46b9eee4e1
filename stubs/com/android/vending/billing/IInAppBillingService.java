/*
 * The interface of the Play Store's in-app billing service, version 3, as an app compiles it from
 * the service's AIDL (com/android/vending/billing/IInAppBillingService.aidl), with only the five
 * calls that IabHelper makes. Each call answers a response code, or a Bundle that holds one under
 * RESPONSE_CODE.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_consumePurchase) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String packageName = data.readString();
            Object answer;
            if (code == TRANSACTION_isBillingSupported) {
                answer = isBillingSupported(apiVersion, packageName, data.readString());
            } else if (code == TRANSACTION_getSkuDetails) {
                String type = data.readString();
                answer = getSkuDetails(apiVersion, packageName, type, readBundle(data));
            } else if (code == TRANSACTION_getBuyIntent) {
                answer = getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString());
            } else if (code == TRANSACTION_getPurchases) {
                answer = getPurchases(apiVersion, packageName, data.readString(), data.readString());
            } else {
                answer = consumePurchase(apiVersion, packageName, data.readString());
            }
            reply.writeNoException();
            write(reply, answer);
            return true;
        }

        static void write(Parcel parcel, Object value) {
            if (value instanceof Integer) {
                parcel.writeInt((Integer) value);
            } else if (value instanceof Bundle) {
                parcel.writeInt(1);
                ((Bundle) value).writeToParcel(parcel, 0);
            } else {
                parcel.writeString((String) value);
            }
        }

        static Bundle readBundle(Parcel parcel) {
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends the call; the caller reads the answer from the reply and recycles it. */
            private Parcel call(int code, int apiVersion, String packageName, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    for (Object arg : args) {
                        write(data, arg);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static int readInt(Parcel reply) {
                int value = reply.readInt();
                reply.recycle();
                return value;
            }

            private static Bundle readBundle(Parcel reply) {
                Bundle value = Stub.readBundle(reply);
                reply.recycle();
                return value;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                return readInt(call(TRANSACTION_isBillingSupported, apiVersion, packageName, type));
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                    throws RemoteException {
                return readBundle(call(TRANSACTION_getSkuDetails, apiVersion, packageName, type, skusBundle));
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) throws RemoteException {
                return readBundle(call(TRANSACTION_getBuyIntent, apiVersion, packageName, sku, type, developerPayload));
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                    throws RemoteException {
                return readBundle(call(TRANSACTION_getPurchases, apiVersion, packageName, type, continuationToken));
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                return readInt(call(TRANSACTION_consumePurchase, apiVersion, packageName, purchaseToken));
            }
        }
    }
}
