/*
 * Pairs an error number with its message; number reads 0 and message null until their setters run.
 */
package com.evroria.android.model;

public class ErrorResponse {
    private int number;
    private String message;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
