/*
 * An unchecked exception for failed API calls that keeps the HTTP response code, error string and
 * message as public fields, with nested subclasses for specific failure kinds. Several subclasses
 * add context such as a space key, IP address or account details. SkipException extends
 * RuntimeException directly, so a catch of VelvitorApiException does not catch it.
 */
package velvitor.android.common;

public class VelvitorApiException extends RuntimeException {

    public static final int DEFAULT_CODE = 0;

    /**
     * These fields keep the parts separately, so callers can branch on the code without parsing
     * text; the field message is distinct from getMessage(), which returns the combined string
     * built below.
     */
    public final int code;
    public final String error;
    public final String message;

    public VelvitorApiException(int code, String error, String message) {
        // String concatenation turns a null error or message into the text "null" rather than
        // failing.
        super("HTTP Response code : " + code + " " + error + " " + message);

        this.code = code;
        this.error = error;
        this.message = message;
    }

    /**
     * Authentication Exception class.
     */
    public static class AuthenticationException extends VelvitorApiException {

        public AuthenticationException(int code, String error, String message) {
            super(code, error, message);
        }
    }

    /**
     * Space Disabled Exception class.
     */
    public static class SpaceDisabledException extends VelvitorApiException {

        /**
         * The key and name of the space the failure refers to, as given by the thrower.
         */
        public final String spaceKey;
        public final String spaceName;

        public SpaceDisabledException(int code, String error, String message, String spaceKey, String spaceName) {
            super(code, error, message);

            this.spaceKey = spaceKey;
            this.spaceName = spaceName;
        }
    }

    /**
     * Access Denied Exception class.
     */
    public static class AccessDeniedException extends VelvitorApiException {

        public AccessDeniedException(int code, String error, String message) {
            super(code, error, message);
        }
    }


    /**
     * IP Address Denied Exception class.
     */
    public static class IPAccessDeniedException extends VelvitorApiException {

        /**
         * The address reported with the denial, kept as given.
         */
        public final String ipAddress;

        public IPAccessDeniedException(int code, String error, String message, String ipAddress) {
            super(code, error, message);

            this.ipAddress = ipAddress;
        }
    }


    /**
     * Skip Exception class.
     */
    public static class SkipException extends RuntimeException { }

    /**
     * Service Ended Exception class.
     */
    public static class ServiceEndedException extends VelvitorApiException {

        public ServiceEndedException(int code, String error, String message) {
            super(code, error, message);
        }
    }


    /**
     * Under maintenance Exception class.
     */
    public static class UnderMaintenanceException extends VelvitorApiException {

        public UnderMaintenanceException(int code, String error, String message) {
            super(code, error, message);
        }
    }

    /**
     * Deactivated account Exception class.
     */
    public static class DeactivatedAccountException extends VelvitorApiException {

        /**
         * Name and email of the affected account, set by the thrower and never changed after
         * construction.
         */
        public final String accountName;
        public final String accountEmail;

        public DeactivatedAccountException(int code, String error, String message, String accountName, String accountEmail) {
            super(code, error, message);

            this.accountName = accountName;
            this.accountEmail = accountEmail;
        }
    }
}
