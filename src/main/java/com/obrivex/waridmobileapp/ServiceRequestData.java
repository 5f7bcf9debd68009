/*
 * Immutable holder for one service request: a request id, a token, a service id and a command
 * string, such as INSTALL_SERVICE or UNINSTALL_SERVICE.
 */
package com.obrivex.waridmobileapp;

public class ServiceRequestData {
    public static final String INSTALL_SERVICE = "INST";
    public static final String UNINSTALL_SERVICE = "DISC";

    private int _requestID;
    private String _token;
    private String _serviceID;
    private String _command;


    public ServiceRequestData(int requestID, String token, String serviceID, String command) {
        this._requestID = requestID;
        this._token = token;
        this._serviceID = serviceID;
        this._command = command;
    }

    public int get_requestID() {
        return _requestID;
    }

    public String get_token() {
        return _token;
    }

    public String get_serviceID() {
        return _serviceID;
    }

    public String get_command() {
        return _command;
    }
}
