/*
 * Defines the Nokia store's billing calls as a Binder interface with four methods, plus a Stub
 * that unpacks incoming transactions and dispatches them to its abstract methods, and a Proxy that
 * packs the same calls into parcels for a remote binder. Both sides keep one wire layout: the
 * interface token, apiVersion and packageName, then the method's remaining arguments in
 * declaration order. Replies begin with the exception header, followed by an int or by a Bundle
 * behind a presence flag. Callers get an instance from asInterface, which picks the local object
 * or a Proxy.
 */
package com.jalrorel.sdk.nokia;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Nokia store's in-app billing service, written by hand in the shape that aidl gives:
 * the interface, its Stub (the service side) and the Stub's Proxy (the caller side of another process).
 */
public interface INokiaIAPService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, Bundle productIds, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String productId, String purchaseToken) throws RemoteException;

    /**
     * Service side: a subclass supplies the four methods, and onTransact turns each incoming
     * parcel into one of those calls.
     */
    public static abstract class Stub extends Binder implements INokiaIAPService {
        private static final String DESCRIPTOR = "com.jalrorel.sdk.nokia.INokiaIAPService";

        /**
         * Transaction codes are consecutive from FIRST_CALL_TRANSACTION, so onTransact can test
         * membership with a single range check over the first and last.
         */
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // returns it for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the service itself when it runs in this process, else a proxy to it; null for a null binder
         */
        public static INokiaIAPService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder owned by this process yields the Stub itself, so calls skip parcelling; a
            // remote binder yields null here and gets wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INokiaIAPService) {
                return (INokiaIAPService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's interface query with the descriptor before any argument
            // reading, since that transaction carries no billing arguments.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the four billing calls go to Binder's default handling, which may
            // return false for unknown codes.
            if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_consumePurchase) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checks the interface token that request writes first; a parcel for another
            // descriptor is rejected before anything else is read.
            data.enforceInterface(DESCRIPTOR);
            // apiVersion and packageName are read once here because every call starts with them,
            // in the order request writes them.
            int apiVersion = data.readInt();
            String packageName = data.readString();
            // The no-exception header is written before the result, matching Proxy.transact, which
            // reads it with readException before the result.
            reply.writeNoException();
            switch (code) {
                case TRANSACTION_isBillingSupported:
                    reply.writeInt(isBillingSupported(apiVersion, packageName, data.readString()));
                    break;
                case TRANSACTION_getBuyIntent:
                    writeBundle(reply, getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString()));
                    break;
                case TRANSACTION_getPurchases:
                    // Java evaluates the arguments left to right, so type, the flagged productIds
                    // bundle and continuationToken are read in the exact order the Proxy wrote
                    // them.
                    writeBundle(reply, getPurchases(apiVersion, packageName, data.readString(), readBundle(data), data.readString()));
                    break;
                // Only consumePurchase is left once the range check has passed, so the default
                // branch handles it.
                default:
                    reply.writeInt(consumePurchase(apiVersion, packageName, data.readString(), data.readString()));
                    break;
            }
            return true;
        }

        /**
         * Prefixes a presence flag, 1 for a bundle and 0 for null, so readBundle can restore a
         * null without reading further.
         */
        static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle != null) {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        static Bundle readBundle(Parcel parcel) {
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        private static class Proxy implements INokiaIAPService {
            /**
             * The remote service's binder; every call on this Proxy is a transaction on it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                // Every Proxy method starts from this shared header and then appends its own
                // arguments in declaration order.
                Parcel data = request(apiVersion, packageName);
                data.writeString(type);
                return transact(TRANSACTION_isBillingSupported, data).readInt();
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type, String developerPayload) throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(productId);
                data.writeString(type);
                data.writeString(developerPayload);
                return readBundle(transact(TRANSACTION_getBuyIntent, data));
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, Bundle productIds, String continuationToken) throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(type);
                // The bundle goes out with its presence flag, so a null productIds arrives as null
                // on the service side.
                writeBundle(data, productIds);
                data.writeString(continuationToken);
                return readBundle(transact(TRANSACTION_getPurchases, data));
            }

            public int consumePurchase(int apiVersion, String packageName, String productId, String purchaseToken) throws RemoteException {
                Parcel data = request(apiVersion, packageName);
                data.writeString(productId);
                data.writeString(purchaseToken);
                return transact(TRANSACTION_consumePurchase, data).readInt();
            }

            /**
             * Writes the token, apiVersion and packageName that onTransact checks and reads before
             * dispatching.
             */
            private static Parcel request(int apiVersion, String packageName) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                return data;
            }

            /** Sends the call and returns the reply, read up to its result. */
            private Parcel transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception that the service side recorded in the reply; otherwise
                    // it leaves the reply positioned at the result for the caller.
                    reply.readException();
                } finally {
                    // The request parcel is recycled even if the transaction throws; the reply is
                    // returned to the caller, who reads the result from it.
                    data.recycle();
                }
                return reply;
            }
        }
    }
}
