// A stand-in for xUtils (com.lidroid.xutils) DbException: called members only.
package com.lidroid.xutils.exception;

public class DbException extends Exception {
    public DbException(Throwable cause) {
        super(cause);
    }
}
