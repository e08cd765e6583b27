/*
 * A one-method interface whose execution() the caller supplies as a no-argument, no-result action.
 */
package com.torvevel.web.callback;

/**
 * 提示框确认后的回调
 */
public interface DialogCallBack {
    void execution();
}
