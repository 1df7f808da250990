package com.renren.api.connect.android.exception;

/** SKELETON: to be written (issue 9). */
public class RenrenAuthError extends RuntimeException {
}
