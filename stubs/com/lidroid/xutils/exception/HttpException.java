/* Stand-in for xUtils 2, which no registry here serves: only the members the app calls. */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(int exceptionCode, String msg) {
        // Puts the code into the message, unlike xUtils 2, which keeps it apart for
        // getExceptionCode.
        super(exceptionCode + " " + msg);
    }

    public HttpException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
