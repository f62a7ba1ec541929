package com.telvolor.android.livesdk;

/**
 * A failure reported to a LiveSDKResultListener. Each kind is a direct subclass with its own code
 * (getCode), so callers can tell them apart after the exception has crossed a Bundle. Failures
 * reported by the meeting SDK keep its error codes in the message.
 */
public class LiveSDKException extends Exception {

    static final int DEVICE_NOT_SUPPORTED = 1;
    static final int NETWORK_UNAVAILABLE = 2;
    static final int INITIALIZATION = 3;
    static final int MEETING_INITIALIZATION = 4;
    static final int SESSION = 5;
    static final int SESSION_BEING_STARTED = 6;
    static final int ILLEGAL_PARAMETER = 7;
    static final int CHECKED_NULL = 8;
    static final int NETWORK = 9;
    static final int INVALID_REQUEST = 10;
    static final int INVALID_AUTHORIZATION = 11;
    static final int ACCESS_FORBIDDEN = 12;
    static final int RESOURCE_NOT_FOUND = 13;
    static final int USER_NOT_AUTHORIZED = 14;
    static final int ALREADY_AUTHORIZED = 15;
    static final int AUTHORIZATION = 16;
    static final int DEAUTHORIZATION = 17;
    static final int CIPHER_NOT_VALID = 18;
    static final int LATEST_SESSION_REQUEST_ID_NOT_STORED = 19;
    static final int LATEST_SESSION_TYPE_NOT_STORED = 20;
    static final int INVALID_SESSION_STATUS = 21;
    static final int SESSION_CANCELED = 22;

    private final int code;

    LiveSDKException(int code, String message) {
        super(message);
        this.code = code;
    }

    LiveSDKException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static String meetingError(String what, int errorCode, int internalErrorCode) {
        return what + " (error " + errorCode + ", internal error " + internalErrorCode + ")";
    }

    public static class DeviceNotSupportedException extends LiveSDKException {
        public DeviceNotSupportedException(String message) {
            super(DEVICE_NOT_SUPPORTED, "Device not supported. " + message);
        }

        public DeviceNotSupportedException(int errorCode, int internalErrorCode) {
            super(DEVICE_NOT_SUPPORTED, meetingError("Device not supported", errorCode, internalErrorCode));
        }
    }

    public static class NetworkUnavailableException extends LiveSDKException {
        public NetworkUnavailableException(int errorCode, int internalErrorCode) {
            super(NETWORK_UNAVAILABLE, meetingError("Network unavailable", errorCode, internalErrorCode));
        }
    }

    public static class InitializationException extends LiveSDKException {
        public InitializationException(int errorCode, int internalErrorCode) {
            super(INITIALIZATION, meetingError("Meeting SDK initialization failed", errorCode, internalErrorCode));
        }
    }

    public static class MeetingInitializationException extends LiveSDKException {
        public MeetingInitializationException(String message) {
            super(MEETING_INITIALIZATION, message);
        }
    }

    public static class SessionException extends LiveSDKException {
        public SessionException(int meetingErrorCode) {
            super(SESSION, "Joining the meeting failed with error " + meetingErrorCode + ".");
        }
    }

    public static class SessionBeingStartedException extends LiveSDKException {
        public SessionBeingStartedException() {
            super(SESSION_BEING_STARTED, "A session is already being started.");
        }
    }

    public static class IllegalParameterException extends LiveSDKException {
        public IllegalParameterException(String message) {
            super(ILLEGAL_PARAMETER, message);
        }
    }

    public static class CheckedNullException extends LiveSDKException {
        public CheckedNullException(String message) {
            super(CHECKED_NULL, message);
        }
    }

    public static class NetworkException extends LiveSDKException {
        public NetworkException(Throwable cause) {
            super(NETWORK, String.valueOf(cause), cause);
        }

        public NetworkException(String message) {
            super(NETWORK, message);
        }
    }

    public static class InvalidRequestException extends LiveSDKException {
        public InvalidRequestException(String message) {
            super(INVALID_REQUEST, message);
        }
    }

    public static class InvalidAuthorizationException extends LiveSDKException {
        public InvalidAuthorizationException(String message) {
            super(INVALID_AUTHORIZATION, message);
        }
    }

    public static class AccessForbiddenException extends LiveSDKException {
        public AccessForbiddenException(String message) {
            super(ACCESS_FORBIDDEN, message);
        }
    }

    public static class ResourceNotFoundException extends LiveSDKException {
        public ResourceNotFoundException(String message) {
            super(RESOURCE_NOT_FOUND, message);
        }
    }

    public static class UserNotAuthorizedException extends LiveSDKException {
        public UserNotAuthorizedException(String message) {
            super(USER_NOT_AUTHORIZED, message);
        }
    }

    public static class AlreadyAuthorizedException extends LiveSDKException {
        public AlreadyAuthorizedException(String message) {
            super(ALREADY_AUTHORIZED, message);
        }
    }

    public static class AuthorizationException extends LiveSDKException {
        public AuthorizationException(String message) {
            super(AUTHORIZATION, message);
        }
    }

    public static class DeauthorizationException extends LiveSDKException {
        public DeauthorizationException(String message) {
            super(DEAUTHORIZATION, message);
        }
    }

    public static class CipherNotValidException extends LiveSDKException {
        public CipherNotValidException(String message, Exception cause) {
            super(CIPHER_NOT_VALID, message, cause);
        }
    }

    public static class LatestSessionRequestIdNotStoredException extends LiveSDKException {
        public LatestSessionRequestIdNotStoredException(String message) {
            super(LATEST_SESSION_REQUEST_ID_NOT_STORED, message);
        }
    }

    public static class LatestSessionTypeNotStoredException extends LiveSDKException {
        public LatestSessionTypeNotStoredException(String message) {
            super(LATEST_SESSION_TYPE_NOT_STORED, message);
        }
    }

    public static class InvalidSessionStatusException extends LiveSDKException {
        public InvalidSessionStatusException() {
            super(INVALID_SESSION_STATUS, "The session request has no status.");
        }
    }

    public static class SessionCanceledException extends LiveSDKException {
        public SessionCanceledException() {
            super(SESSION_CANCELED, "The session request was canceled.");
        }
    }
}
