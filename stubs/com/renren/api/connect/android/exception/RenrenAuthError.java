package com.renren.api.connect.android.exception;

/**
 * A stand-in for the Renren SDK's authorization error, the type RenrenAuthListener reports.
 */
public class RenrenAuthError extends RuntimeException {
}
