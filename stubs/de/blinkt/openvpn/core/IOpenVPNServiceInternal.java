// Stand-in for the OpenVPN engine's service interface (the engine is a host program, not
// rebuilt): the service hands its Stub from onBind, in the same process.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {

    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            // A binder from another process throws ClassCastException here, where generated AIDL
            // code would return a proxy.
            return (IOpenVPNServiceInternal) binder;
        }
    }
}
