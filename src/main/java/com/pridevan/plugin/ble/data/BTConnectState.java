/*
 * Maps connection states to fixed integer codes and back; getConnectionStatus scans every constant
 * in turn and returns Unknown for any code with no match, such as 7 or -1.
 */
package com.pridevan.plugin.ble.data;

public enum BTConnectState {
    Unknown(0),
    Connecting(1),
    GattConnected(2),
    ConnectSuccess(3),
    ConnectFailure(4),
    Disconnect(5),
    RequestDisconnect(6);

    private int status;

    public int getStatus(){
        return status;
    }

    BTConnectState(int status) {
        this.status = status;
    }


    public static BTConnectState getConnectionStatus(int status){

        BTConnectState result = Unknown;

        for (BTConnectState state : BTConnectState.values()){
            if (status == state.getStatus()){
                result = state;
                break;
            }
        }

        return result;
    }
}
