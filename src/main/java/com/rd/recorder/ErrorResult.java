/*
 * Pairs an underlying error number with the result code and message given to the app, plus an
 * errorLine that the three-argument constructor sets to 0.
 */
package com.rd.recorder;

/**
 * 底层错误号与应用结果码的对应
 */
class ErrorResult {
    int errorNo;
    int appResult;
    String message;
    int errorLine;

    ErrorResult(int errorNo, int appResult, String message) {
        this(errorNo, appResult, message, 0);
    }

    ErrorResult(int errorNo, int appResult, String message, int errorLine) {
        this.errorNo = errorNo;
        this.appResult = appResult;
        this.message = message;
        this.errorLine = errorLine;
    }
}
