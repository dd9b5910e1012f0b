/*
 * Checks the IMyAidlInterface binder code: a call through the proxy reaches a local Stub with
 * every argument intact, asInterface returns the Stub itself or null, and a binder answers the
 * interface descriptor query.
 */
package com.cynedor.systemrepairpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IMyAidlInterfaceTest {

    /**
     * Filled by the Stub with the boxed arguments of its last basicTypes call.
     */
    private Object[] received;

    private final IMyAidlInterface.Stub service = new IMyAidlInterface.Stub() {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {
            received = new Object[] {anInt, aLong, aBoolean, aFloat, aDouble, aString};
        }
    };

    /** A binder that is not the Stub: it hands each transaction on, as a remote binder would. */
    private final IBinder remote = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This Binder carries no local interface, so asInterface wraps it in the proxy, which
            // writes each argument into a Parcel that Stub.transact reads back.
            return service.transact(code, data, reply, flags);
        }
    };

    @Test
    public void proxyCarriesEveryValueToTheStub() throws RemoteException {
        // 1L << 40 is 1099511627776, beyond the int range, so a long cut to 32 bits would fail the
        // check.
        IMyAidlInterface.Stub.asInterface(remote).basicTypes(-7, 1L << 40, true, 1.5f, -2.25, "text");

        assertEquals(-7, received[0]);
        assertEquals(1L << 40, received[1]);
        assertEquals(true, received[2]);
        assertEquals(1.5f, received[3]);
        assertEquals(-2.25, received[4]);
        assertEquals("text", received[5]);
    }

    @Test
    public void asInterfaceGivesTheLocalStubOrNull() {
        assertSame(service, IMyAidlInterface.Stub.asInterface(service));
        assertNull(IMyAidlInterface.Stub.asInterface(null));
    }

    @Test
    public void answersTheDescriptorQuery() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        remote.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
        // Writing the reply leaves its read position at the end, so it is reset to 0 before the
        // descriptor is read.
        reply.setDataPosition(0);
        assertEquals("com.cynedor.systemrepairpro.IMyAidlInterface", reply.readString());
    }
}
