/*
 * Bridges Android telecom requests for incoming and outgoing calls to the shared PalCallService
 * instance. Each creation callback builds its Connection by passing the request extras to
 * getConnectionAndStartCall. Each failure callback reports to callFailedFromConnectionService.
 * When no shared instance exists, creation returns null and failures are not reported anywhere.
 */
package com.dormetor.app.services;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

public class PalConnectionService extends ConnectionService {
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request)
    {
        super.onCreateIncomingConnection(connectionManagerPhoneAccount, request);
        PalCallService callService = PalCallService.getSharedInstance();
        // When the call service is not running, no Connection is produced for the request.
        if (callService == null) return null;

        return callService.getConnectionAndStartCall(request.getExtras());
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request)
    {
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
        if (PalCallService.getSharedInstance() != null) {
            PalCallService.getSharedInstance().callFailedFromConnectionService();
        }
    }




    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request)
    {
        super.onCreateOutgoingConnection(connectionManagerPhoneAccount, request);
        PalCallService callService = PalCallService.getSharedInstance();
        if (callService == null) return null;
        // The outgoing flag is set before the connection is built, so it is already in place when
        // getConnectionAndStartCall runs. Incoming requests never set it here.
        callService.setOutgoing(true);
        return callService.getConnectionAndStartCall(request.getExtras());
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request)
    {
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
        if (PalCallService.getSharedInstance() != null) {
            PalCallService.getSharedInstance().callFailedFromConnectionService();
        }
    }



}
